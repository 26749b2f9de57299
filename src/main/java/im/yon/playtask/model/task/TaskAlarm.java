package im.yon.playtask.model.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import im.yon.playtask.R;
import im.yon.playtask.controller.AlarmReceiver;
import im.yon.playtask.model.Table;
import im.yon.playtask.util.UserUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

@ToString
@Data
public class TaskAlarm extends Table<TaskAlarm> {
    public static SyncHelper<TaskAlarm> syncHelper =
            new SyncHelper<TaskAlarm>(TaskAlarm.class,
                "task_alarms", new SyncHelper.SyncHandler<TaskAlarm>() {
            @Override
            public String getCreateUrl(TaskAlarm taskAlarm, String name) {
                // Example: an owning task with sid 42 gives "tasks/42/alarms".
                return String.format("tasks/%d/alarms", taskAlarm.getTask().getSid());
            }

            @Nullable
            @Override
            public Map<String, Object> pushInterceptor(TaskAlarm self, Map<String, Object> fields) {
                // Withholds the fields while the owning task has no server id, since the create
                // URL needs that id.
                if (self.getTask().getSid() == null) {
                    return null;
                } else {
                    return super.pushInterceptor(self, fields);
                }
            }

            @Override
            public long getLastSyncTime() {
                return UserUtil.getCurrentUser().getTaskAlarmPullTime();
            }

            @Override
            public void updateSyncTime(long syncTime) {
                // The pull time is stored only while a user is logged in.
                if (UserUtil.getLoggedUser() != null)
                    UserUtil.getCurrentUser().setTaskAlarmPullTime(syncTime);
            }

            // The server sends the task as task_id (taskSid). A newly pulled alarm resolves its
            // local Task by that sid; an existing one keeps the Task already linked locally.
            @Override
            public void pullInterceptor(TaskAlarm self, TaskAlarm local) {
                super.pullInterceptor(self, local);
                if (local == null) {
                    Task task = Table.getBySid(Task.class, self.taskSid);
                    self.setTask(task);
                } else {
                    self.setTask(local.getTask());
                }
            }
        });

    Task task;

    /**
     * Not stored by the ORM; it only carries the server's task_id during a pull.
     */
    @Ignore
    @SerializedName("task_id")
    long taskSid;

    int hour;
    int minute;
    boolean sunday, monday, tuesday, wednesday,
            thursday, friday, saturday;
    boolean sound;
    String label;

    /**
     * Epoch milliseconds. While it lies in the future, schedule fires once at this instant instead
     * of at hour:minute.
     */
    long delay;

    @SerializedName("user_id")
    Long userSid;

    /**
     * Returns the first alarm whose task column matches, without filtering on the deleted flag.
     */
    @Nullable
    public static TaskAlarm getAlarmOfTask(long taskId) {
        List<TaskAlarm> alarms = TaskAlarm.find(TaskAlarm.class,
                "task = ?", String.valueOf(taskId));

        return alarms.size() > 0 ? alarms.get(0) : null;
    }

    public boolean isEveryday() {
        return sunday && monday && tuesday && wednesday && thursday && friday && saturday;
    }

    /**
     * True only for exactly Monday to Friday with both weekend days off.
     */
    public boolean isWeekday() {
        return !sunday && monday && tuesday && wednesday && thursday && friday && !saturday;
    }

    public boolean isRepeat() {
        return sunday || monday || tuesday || wednesday || thursday || friday || saturday;
    }

