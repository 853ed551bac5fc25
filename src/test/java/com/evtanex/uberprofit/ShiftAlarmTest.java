/*
 * Checks the shift-end alarm cycle. Starting a shift schedules an alarm for its end, and pausing
 * cancels it. The receiver handles each action by comparing the shift's elapsed time with its
 * length. Notification 906 is the end prompt with continue and stop actions, and 907 reports what
 * continue or stop did. Shift age is faked by moving the stored start time back, not by advancing
 * any clock.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ShiftAlarmTest {
    private final Context context = Offers.context();
    /**
     * Shadows over the app context's alarm and notification managers record what the code
     * schedules and posts.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private void receive(String action) {
        // onReceive is called directly, with no broadcast sent.
        new ShiftAlarmReceiver().onReceive(context, new Intent(action));
    }

    @Test
    public void startingSetsTheAlarmAndPausingCancelsIt() {
        long before = System.currentTimeMillis();
        ShiftStore.startShift(context, 120);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger time must be 120 minutes after the start, within 5 seconds.
        assertEquals(before + 120 * 60_000L, alarm.getTriggerAtMs(), 5_000);
        // The alarm's PendingIntent carries the shift-end action.
        assertEquals(ShiftAlarmReceiver.ACTION_SHIFT_END, shadowOf(alarm.operation).getSavedIntent().getAction());
        ShiftStore.pauseOrResumeShift(context);
        // Pausing leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void shiftEndAfterTheEndPostsThePrompt() {
        ShiftStore.startShift(context, 60);
        // 61 minutes elapsed on a 60-minute shift, so the end has passed.
        Offers.shiftStartedMinutesAgo(61);
        receive(ShiftAlarmReceiver.ACTION_SHIFT_END);
        Notification prompt = notifications.getNotification(906);
        assertEquals("SmartDrive: tura s-a încheiat", prompt.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Continuă tura", prompt.actions[0].title.toString());
        assertEquals("Stop tură", prompt.actions[1].title.toString());
    }

    @Test
    public void shiftEndBeforeTheEndSchedulesAgainAndPausedDoesNothing() {
        ShiftStore.startShift(context, 60);
        // The alarm is cancelled and the receiver fired early; since the shift has not ended, the
        // receiver must schedule again and post no prompt.
        ShiftStore.cancelShiftEndAlarm(context);
        receive(ShiftAlarmReceiver.ACTION_SHIFT_END);
        assertNotNull(alarms.getNextScheduledAlarm());
        assertNull(notifications.getNotification(906));

        ShiftStore.pauseOrResumeShift(context);
        // A paused shift past its end gets no alarm and no prompt.
        Offers.shiftStartedMinutesAgo(61);
        receive(ShiftAlarmReceiver.ACTION_SHIFT_END);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(906));
    }

    @Test
    public void continueAddsAnHourAndStopStops() {
        ShiftStore.startShift(context, 60);
        receive(ShiftAlarmReceiver.ACTION_SHIFT_CONTINUE);
        // Continue extends a 60-minute shift by one hour, to 120.
        assertEquals(120, ShiftStore.snapshot(context).durationMinutes);
        assertEquals("Tura continuă", notifications.getNotification(907).extras.getString(Notification.EXTRA_TITLE));
        receive(ShiftAlarmReceiver.ACTION_SHIFT_STOP);
        assertFalse(ShiftStore.snapshot(context).active);
        // Stop ends the shift and reuses notification 907 with a new title.
        assertEquals("Tura a fost oprită", notifications.getNotification(907).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void intentWithoutActionIsIgnored() {
        ShiftStore.startShift(context, 60);
        Offers.shiftStartedMinutesAgo(61);
        // An intent with no action changes nothing, even though the shift is past its end.
        new ShiftAlarmReceiver().onReceive(context, new Intent());
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(ShiftStore.snapshot(context).active);
    }
}
