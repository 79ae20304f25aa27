/*
 * Posts and updates one progress notification for a copy job. The constructor gets the
 * NotificationManager, creates the "ImportWizard" channel on Android O and later if it is absent,
 * and builds one NotificationCompat.Builder that every later call reuses. Each show or update
 * method reapplies the shared settings through setupNotification, sets text and progress, and
 * posts under the caller's id. showCompleted also makes the notification dismissable and replaces
 * its tap action.
 */
package org.dmfs.android.contactutils.gui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import org.dmfs.carddav.lib.R;

/**
 * Class to simplify update of notifications tray
 */

public class NotificationHelper
{

    @SuppressWarnings("deprecation")
    public NotificationHelper(Context c)
    {
        context = c;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = context.getString(R.string.title_activity_display_progress);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel is created only when none with this id exists yet.
            NotificationChannel channel = notificationManager.getNotificationChannel("ImportWizard");

            if (channel == null)
            {
                channel = new NotificationChannel("ImportWizard", name, importance);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                notificationManager.createNotificationChannel(channel);
            }
        }
        // One builder bound to the channel id; every method below changes and reposts it.
        builder = new NotificationCompat.Builder(context, "ImportWizard");
    }

    private NotificationManager notificationManager;
    /**
     * Builder state persists between calls, so each method sets every field it depends on.
     */
    private NotificationCompat.Builder builder;
    private Context context;


    /**
     * Reapplies the shared settings: ongoing, alert once, title, icon, and a tap action that opens
     * DisplayProgressActivity above its parent stack.
     */
    private void setupNotification()
    {
        builder.setOngoing(true);
        // Only the first post under an id alerts; later progress updates replace it silently.
        builder.setOnlyAlertOnce(true);
        builder.setContentTitle((CharSequence) context.getString(R.string.title_activity_display_progress)).setSmallIcon(
                R.drawable.icon);

        Intent resultIntent = new Intent(context, DisplayProgressActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(DisplayProgressActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call update the same PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
    }


    public void showWaiting(int notificationId)
    {
        if (notificationManager != null && builder != null)
        {
            setupNotification();
            // no progress to display while each record is fetched
            builder.setContentText((CharSequence) context.getString(R.string.progress_waiting));
            // Max 0 with indeterminate true shows a bar with no known progress.
            builder.setProgress(0, 0, true);
            notificationManager.notify(notificationId, builder.build());
        }
    }


    public void updateProgress(int notificationId, int max, int progress)
    {
        if (context != null && builder != null)
        {
            setupNotification();
            // The format gets progress first, then max, e.g. max 10 and progress 4 fill the text
            // with 4 and then 10.
            builder.setProgress(max, progress, false).setContentText((CharSequence) String.format(context.getString(R.string.jobs_progress), progress, max));
            notificationManager.notify(notificationId, builder.build());
        }
    }


    public void showCompleted(int notificationId)
    {

        if (notificationManager != null && builder != null)
        {
            setupNotification();

            // setProgress(0, 0, false) removes the progress bar.
            builder.setContentText((CharSequence) context.getString(R.string.jobs_completed)).setProgress(0, 0, false);

            // Must follow setupNotification, which sets ongoing back to true.
            builder.setOngoing(false);

            Intent intent = new Intent();
            // An empty intent with request code -1 replaces the tap action set by
            // setupNotification.
            PendingIntent pending = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);

            notificationManager.notify(notificationId, builder.build());
        }
    }


    /**
     * Returns the shared builder, so changes made by a caller carry over into this helper's later
     * notifications.
     */
    public NotificationCompat.Builder getBuilder(int idClosedAccount)
    {
        return builder;
    }


    public void cancelNotification(int notificationId)
    {
        if (notificationManager != null)
        {
            // Removes the notification posted under this id.
            notificationManager.cancel(notificationId);
        }
    }


}
