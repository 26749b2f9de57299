/*
 * Retrofit endpoints for account and session handling and per-user settings, each returning an
 * RxJava Observable that wraps the response body in Response. Registration and login post form
 * fields, while autoLogin and logout address an existing session by id in the path. The profile
 * changes and the settings calls act on a user by numeric sid.
 */
package im.yon.playtask.api;

import im.yon.playtask.model.DungeonSetting;
import im.yon.playtask.model.LatestVersion;
import im.yon.playtask.model.Session;

import java.util.List;
import java.util.Map;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface User {
    @FormUrlEncoded
    @POST("users")
    Observable<Response<im.yon.playtask.model.User>> register(
        @Field("account") String account,
        @Field("email") String email,
        @Field("password") String password
    );

    @GET("open_id/{accessCode}")
    Observable<Response<String>> getWechatOpenId(
        @Path("accessCode") String accessCode
    );

    @FormUrlEncoded
    @POST("sessions")
    Observable<Response<Session>> login(
        @Field("account") String account,
        @Field("password") String password,
        @Field("device_token") String deviceToken
    );

    /**
     * autoLogin sends the device token as a query parameter on a GET, whereas login sends it as a
     * form field on a POST.
     */
    @GET("sessions/{sessionId}")
    Observable<Response<Session>> autoLogin(
        @Path("sessionId") String sessionId,
        @Query("device_token") String deviceToken
    );

    /**
     * logout needs only the session id in the path and sends no body.
     */
    @DELETE("sessions/{sessionId}")
    Observable<Response<Object>> logout(@Path("sessionId") String sessionId);

    @GET("latest_version")
    Observable<Response<LatestVersion>> getLatestVersion();

    @GET("users/{userSid}")
    Observable<Response<im.yon.playtask.model.User>> getUser(
        @Path("userSid") long userSid
    );

    /**
     * changeNickname, changeAvatar and changePassword all PUT to the same users/{userSid} path, so
     * the server can tell them apart only by which form fields are present.
     */
    @FormUrlEncoded
    @PUT("users/{userSid}")
    Observable<Response<Object>> changeNickname(
        @Path("userSid") long userSid,
        @Field("nickname") String nickname
    );

    @FormUrlEncoded
    @PUT("users/{userSid}")
    Observable<Response<Object>> changeAvatar(
        @Path("userSid") long userSid,
        @Field("avatar") int avatar
    );

    /**
     * Both the old and the new password are sent together in one form-encoded PUT.
     */
    @FormUrlEncoded
    @PUT("users/{userSid}")
    Observable<Response<Object>> changePassword(
        @Path("userSid") long userSid,
        @Field("old_password") String oldPassword,
        @Field("new_password") String newPassword
    );

    @GET("users/{userSid}/settings")
    Observable<Response<List<DungeonSetting>>> getSettings(
        @Path("userSid") long userSid
    );

    /**
     * Each map entry becomes one form field named by its key, and the Boolean values are written
     * as form text.
     */
    @FormUrlEncoded
    @PUT("users/{userSid}/settings")
    Observable<Response<Object>> updateSettings(
        @Path("userSid") long userSid,
        @FieldMap Map<String,Boolean> settings
    );
}
