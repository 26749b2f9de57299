/*
 * Records one completion of a task and serves both as a bill entry and as a synced table row. The
 * constructor stamps the completion time, and cancelBill flips the canceled flag and takes the
 * task's score back from the current user. The push methods pick rows changed since their last
 * sync and send them to the server. The pull stream pages through server records by a stored
 * per-user pull time, and pullInterceptor relinks each record to its local task. The remaining
 * static methods query the local database for a time range, returning either rows or totals
 * grouped by time bucket or by task title.
 */
package im.yon.playtask.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.Application;
import im.yon.playtask.api.API;
import im.yon.playtask.api.Response;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 *任务历史，包含统计查询。
 */
@Data
public class TaskHistory extends Table<TaskHistory> implements Bill {
    /**
     * Epoch milliseconds; the time grouping query divides it by 1000 before passing it to
     * strftime.
     */
    long completionTime;
    /**
     * Canceled entries stay stored; the listing and statistics queries drop them with canceled =
     * 0, while the push query still selects them so the flag reaches the server.
     */
    boolean canceled;
    Task task;

    @SerializedName("task_id")
    @Ignore
    long taskSid;

    /**
     * Owner's server id; rows where it is still null match whichever user is queried, since every
     * query here tests user_sid = ? or user_sid is null.
     */
    @SerializedName("user_id")
    Long userSid;

    public TaskHistory(){

    }
    /**
     * Stamps the completion with the current time and leaves it not canceled; the row is not saved
     * here.
     */
    public TaskHistory(Task task) {
        this.task = task;
        this.completionTime = DateUtil.now();
        this.canceled = false;
    }


    @Override
    public String getBillTitle() {
        return task.title;
    }

    @Override
    public long getBillTime() {
        return completionTime;
    }

    @Override
    public long getBillScore() {
        return task.score;
    }

    @Override
    public void deleteBill() {
        delete();
    }

    /**
     * Marks this entry canceled and saves it, then reverses the score it gave: with a user at 120
     * and a task worth 30, the user's score becomes 90.
     */
    @Override
    public void cancelBill() {
        canceled=true;
        this.save();
        User user=UserUtil.getCurrentUser();
        user.setScore(user.getScore()-task.getScore()); //修改统计
        user.save();
    }

    @Override
    public int getBillBronze() {
        return task.getBronze();
    }

    @Override
    public Observable<Response<Table>> getPushObservable(boolean creation) {
        // On creation the owner is stamped and the row is saved locally first, so the record
        // exists even when no request is made.
        if (creation) {
            userSid = UserUtil.getCurrentUser().getSid();
            superSave();
            // A task without a server sid cannot be referenced in the request, so an empty
            // observable is returned and nothing is sent.
            if (task.getSid()==null)
                return Observable.empty();
            else
                return API.task.createTaskHistory(task.getSid(), isCanceled(),
                        getCompletionTime(), isDeleted(), getModifiedTime(), getCreatedTime());
        } else {
            // Updates send only the changeable state: canceled flag, completion time, deleted flag
            // and modification time.
            return API.task.updateTaskHistory(getSid(), isCanceled(), getCompletionTime(), isDeleted(), getModifiedTime());
        }
    }

    public static Observable<Table> getPushListObservable() {
        // Starting from just(null) and querying inside flatMap delays the database read until
        // subscription, so it sees the logged user and the rows as they are then. A row qualifies
        // when it was never synchronized or was modified after its last sync.
        return Observable
                .just(null)
                .flatMap(new Func1<Object, Observable<? extends Table>>() {
                    @Override
                    public Observable<? extends Table> call(Object o) {
                        return Observable.from(TaskHistory.find(TaskHistory.class,
                                "(user_sid = ? OR user_sid is null) AND (synchronized_time < modified_time OR synchronized_time is null)",
                                String.valueOf(UserUtil.getLoggedUser().getSid())));
                    }
                });
    }


    public static Observable<List<Table>> getPullObservable() {
        final User loggedUser = UserUtil.getLoggedUser();
        final Long userSid = loggedUser.getSid();
        // Repeats a request for the next page without limit; each request sends the stored pull
        // time, and the stream ends at the first empty page.
        return Observable
                .just(null)
                .repeat()
                .concatMap(new Func1<Object, Observable<Response<List<TaskHistory>>>>() {
                    @Override
                    public Observable<Response<List<TaskHistory>>> call(Object o) {
                        return API.task.getTaskHistories(userSid, loggedUser.getTaskHistoryPullTime());
                    }
                })
                .takeUntil(new Func1<Response<List<TaskHistory>>, Boolean>() {
                    @Override
                    public Boolean call(Response<List<TaskHistory>> listResponse) {
                        // A failed response becomes an error carrying the server's info text,
                        // which ends the whole pull.
                        if (!listResponse.isSuccess())
                            throw new RuntimeException(listResponse.getInfo());
                        // takeUntil still passes on the item that ends the stream, so the final
                        // empty page reaches map below and comes out as an empty list.
                        return listResponse.getData().size() == 0;
                    }
                })
                .map(new Func1<Response<List<TaskHistory>>, List<Table>>() {
                    @Override
                    public List<Table> call(Response<List<TaskHistory>> listResponse) {
                        List<Table> list;
                        if (listResponse.getData().size() == 0)
                            list = new ArrayList<Table>();
                        else {
                            // Generics are invariant, so the list of TaskHistory is cast through
                            // List<?> to be handed on as List<Table>; the same list object is
                            // returned.
                            list = (List<Table>) (List<?>) listResponse.getData();
                            // The last record's modified time becomes the new pull time and is
                            // saved with the user, so later requests start after this page.
                            loggedUser.setTaskHistoryPullTime(listResponse.getData().get(list.size() - 1).getModifiedTime());
                            loggedUser.save(); //保存用户最后更新时间
                        }
                        return list;
                    }
                });
    }

