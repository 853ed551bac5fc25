/*
 * Handles the shift-end alarm and the two buttons of the notification it raises. The shift-end
 * broadcast reads a ShiftStore snapshot and, for an active unpaused shift whose time has run out,
 * posts a notification offering Continue or Stop. Those buttons send broadcasts back to this
 * receiver, which updates the shift through ShiftStore, cancels the end notification and posts a
 * short confirmation. Every notification goes through one high-importance channel that is created
 * before each post.
 */
package com.evtanex.uberprofit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShiftAlarmReceiver extends BroadcastReceiver {
    /**
     * The three actions reach this receiver through explicit intents, so each button PendingIntent
     * arrives back in onReceive and is told apart by its action string.
     */
    public static final String ACTION_SHIFT_END = "com.evtanex.uberprofit.action.SHIFT_END";
    public static final String ACTION_SHIFT_CONTINUE = "com.evtanex.uberprofit.action.SHIFT_CONTINUE";
    public static final String ACTION_SHIFT_STOP = "com.evtanex.uberprofit.action.SHIFT_STOP";

    private static final String CHANNEL_ID = "uber_profit_shift";
    /**
     * The shift-end notification uses this id so Continue and Stop can cancel it. Confirmations
     * use 907 instead and replace one another.
     */
    private static final int NOTIFICATION_ID = 906;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, as are actions other than the three below.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        if (ACTION_SHIFT_END.equals(action)) {
            ShiftStore.Snapshot shift = ShiftStore.snapshot(context);
            // Paused or inactive shifts get no notification and no new alarm.
            if (shift.active && !shift.paused) {
                if (shift.endedByTime()) {
                    showShiftEndedNotification(context, shift);
                } else {
                    // Fired before the shift end; schedule the alarm again.
                    ShiftStore.scheduleShiftEndAlarm(context);
                }
            }
            return;
        }

        if (ACTION_SHIFT_CONTINUE.equals(action)) {
            // The confirmation text speaks of one extra hour for the 60 passed here.
            ShiftStore.continueShift(context, 60);
            cancelNotification(context);
            showSimpleNotification(context, "Tura continuă", "Am prelungit tura cu încă 1 oră.");
            return;
        }

        if (ACTION_SHIFT_STOP.equals(action)) {
            ShiftStore.stopShift(context);
            cancelNotification(context);
            showSimpleNotification(context, "Tura a fost oprită", "Rezumatul rămâne salvat în SmartDrive.");
        }
    }

    private void showShiftEndedNotification(Context context, ShiftStore.Snapshot shift) {
        createChannel(context);

        Intent continueIntent = new Intent(context, ShiftAlarmReceiver.class).setAction(ACTION_SHIFT_CONTINUE);
        Intent stopIntent = new Intent(context, ShiftAlarmReceiver.class).setAction(ACTION_SHIFT_STOP);
        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Distinct request codes keep the four PendingIntents separate. The two open intents are
        // otherwise equal, and with FLAG_UPDATE_CURRENT a shared code would make them one.
        PendingIntent continuePending = PendingIntent.getBroadcast(context, 9061, continueIntent, pendingFlags());
        PendingIntent stopPending = PendingIntent.getBroadcast(context, 9062, stopIntent, pendingFlags());
        PendingIntent openPending = PendingIntent.getActivity(context, 9063, openIntent, pendingFlags());

        // Auto-cancel is off, so tapping the body to open MainActivity keeps the choice visible.
        // Because the notification is not ongoing, it leaves through Continue, Stop or a swipe.
        Notification.Builder builder = builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("SmartDrive: tura s-a încheiat")
                .setContentText("Ai ajuns la durata setată. Continui sau oprești tura?")
                .setStyle(new Notification.BigTextStyle().bigText(
                        "Tura setată s-a încheiat.\n\n"
                                + shift.shortStatus()
                                + "\n\nAlege: Continuă tura sau Stop tură."))
                .setContentIntent(openPending)
                .setAutoCancel(false)
                .setOngoing(false)
                .addAction(android.R.drawable.ic_media_play, "Continuă tura", continuePending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop tură", stopPending);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void showSimpleNotification(Context context, String title, String text) {
        createChannel(context);
        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(context, 9064, openIntent, pendingFlags());
        Notification n = builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(907, n);
    }

    private static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    private static Notification.Builder builder(Context context) {
        // This constructor and NotificationChannel exist only from API 26, so this receiver needs
        // API 26 or later.
        return new Notification.Builder(context, CHANNEL_ID);
    }

    private static void createChannel(Context context) {
        // Creating a channel whose id already exists does not duplicate it, which allows calling
        // this before every post. High importance lets the shift-end alert appear as a heads-up.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SmartDrive Shift", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notificări pentru finalul turei SmartDrive.");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31, and these intents need no
        // fill-in from the notification.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
