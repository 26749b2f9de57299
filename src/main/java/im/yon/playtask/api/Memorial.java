/*
 * Retrofit endpoints for a dungeon's memorials: listing them for a dungeon or for one user,
 * posting one, liking and unliking, commenting, deleting memorials and comments, and reporting
 * with a category. Each returns an Observable of the Response envelope. The memorial model is
 * written fully qualified because this interface shares its name.
 */
package im.yon.playtask.api;

import android.support.annotation.Nullable;

import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.model.dungeon.MemorialLike;
import im.yon.playtask.model.dungeon.MemorialReportCategory;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface Memorial {
    /**
     * all is a primitive boolean, so it is always sent as true or false. Only before can be left
     * out, by passing null.
     */
    @GET("dungeons/{dungeonId}/memorials")
    Observable<Response<List<im.yon.playtask.model.dungeon.Memorial>>> getMemorials(@Path(value = "dungeonId") int dungeonId,
                                                                                    @Query("all") boolean all,
                                                                                    @Query("before") Long before);

    @GET("dungeons/{dungeonId}/users/{userSid}/memorials")
    Observable<Response<List<im.yon.playtask.model.dungeon.Memorial>>> getMemorialsOfUser(@Path(value = "dungeonId") int dungeonId,
                                                                                          @Path(value = "userSid") long userSid,
                                                                                          @Query("before") Long before);

    /**
     * content may be null and is then dropped from the form. vacate is always sent, and image_ids
     * is a single string field rather than a list.
     */
    @FormUrlEncoded
    @POST("dungeons/{dungeonId}/users/{userSid}/memorials")
    Observable<Response<im.yon.playtask.model.dungeon.Memorial>> addMemorial(@Path(value = "dungeonId") int dungeonId,
                                                                             @Path(value = "userSid") long userSid,
                                                                             @Field(value = "zone") String zone,
                                                                             @Nullable @Field(value = "content") String content,
                                                                             @Field(value = "vacate") boolean vacate,
                                                                             @Field(value = "image_ids") String imageIds);

    @FormUrlEncoded
    @POST("memorials/{memorialId}/likes")
    Observable<Response<MemorialLike>> likeMemorial(@Path(value = "memorialId") int memorialId,
                                                    @Field(value = "from_dungeon_id") int fromDungeonId);

    /**
     * Unliking is addressed by the like's own id, a long, not by the memorial id used to like.
     */
    @DELETE("memorial_likes/{likeId}")
    Observable<Response<Object>> cancelLike(@Path(value = "likeId") long likeId);

    /**
     * from_user_id carries the user sid. A null toCommentId leaves to_memorial_comment_id out of
     * the request entirely.
     */
    @FormUrlEncoded
    @POST("memorials/{memorialId}/comments")
    Observable<Response<MemorialComment>> comment(@Path(value = "memorialId") int memorialId,
                                                  @Field(value = "from_dungeon_id") int fromDungeonId,
                                                  @Field(value = "from_user_id") long fromUserSid,
                                                  @Nullable @Field(value = "to_memorial_comment_id") Integer toCommentId,
                                                  @Field(value = "content") String content);

    /**
     * Deletions use DELETE with only a path id and return the envelope with untyped data.
     */
    @DELETE("memorial_comments/{commentId}")
    Observable<Response<Object>> deleteMemorialComment(@Path(value = "commentId") int commentId);

    @DELETE("memorials/{memorialId}")
    Observable<Response<Object>> deleteMemorial(@Path(value = "memorialId") int memorialId);

    @GET("memorial_report_categories")
    Observable<Response<List<MemorialReportCategory>>> getReportCategories();

    /**
     * category and detail go in the form body. A null detail is dropped, while category is always
     * sent.
     */
    @FormUrlEncoded
    @POST("memorials/{memorialId}/reports")
    Observable<Response<Object>> report(@Path(value = "memorialId") int memorialId,
                                                             @Field(value = "category") int category,
                                                             @Field(value = "detail") String detail);
}
