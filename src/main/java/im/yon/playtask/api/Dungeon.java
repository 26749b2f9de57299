/*
 * Retrofit endpoint declarations for dungeon categories, dungeon lists, notifications, joining,
 * joined dungeons and complaints. Each returns an Observable of the Response envelope. The model
 * type shares this interface's name, so it is written fully qualified throughout.
 */
package im.yon.playtask.api;

import im.yon.playtask.model.dungeon.DungeonCategory;
import im.yon.playtask.model.dungeon.DungeonNotification;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface Dungeon {
    @GET("dungeon_categories")
    Observable<Response<List<DungeonCategory>>> getCategories();

    /**
     * Retrofit omits a query parameter whose value is null, so a null categoryId sends the request
     * without category_id.
     */
    @GET("dungeons")
    Observable<Response<List<im.yon.playtask.model.dungeon.Dungeon>>> getDungeonList(
            @Query("category_id") Integer categoryId
    );

    @GET("dungeons/{dungeonId}/users/{userSid}/notifications")
    Observable<Response<List<DungeonNotification>>> getNotifications(@Path(value = "dungeonId") int dungeonId,
                                                                     @Path(value = "userSid") long userSid,
                                                                     @Query("before") Long before);

    /**
     * Form-encoded PUT with zone as the only body field. The path puts the user before the
     * dungeon, unlike the notification endpoint.
     */
    @FormUrlEncoded
    @PUT("users/{userSid}/dungeons/{dungeonId}")
    Observable<Response<im.yon.playtask.model.dungeon.Dungeon>> joinDungeon(@Path(value = "userSid") long userSid,
                                                                            @Path(value = "dungeonId") int dungeonId,
                                                                            @Field(value = "zone") String zone);

    /**
     * closed and before are boxed, so passing null drops either one from the query string.
     */
    @GET("users/{userSid}/dungeons")
    Observable<Response<List<im.yon.playtask.model.dungeon.Dungeon>>> getJoinedDungeons(@Path(value = "userSid") long userSid,
                                                                                        @Query("closed") Boolean closed,
                                                                                        @Query("before") Long before);

    /**
     * A null imageId is skipped when the form is encoded, so a complaint can be sent with text
     * only.
     */
    @FormUrlEncoded
    @POST("dungeons/{dungeonId}/complains")
    Observable<Response<Object>> addComplains(@Path(value = "dungeonId") int dungeonId,
                                              @Field(value = "content") String content,
                                              @Field(value = "image_id") Long imageId);
}