    @Override
    public void pullInterceptor(TaskHistory existingRecord) {
        // A record new to this device is linked to the local task whose sid equals taskSid, and
        // get(0) throws if none matches. A record already stored keeps its existing task.
        if (existingRecord==null){
            task=(Task) Task.find(Task.class, "sid = ?", String.valueOf(taskSid)).get(0);
        }else{
            task=existingRecord.task;
        }
    }


    public static Observable<TaskHistory> getAllOfCurrentUser() {
        return Observable
                .just(null)
                .flatMap(new Func1<Object, Observable<TaskHistory>>() {
                    @Override
                    public Observable<TaskHistory> call(Object o) {
                        // Like the push query this runs at subscription time, but it skips deleted
                        // and canceled entries and applies no ordering.
                        return Observable.from(TaskHistory.find(TaskHistory.class,
                                "(user_sid = ? or user_sid is null) and deleted = 0 and canceled = 0",
                                String.valueOf(UserUtil.getCurrentUser().getSid())));
                    }
                });
    }

    /**
     * 通过指定时间获取账单
     *
     * @param begin 起始时间
     * @param end   结束时间
     * @return 账单
     */
    public static Observable<TaskHistory> between(final long begin, final long end) {
        return Observable
                .defer(new Func0<Observable<TaskHistory>>() {
                    @Override
                    public Observable<TaskHistory> call() {
                        // The range is half-open, so begin is included and end is excluded, and
                        // results come sorted by completion_time.
                        return Observable.from(TaskHistory.find(TaskHistory.class,
                                "deleted = 0 and canceled = 0 and (user_sid = ? or user_sid is null) and completion_time >= ? and completion_time < ?",
                                new String[]{String.valueOf(UserUtil.getCurrentUser().getSid()),
                                        String.valueOf(begin),
                                        String.valueOf(end)
                                }, null, "completion_time", null));
                    }
                });
    }

    public static Observable<StatisticEntry> groupByTimeBetween(final long begin, final long end, final String groupBy) {
        return Observable
                .create(new Observable.OnSubscribe<StatisticEntry>() {
                    @Override
                    public void call(Subscriber<? super StatisticEntry> subscriber) {
                        DateTimeZone timeZone = DateTimeZone.getDefault();
                        // Buckets are computed on completion time plus the zone offset minus two
                        // hours, so they follow local time shifted back two hours. With an offset
                        // of +8 hours (28,800,000 ms) the addition is 21,600,000 ms, so a day
                        // bucket runs from 02:00 to 02:00 local time.
                        int additionalOffset = timeZone.getOffset(new DateTime()) - 2 * 60 * 60 * 1000;
                        SQLiteDatabase database = Application.getDB();

                        // Each group reports its earliest completion time and its summed score;
                        // only tasks with a positive score are counted.
                        String sql = "select min(completion_time), sum(task.score) from task_history " +
                                "join task on task_history.task = task.id " +
                                "where (task_history.user_sid = %d or task_history.user_sid is null) " +
                                "and completion_time >= %d and completion_time < %d " +
                                "and canceled = 0 and task_history.deleted = 0 and task.score > 0 " +
                                "group by strftime(?, (completion_time + %d) / 1000, 'unixepoch') order by completion_time;";

                        // The user sid, range bounds and offset are formatted into the text as %d
                        // numbers, while the strftime pattern in groupBy fills the ? placeholder.
                        sql = String.format(sql, UserUtil.getCurrentUser().getSid(), begin, end, additionalOffset);

                        // the grouping format is bound as a parameter instead of being formatted into the SQL
                        Cursor cursor = database.rawQuery(sql, new String[]{groupBy});
                        StatisticEntry entry;
                        while (cursor.moveToNext()) {
                            entry = new StatisticEntry();
                            entry.setTime(cursor.getLong(0));
                            entry.setSum(cursor.getDouble(1));

                            subscriber.onNext(entry);
                        }
                        // The cursor is closed before completion is signalled; entries emitted
                        // faster than they are requested are held by onBackpressureBuffer.
                        cursor.close();
                        subscriber.onCompleted();
                    }
                })
                .onBackpressureBuffer();
    }

    public static Observable<StatisticEntry> groupByTitleBetween(final long begin, final long end) {
        return Observable
                .create(new Observable.OnSubscribe<StatisticEntry>() {
                    @Override
                    public void call(Subscriber<? super StatisticEntry> subscriber) {
                        SQLiteDatabase database = Application.getDB();
                        // Groups by task title, so tasks sharing a title merge into one entry with
                        // their completion count and summed score; tasks with zero or negative
                        // score are left out.
                        String sql = "select task.title, count(completion_time), sum(task.score) from task_history " +
                                "join task on task_history.task = task.id " +
                                "where (task_history.user_sid = %d or task_history.user_sid is null) " +
                                "and completion_time >= %d and completion_time < %d " +
                                "and canceled = 0 and task_history.deleted = 0 and task.score > 0 " +
                                "group by task.title order by completion_time;";
                        sql = String.format(sql, UserUtil.getCurrentUser().getSid(), begin, end);
                        Cursor cursor = database.rawQuery(sql, null);
                        StatisticEntry entry;
                        while (cursor.moveToNext()) {
                            entry = new StatisticEntry();
                            entry.setTitle(cursor.getString(0));
                            entry.setCount(cursor.getInt(1));
                            entry.setSum(cursor.getDouble(2));
                            subscriber.onNext(entry);
                        }
                        cursor.close();
                        subscriber.onCompleted();
                    }
                })
                .onBackpressureBuffer();
    }

}
