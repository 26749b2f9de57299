/*
 * Retrofit declaration of the remote task endpoints, each returning an RxJava Observable of this
 * package's Response wrapper. Two GETs fetch a user's tasks and task histories, passing an after
 * query. POSTs create a task under a user or a history under a task, and PUTs update either one by
 * its server id. Create and update bodies are form-encoded, with each @Field parameter sent as one
 * field.
 */
package im.yon.playtask.api;

import im.yon.playtask.model.TaskHistory;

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
 * The interface shares its name with the model class, so model types are written fully qualified
 * to avoid the clash.
 */
public interface Task {
    @GET("users/{userSid}/tasks")
    Observable<Response<List<im.yon.playtask.model.Task>>> getTasks(
            @Path("userSid") long userSid,
            @Query("after") long after
    );

    @GET("users/{userSid}/task_histories")
    Observable<Response<List<TaskHistory>>> getTaskHistories(
            @Path("userSid") long userSid,
            @Query("after") long after
    );

    /**
     * Creation sends every task field plus both timestamps. updateTask sends only rank, pinned,
     * deleted and modified_time, so title, score, type, loop and bronze cannot be changed through
     * these calls.
     */
    @FormUrlEncoded
    @POST("users/{userSid}/tasks")
    Observable<Response<im.yon.playtask.model.Task>> createTask(
            @Path("userSid") long userSid,
            @Field("title") String title,
            @Field("score") int score,
            @Field("type") int type,
            @Field("loop") int loop,
            @Field("rank") int rank,
            @Field("bronze") int bronze,
            @Field("pinned") boolean pinned,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime,
            @Field("created_time") long createdTime
    );

    @FormUrlEncoded
    @POST("tasks/{taskSid}/task_histories")
    Observable<Response<TaskHistory>> createTaskHistory(
            @Path("taskSid") long taskSid,
            @Field("canceled") boolean canceled,
            @Field("completion_time") long completion_time,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime,
            @Field("created_time") long createdTime
    );

    /**
     * A history is removed by sending deleted in this PUT, since the interface declares no DELETE.
     */
    @FormUrlEncoded
    @PUT("task_histories/{taskHistorySid}")
    Observable<Response<TaskHistory>> updateTaskHistory(
            @Path("taskHistorySid") long taskHistorySid,
            @Field("canceled") boolean canceled,
            @Field("completion_time") long completionTime,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime
    );

    @FormUrlEncoded
    @PUT("tasks/{taskSid}")
    Observable<Response<im.yon.playtask.model.Task>> updateTask(
            @Path("taskSid") long taskSid,
            @Field("rank") int rank,
            @Field("pinned") boolean pinned,
            @Field("deleted") boolean deleted,
            @Field("modified_time") long modifiedTime
    );
}
