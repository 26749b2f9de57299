/*
 * Retrofit declaration of the remote wish endpoints, mirroring the task API with satisfied_time in
 * place of completion_time. GETs fetch a user's wishes and wish histories, passing an after query.
 * POSTs create a wish under a user or a history under a wish, and PUTs update either one by its
 * server id. Each result arrives as an Observable of this package's Response wrapper.
 */
package im.yon.playtask.api;

import im.yon.playtask.model.WishHistory;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The interface shares its name with the model class, so model types are written fully qualified.
 */
public interface Wish {
    @GET("users/{userSid}/wishes")
    Observable<Response<List<im.yon.playtask.model.Wish>>> getWishes(
            @Path("userSid") long userSid,
            @Query("after") long after
    );

    @GET("users/{userSid}/wish_histories")
    Observable<Response<List<WishHistory>>> getWishHistories(
            @Path("userSid") long userSid,
            @Query("after") long after
    );

    /**
     * Wishes carry no type, bronze or pinned fields, unlike tasks.
     */
    @FormUrlEncoded
    @POST("users/{userSid}/wishes")
    Observable<Response<im.yon.playtask.model.Wish>> createWish(
            @Path("userSid") long userSid,
            @Field("title") String title,
            @Field("score") int score,
            @Field("rank") int rank,
            @Field("loop") int loop,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime,
            @Field("created_time") long createdTime
    );

    /**
     * The history keeps a canceled flag and the satisfied_time alongside the usual deleted flag
     * and timestamps.
     */
    @FormUrlEncoded
    @POST("wishes/{wishSid}/wish_histories")
    Observable<Response<WishHistory>> createWishHistory(
            @Path("wishSid") long wishSid,
            @Field("canceled") boolean canceled,
            @Field("satisfied_time") long satisfiedTime,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime,
            @Field("created_time") long createdTime
    );

    @FormUrlEncoded
    @PUT("wish_histories/{wishHistorySid}")
    Observable<Response<WishHistory>> updateWishHistory(
            @Path("wishHistorySid") long wishHistorySid,
            @Field("canceled") boolean canceled,
            @Field("satisfied_time") long satisfiedTime,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime
    );

    /**
     * Unlike updateTask, this update can change loop, but it carries no pinned flag.
     */
    @FormUrlEncoded
    @PUT("wishes/{wishSid}")
    Observable<Response<im.yon.playtask.model.Wish>> updateWish(
            @Path("wishSid") long wishSid,
            @Field("rank") int rank,
            @Field("loop") int loop,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime
    );
}
