/*
 * Records each completion of a task with its time and a cancel flag, and serves it as a bill and
 * as statistic rows. The sync handler ties each record to its task's server id, both when pushing
 * and when pulling. Queries read the local database on subscription and keep only undeleted,
 * uncanceled rows owned by the current user or by no user.
 */
package im.yon.playtask.model.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.Application;
import im.yon.playtask.model.Table;
import im.yon.playtask.model.User;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

@Data
@EqualsAndHashCode(callSuper = false)
public class TaskHistory extends Table<TaskHistory> implements Bill {

  /**
   * Milliseconds since the epoch, since the grouping query divides it by 1000 for strftime's
   * unixepoch.
   */
  long completionTime;
  boolean canceled;
  Task task;

  /**
   * Filled only from the server's task_id and never stored; pullInterceptor uses it to find the
   * local Task.
   */
  @SerializedName("task_id") @Ignore long taskSid;
  /**
   * Null on rows not yet tied to a user; every query here counts such rows as the current user's.
   */
  @SerializedName("user_id") Long userSid;

  public static SyncHelper<TaskHistory> syncHelper = new SyncHelper<>(TaskHistory.class,
      "task_histories", new SyncHelper.SyncHandler<TaskHistory>() {

    @Override
    public long getLastSyncTime() {
      return UserUtil.getCurrentUser().getTaskHistoryPullTime();
    }

    @Nullable @Override
    public Map<String, Object> pushInterceptor(TaskHistory self, Map<String, Object> fields) {
      // Returns null instead of the default field map while the owning task has no server id,
      // which the create URL below needs.
      return self.getTask().getSid() == null ? null : super.pushInterceptor(self, fields);
    }

    @Override
    public String getCreateUrl(TaskHistory self, String name) {
      // Nests creation under the owning task: a task sid of 42 gives "tasks/42/" followed by name.
      return String.format("tasks/%d/%s", self.getTask().getSid(), name);
    }

    @Override
    public void pullInterceptor(TaskHistory self, @Nullable TaskHistory local) {
      super.pullInterceptor(self, local);

      // A newly pulled record has only taskSid, so its Task is looked up by it; for a known record
      // the local Task link is carried onto the incoming copy.
      if (local == null) {
        Task task = Task.getBySid(Task.class, self.getTaskSid());
        self.setTask(task);
      } else {
        self.setTask(local.getTask());
      }
    }

    @Override
    public void updateSyncTime(long syncTime) {
      UserUtil.getCurrentUser().setTaskHistoryPullTime(syncTime);
    }
  });

  public TaskHistory() {
  }

  public TaskHistory(Task task) {
    this.task = task;
    // The completion is stamped at construction, and canceled starts false so the record passes
    // every query filter here.
    this.completionTime = DateUtil.now();
    this.canceled = false;
  }

  @Override
  public String getBillTitle() {
    return task.getTitle();
  }

  @Override
  public long getBillTime() {
    return completionTime;
  }

  @Override
  public long getBillScore() {
    return task.getScore();
  }

  @Override
  public void deleteBill() {
    delete();
  }

  @Override
  public void cancelBill() {
    // The history is saved as canceled before the user's score drops by the task's score, e.g. a
    // user at 100 canceling a task worth 30 ends at 70.
    canceled = true;
    save();

    User currentUser = UserUtil.getCurrentUser();
    currentUser.setScore(currentUser.getScore() - task.getScore());
    currentUser.save();
  }

  public static Observable<TaskHistory> getAllOfCurrentUser() {
    // Starting from just(null) and flatMap delays the query to subscription, so each subscriber
    // reads the database afresh.
    return Observable.just(null).flatMap(new Func1<Object, Observable<TaskHistory>>() {
      @Override
      public Observable<TaskHistory> call(Object o) {
        return Observable.from(
            TaskHistory.find(TaskHistory.class,
                "(user_sid = ? or user_sid is null) and deleted = 0 and canceled = 0",
                String.valueOf(UserUtil.getCurrentUser().getSid())));
      }
    });
  }

