/*
 * Handles a fired task alarm broadcast by looking up the alarm by the id stored in the intent. A
 * repeating alarm is scheduled again and a one-shot alarm is deleted. If no MainActivity instance
 * is live, a notification that opens MainActivity is posted. Otherwise the alarm id is passed
 * straight to the running activity.
 */
package im.yon.playtask.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import im.yon.playtask.R;
import im.yon.playtask.model.task.TaskAlarm;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TASK_ALARM_ID_EXTRA = "task_alarm_id";
    public static final int REQUEST_CODE = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and the null check below then skips the work if no alarm is
        // found for that id.
        long taskAlarmId = intent.getLongExtra(TASK_ALARM_ID_EXTRA, -1);
        TaskAlarm taskAlarm = TaskAlarm.findById(TaskAlarm.class, taskAlarmId);
        if (taskAlarm != null) {

            // Rescheduling or deleting happens before the alarm is shown, so a repeating alarm
            // gets its next run even if the notification is never opened.
            if (taskAlarm.isRepeat()) {
                taskAlarm.schedule(context);
            } else {
                taskAlarm.delete();
            }

            // The static instance decides whether to notify or hand off in-app; while it is
            // non-null no notification is posted.
            if (MainActivity.instance == null) {
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.putExtra(MainActivity.TASK_ALARM_ID_EXTRA, taskAlarm.getId());
                // Every alarm shares REQUEST_CODE, so FLAG_UPDATE_CURRENT replaces the extras of
                // any pending notification with this alarm's id.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, REQUEST_CODE, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("PlayTask")
                    .setContentText(taskAlarm.getLabel())
                    .setContentIntent(pendingIntent);

                // The default alarm ringtone plays only when the alarm is set to sound; otherwise
                // the notification is silent.
                if (taskAlarm.isSound()) {
                    Uri soundUri = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM
                    );
                    builder.setSound(soundUri);
                }

                NotificationManager notificationMgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = builder.build();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The alarm id, narrowed to int, is the notification id, so firing the same alarm
                // again replaces its earlier notification instead of adding one.
                notificationMgr.notify(taskAlarm.getId().intValue(), notification);
            } else {
                MainActivity.instance.handleTaskAlarm(taskAlarm.getId());
            }
        }
    }
}
