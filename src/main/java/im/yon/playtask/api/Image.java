/*
 * Retrofit endpoints for registering an uploaded image's metadata and for fetching an upload token
 * as a plain string.
 */
package im.yon.playtask.api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface Image {
    /**
     * originalTime is boxed, and a null value is left out of the form.
     */
    @FormUrlEncoded
    @POST("images")
    Observable<Response<im.yon.playtask.model.Image>> createImage(
            @Field(value = "url") String url,
            @Field(value = "orientation") String orientation,
            @Field(value = "width") int width,
            @Field(value = "height") int height,
            @Field(value = "original_time") Long originalTime
    );

    @POST("qiniu_tokens")
    Observable<Response<String>> getQiniuTokens();
}
