/*
 * Retrofit endpoints for generic record syncing: create posts form fields to a caller-given path,
 * read lists a user's records of a named kind, and update puts form fields to the record at name
 * and sid, each returning an RxJava Observable.
 */
package im.yon.playtask.api;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface Syncable {
    @FormUrlEncoded
    @POST("{url}")
    Observable<Response<Object>> create(
        @Path("url") String url,
        @FieldMap Map<String,Object> fields
    );

    @GET("users/{userSid}/{name}")
    Observable<Response<List<Object>>> read(
        @Path("name") String name,
        @Path("userSid") long userSid,
        @Query("after") long after
    );

    @FormUrlEncoded
    @PUT("{name}/{sid}")
    Observable<Response<Object>> update(
        @Path("name") String name,
        @Path("sid") long sid,
        @FieldMap Map<String,Object> fields
    );
}