    /**
     * The explicit day list is reached only when at least one day is set, so substring(1) always
     * has a leading space to strip. Example: Monday and Friday give " <mon> <fri>" and then "<mon>
     * <fri>".
     */
    public String formatRepeat(Context context) {
        String repeat;

        if (isEveryday()) {
            repeat = context.getString(R.string.task_alarm_format_everyday);
        } else if (isWeekday()) {
            repeat = context.getString(R.string.task_alarm_format_weekday);
        } else if (!isRepeat()) {
            repeat = context.getString(R.string.task_alarm_format_no_repeat);
        } else {
            repeat = "";

            if (sunday)
                repeat += " " + context.getString(R.string.task_alarm_sunday);
            if (this.monday)
                repeat += " " + context.getString(R.string.task_alarm_monday);
            if (tuesday)
                repeat += " "+ context.getString(R.string.task_alarm_tuesday);
            if (wednesday)
                repeat += " " + context.getString(R.string.task_alarm_wednesday);
            if (thursday)
                repeat += " " + context.getString(R.string.task_alarm_thursday);
            if (friday)
                repeat += " " + context.getString(R.string.task_alarm_friday);
            if (saturday)
                repeat += " " + context.getString(R.string.task_alarm_saturday);

            repeat = repeat.substring(1);
        }

        return repeat;
    }

    public void schedule(Context context) {
        // Alarms of deleted tasks are removed. Finished Normal tasks are skipped because they will
        // not recur.
        if (!task.isDeleted() && (task.getType() != Task.TaskType.Normal.getValue() || !task.isDone())) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Extras are not part of PendingIntent identity and every request code is 0, so the
            // per-alarm data URI keeps each alarm's PendingIntent distinct.
            intent.setData(getUri());
            intent.putExtra("task_alarm_id", getId());
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            DateTime delayTime = new DateTime(delay);
            if (delayTime.isAfterNow()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
            } else {
                DateTime now = new DateTime();
                // Today at the alarm's hour and minute, with seconds at zero.
                DateTime fireDate = new DateTime(now.getYear(), now.getMonthOfYear(),
                        now.getDayOfMonth(), getHour(), getMinute());

                if (isRepeat()) {
                    Map<Integer, Boolean> repeatMap = getRepeatMap();
                    // Steps forward a day at a time until the day is flagged and still ahead of
                    // now. isRepeat guarantees a flagged day, so this ends within eight steps.
                    // Example: now is Wednesday 10:00 and the alarm is Monday-only at 9:00; the
                    // loop stops at next Monday 9:00.
                    while (!(repeatMap.get(fireDate.getDayOfWeek()) && now.isBefore(fireDate))) {
                        fireDate = fireDate.plusDays(1);
                    }
                    alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getMillis(), pendingIntent);
                } else {
                    // A non-repeating alarm fires today if its time is still ahead, otherwise at
                    // the same time tomorrow.
                    if (now.isBefore(fireDate)) {
                        // Same day
                        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getMillis(), pendingIntent);
                    } else {
                        // Next day
                        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.plusDays(1).getMillis(), pendingIntent);
                    }
                }
            }
        } else if (task.isDeleted()) {
            delete();
        }
    }

    public void unschedule(Context context) {
        // Rebuilds the same component and data URI used by schedule so the PendingIntent matches
        // and cancel removes it.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(getUri());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static void scheduleAll(Context context) {
        List<TaskAlarm> alarms = TaskAlarm.find(TaskAlarm.class, "deleted = 0");
        for (TaskAlarm alarm : alarms) {
            alarm.schedule(context);
        }
    }

    public static void unscheduleAll(Context context) {
        List<TaskAlarm> alarms = TaskAlarm.find(TaskAlarm.class, "deleted = 0");
        for (TaskAlarm alarm : alarms) {
            alarm.unschedule(context);
        }
    }

    /**
     * Keys are Joda day constants, which match DateTime.getDayOfWeek (Monday = 1 through Sunday =
     * 7).
     */
    private Map<Integer, Boolean> getRepeatMap() {
        Map<Integer, Boolean> map = new HashMap<>();
        map.put(DateTimeConstants.SUNDAY, sunday);
        map.put(DateTimeConstants.MONDAY, monday);
        map.put(DateTimeConstants.TUESDAY, tuesday);
        map.put(DateTimeConstants.WEDNESDAY, wednesday);
        map.put(DateTimeConstants.THURSDAY, thursday);
        map.put(DateTimeConstants.FRIDAY, friday);
        map.put(DateTimeConstants.SATURDAY, saturday);

        return map;
    }

    private Uri getUri() {
        return Uri.parse(String.format("alarm://%d", getId()));
    }
}
