/*
 * Keeps a foreground notification that shows how many tasks are pinned at the current time, or
 * takes it down. A start command with the STOP_FOREGROUND extra set to true removes the
 * notification. Any other start command recounts the pinned tasks: it shows or updates the
 * notification when the count is above zero and removes it when the count is zero. Binding is not
 * supported.
 */
package im.yon.playtask;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import im.yon.playtask.model.Task;

import org.joda.time.DateTime;

public class PinService extends Service {

    public static final String STOP_FOREGROUND = "stop_foreground";
    /**
     * Because every startForeground call uses this one id, the same notification is updated rather
     * than a new one being added.
     */
    public static final int NOTIFICATION_ID = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, missing extras or a false flag all fall through to the recount branch.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().getBoolean(STOP_FOREGROUND, false)) {
            stopForeground(true);
        } else {
            int pinnedTasksNum = Task.getPinnedTasksNum(DateTime.now());
            if (pinnedTasksNum > 0) {
                Intent activityIntent = new Intent(this, MainActivity.class);
                // Tapping the notification opens MainActivity.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, activityIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("PlayTask")
                        .setContentIntent(pendingIntent)
                        .setContentText(String.format(
                                getString(R.string.pin_notification_text_format),
                                pinnedTasksNum));
                // The count is put into the notification text through the format string resource.
                startForeground(NOTIFICATION_ID, builder.build());
            } else {
                stopForeground(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
