/*
 * Keeps a foreground notification counting the tasks pinned at the current time, and uses it to
 * keep the service in the foreground. Each start command either removes the notification, when
 * asked by an intent whose STOP_FOREGROUND extra is true, or recounts pinned tasks. It then shows
 * or updates the notification when the count is above zero and removes it when the count is zero.
 */
package im.yon.playtask.controller;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import im.yon.playtask.R;
import im.yon.playtask.model.task.Task;

import org.joda.time.DateTime;

public class PinService extends Service {
    public static final String STOP_FOREGROUND = "stop_foreground";
    public static final int NOTIFICATION_ID = -1;
    public static final int REQUEST_CODE = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so the null checks keep
        // that case on the normal recount path.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().getBoolean(STOP_FOREGROUND, false)) {
            stopForeground(true);
            return super.onStartCommand(intent, flags, startId);
        }

        int pinnedNum = Task.getPinnedTasksNum(DateTime.now());
        // A count of zero removes any existing notification instead of showing one for no tasks.
        if (pinnedNum > 0) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, mainActivityIntent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("PlayTask")
                    .setContentIntent(pendingIntent)
                    .setContentText(String.format(getString(R.string.pin_notification_text_format), pinnedNum))
                    .build();
            // Reusing NOTIFICATION_ID on each start replaces the earlier notification, so the
            // shown count stays current.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