  public static Observable<TaskHistory> between(final long begin, final long end) {
    // The range is half-open, begin inclusive and end exclusive, and results come in ascending
    // completion_time.
    return Observable.defer(new Func0<Observable<TaskHistory>>() {
      @Override
      public Observable<TaskHistory> call() {
        return Observable.from(TaskHistory.find(TaskHistory.class,
            "deleted = 0 and canceled = 0 and (user_sid = ? or user_sid is null) and completion_time >= ? and completion_time < ?",
            new String[] {
                String.valueOf(UserUtil.getCurrentUser().getSid()),
                String.valueOf(begin),
                String.valueOf(end)
            }, null, "completion_time", null));
      }
    });
  }

  public static Observable<StatisticEntry> groupByTimeBetween(long begin, long end,
      String groupBy) {
    return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {

      @Override
      public void call(Subscriber<? super StatisticEntry> subscriber) {
        // With the device in UTC+8, offset is 8h minus 2h, 21600000 ms, so a completion at 01:30
        // local falls in the previous day's bucket.
        DateTimeZone tz = DateTimeZone.getDefault();
        // local time shifted back two hours, so grouping periods start at 2 AM
        int offset = tz.getOffset(new DateTime().getMillis()) - (int)TimeUnit.HOURS.toMillis(2);

        SQLiteDatabase database = Application.getDB();
        // The %s inside strftime takes groupBy, so a format such as '%Y-%m-%d' gives one row per
        // shifted day; each row holds the earliest completion time in its bucket and the summed
        // score of tasks scoring above zero.
        String query = "select min(completion_time), sum(task.score) from task_history" +
            " join task on task_history.task = task.id" +
            " where (task_history.user_sid = %d or task_history.user_sid is null) " +
            "and completion_time >= %d and completion_time < %d " +
            "and canceled = 0 and task_history.deleted = 0 and task.score > 0" +
                " group by strftime('%s', (completion_time + %d) / 1000, 'unixepoch') " +
                "order by completion_time;";

        query = String.format(query, UserUtil.getCurrentUser().getSid(), begin, end, groupBy, offset);

        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
          StatisticEntry entry = new StatisticEntry();
          entry.setTime(cursor.getLong(0));
          entry.setSum(cursor.getDouble(1));

          // Rows are emitted synchronously on the subscribing thread and the cursor is closed
          // before completion; onBackpressureBuffer holds entries a slow subscriber has not yet
          // requested.
          subscriber.onNext(entry);
        }

        cursor.close();

        subscriber.onCompleted();
      }
    }).onBackpressureBuffer();
  }

  public static Observable<StatisticEntry> groupByTitleBetween(long begin, long end) {
    return Observable.create(new Observable.OnSubscribe<StatisticEntry>() {

      @Override
      public void call(Subscriber<? super StatisticEntry> subscriber) {
        SQLiteDatabase database = Application.getDB();
        // Same filters as the time grouping, but one row per task title with its completion count
        // and summed score.
        String query = "select task.title, count(completion_time), sum(task.score) from task_history" +
            " join task on task_history.task = task.id" +
            " where (task_history.user_sid = %d or task_history.user_sid is null) " +
            "and completion_time >= %d and completion_time < %d " +
            "and canceled = 0 and task_history.deleted = 0 and task.score > 0" +
                " group by task.title order by completion_time;";

        query = String.format(query, UserUtil.getCurrentUser().getSid(), begin, end);

        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
          StatisticEntry entry = new StatisticEntry();
          entry.setTitle(cursor.getString(0));
          entry.setCount(cursor.getInt(1));
          entry.setSum(cursor.getDouble(2));

          subscriber.onNext(entry);
        }

        cursor.close();

        subscriber.onCompleted();
      }
    }).onBackpressureBuffer();
  }
}
