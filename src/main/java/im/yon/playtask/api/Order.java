/*
 * Retrofit endpoint that creates an order for a dungeon and zone and returns its data as a plain
 * string.
 */
package im.yon.playtask.api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface Order {
    @FormUrlEncoded
    @POST("dungeons/{dungeonId}/orders")
    Observable<Response<String>> createDungeonOrder(@Path(value = "dungeonId") int dungeonId,
                                                    @Field(value = "zone") String zone);
}
