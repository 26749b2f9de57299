/*
 * Retrofit endpoints for a user's wallet: one pages through balance details, and one submits a
 * withdrawal request and returns a Boolean result.
 */
package im.yon.playtask.api;

import im.yon.playtask.model.BalanceDetail;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface Wallet {
    /**
     * before is a boxed Long, so passing null makes Retrofit leave out the before query parameter,
     * as on a first page.
     */
    @GET("users/{userSid}/balance_details")
    Observable<Response<List<BalanceDetail>>> getBalanceDetails(
        @Path("userSid") long userSid,
        @Query("before") Long before
    );

    @FormUrlEncoded
    @POST("users/{userSid}/withdraw")
    Observable<Response<Boolean>> createWithdraw(
        @Path("userSid") long userSid,
        @Field("account") String account,
        @Field("name") String name,
        @Field("amount") int amount,
        @Field("method") int method
    );
}
