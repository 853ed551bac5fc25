/*
 * Keeps one driver shift in a private SharedPreferences file and derives elapsed time, remaining
 * time and earnings rates from it. Most writers take a Snapshot of the stored values, check it,
 * write every changed key in one editor batch with apply(), then re-read a Snapshot for the reply
 * text and report to DataLogger and often RideTelemetryManager. Start, resume and continue
 * schedule a shift-end alarm; pause, stop and reset cancel it. Both paths build the same broadcast
 * PendingIntent so they refer to one alarm. Rides, tips, corrections and undos prepend a line to a
 * newest-first text log capped at 6000 characters, and rides and tips fill a single last-entry
 * slot that undoLastRide can reverse once.
 */
package com.evtanex.uberprofit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ShiftStore {
    /**
     * Every key below lives in this one file. Under another name, getSharedPreferences would open
     * an empty file, so a running shift would read back as not started and the target as the
     * default.
     */
    private static final String PREFS = "uber_profit_diag";
    /**
     * PendingIntents are matched by request code plus intent, so scheduleShiftEndAlarm and
     * cancelShiftEndAlarm must both use this code to act on the same alarm.
     */
    private static final int ALARM_REQUEST_CODE = 7701;

    private ShiftStore() {
    }

    /**
     * Holds the stored values exactly as read at one moment. The derived methods also read the
     * current clock, so calling one twice on the same Snapshot can give different time figures
     * while the shift is active.
     */
    public static final class Snapshot {
        public final boolean active;
        public final boolean paused;
        public final long startMs;
        public final long pauseStartedMs;
        /**
         * Holds only pauses that have finished; a pause still running is added by pausedMs.
         */
        public final long pausedAccumMs;
        public final long endMs;
        /**
         * Planned shift length; snapshot() supplies 600 when the key is absent.
         */
        public final int durationMinutes;
        public final double earnings;
        public final int confirmedOfferMinutes;
        public final int confirmedCount;
        /**
         * Newest line first, never null when built by snapshot(), and at most 6000 characters
         * after any writer here.
         */
        public final String log;
        public final double targetRonPerHour;

        Snapshot(
                boolean active,
                boolean paused,
                long startMs,
                long pauseStartedMs,
                long pausedAccumMs,
                long endMs,
                int durationMinutes,
                double earnings,
                int confirmedOfferMinutes,
                int confirmedCount,
                String log,
                double targetRonPerHour
        ) {
            this.active = active;
            this.paused = paused;
            this.startMs = startMs;
            this.pauseStartedMs = pauseStartedMs;
            this.pausedAccumMs = pausedAccumMs;
            this.endMs = endMs;
            this.durationMinutes = durationMinutes;
            this.earnings = earnings;
            this.confirmedOfferMinutes = confirmedOfferMinutes;
            this.confirmedCount = confirmedCount;
            this.log = log;
            this.targetRonPerHour = targetRonPerHour;
        }

        /**
         * Uses the current time while active. For a stopped shift it uses endMs, falling back to
         * now if endMs was never set. Example: start 10:00, now 12:00 and 15 minutes of pauses
         * give 105 minutes, which is 6,300,000 ms. The clamp keeps a backwards clock step from
         * giving a negative value.
         */
        public long elapsedActiveMs() {
            if (startMs <= 0) return 0L;
            long end = active ? System.currentTimeMillis() : (endMs > 0 ? endMs : System.currentTimeMillis());
            return Math.max(0L, end - startMs - pausedMs(end));
        }

        /** All pauses up to the given time, the one still running included. */
        long pausedMs(long now) {
            // The running part counts only while the shift is active, paused and has a recorded
            // pause start. Example: 600,000 ms already accumulated plus a pause that began 120,000
            // ms ago gives 720,000. Resume, stop and continue store this value as the new
            // accumulator, which closes the pause.
            return pausedAccumMs + (active && paused && pauseStartedMs > 0 ? Math.max(0, now - pauseStartedMs) : 0);
        }

        /**
         * Rounds to the nearest minute with a floor of 1 once started. So 20 s shows as 1 minute
         * and 90 s rounds from 1.5 up to 2.
         */
        public int elapsedMinutes() {
            if (startMs <= 0) return 0;
            return (int) Math.max(1, Math.round(elapsedActiveMs() / 60_000.0));
        }

        public long remainingMs() {
            // Multiplying by 60_000L makes the product a long. Example: the default 600 minutes
            // with 105 active minutes leaves 495 minutes, which is 29,700,000 ms.
            long total = durationMinutes * 60_000L;
            return Math.max(0L, total - elapsedActiveMs());
        }

        public int remainingMinutes() {
            // Rounds up, so 30 s left still shows 1 minute and 0 appears only when no time
            // remains.
            return (int) Math.max(0, Math.ceil(remainingMs() / 60_000.0));
        }

        public boolean endedByTime() {
            // A paused or stopped shift never reports ended by time, even with no time remaining.
            return active && !paused && remainingMs() <= 0L;
        }


        /**
         * Computes the same value as elapsedMinutes, with the same one-minute floor.
         */
        public int elapsedActiveMinutesForAverage() {
            if (startMs <= 0) return 0;
            return (int) Math.max(1, Math.round(elapsedActiveMs() / 60_000.0));
        }

        /**
         * Divides earnings by active hours, with hours floored at one minute so an early shift is
         * not divided by almost zero. Example: 210 RON over 105 minutes (1.75 h) gives 120 RON/h.
         * 15 RON ten seconds after start gives 15 / (1/60) = 900.
         */
        public double realShiftRonPerHour() {
            if (startMs <= 0) return 0;
            double hours = Math.max(1.0 / 60.0, elapsedActiveMs() / 3_600_000.0);
            return earnings / hours;
        }

        /**
         * Counts only minutes of confirmed and manual rides. Tips add to earnings without adding
         * minutes, so they raise this rate. Example: 210 RON over 140 ride minutes gives 90 RON/h.
         */
        public double rideOnlyRonPerHour() {
            if (confirmedOfferMinutes <= 0) return 0;
            double hours = Math.max(1.0 / 60.0, confirmedOfferMinutes / 60.0);
            return earnings / hours;
        }

        public double liveRonPerHour() {
            return realShiftRonPerHour();
        }

        public double targetDelta() {
            // Positive when the shift average is above the target. Example: target 80 and an
            // average of 120 give +40.
            return realShiftRonPerHour() - targetRonPerHour;
        }

        public String targetLine() {
            double delta = targetDelta();
            // A plus sign is added only for non-negative deltas, because %.0f already prints the
            // minus sign for negative ones. Example: target 80 and an average of 65 print -15.
            String sign = delta >= 0 ? "+" : "";
            return "Țintă " + String.format(Locale.US, "%.0f", targetRonPerHour)
                    + " · " + sign + String.format(Locale.US, "%.0f", delta) + " RON/h";
        }

        /**
         * Builds a multi-line plain-text report. The idle-time line subtracts ride minutes from
         * elapsed minutes and clamps at 0, because ride minutes entered can exceed the active
         * time.
         */
        public String reportText() {
            if (startMs <= 0) return "Nu există tură începută.";
            StringBuilder sb = new StringBuilder();
            sb.append("RAPORT TURĂ\n");
            sb.append("Timp activ: ").append(formatClockMinutes(elapsedMinutes())).append("\n");
            sb.append("Încasări: ").append(String.format(Locale.US, "%.2f RON", earnings)).append("\n");
            sb.append("Real: ").append(String.format(Locale.US, "%.0f RON/h", realShiftRonPerHour())).append("\n");
            sb.append("Curse: ").append(String.format(Locale.US, "%.0f RON/h", rideOnlyRonPerHour())).append("\n");
            sb.append(targetLine()).append("\n");
            sb.append("Curse: ").append(confirmedCount).append("\n");
            sb.append("Minute în curse: ").append(confirmedOfferMinutes).append("\n");
            sb.append("Timp fără curse: ").append(Math.max(0, elapsedMinutes() - confirmedOfferMinutes)).append(" min");
            return sb.toString();
        }

        public String shortStatus() {
            if (startMs <= 0) return "Tură neîncepută.";
            // Precedence: stopped, then paused, then over time, otherwise running. The same order
            // appears in detailedStatus.
            String prefix = !active ? "Tură oprită" : (paused ? "PAUZĂ" : (endedByTime() ? "TURĂ TERMINATĂ" : "Tură activă"));
            // The single-line form is what the add, undo and correct methods append to their
            // success messages.
            return prefix + " · " + formatClockMinutes(elapsedMinutes()) + "/" + formatClockMinutes(durationMinutes)
                    + " | rămas " + formatClockMinutes(remainingMinutes())
                    + " | Real " + String.format(Locale.US, "%.0f", realShiftRonPerHour()) + " RON/h"
                    + " | " + targetLine()
                    + " | Curse " + String.format(Locale.US, "%.0f", rideOnlyRonPerHour()) + " RON/h"
                    + " | " + confirmedCount + " curse"
                    + " | " + String.format(Locale.US, "%.2f", earnings) + " RON";
        }


        /**
         * Carries the same figures as shortStatus, one per line, with a separate text for a shift
         * that has not started.
         */
        public String detailedStatus() {
            if (startMs <= 0) return "TURĂ\nneîncepută\nsetează orele și apasă Start";
            String state = !active ? "TURĂ OPRITĂ" : (paused ? "TURĂ ÎN PAUZĂ" : (endedByTime() ? "TURĂ TERMINATĂ" : "TURĂ ACTIVĂ"));
            StringBuilder sb = new StringBuilder();
            sb.append(state).append("\n");
            sb.append(formatClockMinutes(elapsedMinutes())).append(" / ").append(formatClockMinutes(durationMinutes)).append("\n");
            sb.append("rămas ").append(formatClockMinutes(remainingMinutes())).append("\n");
            sb.append(String.format(Locale.US, "Real %.0f RON/h", realShiftRonPerHour())).append("\n");
            sb.append(targetLine()).append("\n");
            sb.append(String.format(Locale.US, "Curse %.0f RON/h", rideOnlyRonPerHour())).append("\n");
            sb.append(confirmedCount).append(" curse · ").append(String.format(Locale.US, "%.2f RON", earnings));
            return sb.toString();
        }

    }

    /**
     * Describes how accepting an offer would move the shift average: an arrow, a label, and the
     * average before and after. Only computeImpact builds it.
     */
    public static final class Impact {
        public final String arrow;
        public final String label;
        public final double currentRonPerHour;
        public final double afterRonPerHour;

        Impact(String arrow, String label, double currentRonPerHour, double afterRonPerHour) {
            this.arrow = arrow;
            this.label = label;
            this.currentRonPerHour = currentRonPerHour;
            this.afterRonPerHour = afterRonPerHour;
        }
    }

    /**
     * ok false means the totals were not changed, and message holds text for the user.
     * undoLastRide can still write its confirmation or availability keys on a false result.
     */
    public static final class AddResult {
        public final boolean ok;
        public final String message;

        AddResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    public static double getTargetRonPerHour(Context context) {
        try {
            // Defaults to 80 and clamps to 20..300. getFloat throws ClassCastException if the key
            // holds another type, and the catch then returns 80 as well.
            double value = prefs(context).getFloat("target_ron_h", 80f);
            return Math.max(20, Math.min(300, value));
        } catch (Exception ignored) {
            return 80;
        }
    }

    public static void setTargetRonPerHour(Context context, double value) {
        // Clamps to the same range used when reading, so 500 is stored as 300. Like the other
        // state changes here, it also records last_status and last_update.
        double clamped = Math.max(20, Math.min(300, value));
        prefs(context).edit()
                .putFloat("target_ron_h", (float) clamped)
                .putString("last_status", "Țintă salvată: " + String.format(Locale.US, "%.0f", clamped) + " RON/h")
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    /**
     * Starts a new shift id, then overwrites every shift key, so earlier totals and the log are
     * cleared without calling resetShift first. The undo slot and last_confirmed_offer_* keys are
     * not touched.
     */
    public static void startShift(Context context, int durationMinutes) {
        long now = System.currentTimeMillis();
        DataLogger.newShiftId(context);
        prefs(context).edit()
                .putBoolean("shift_active", true)
                .putBoolean("shift_paused", false)
                .putLong("shift_start_ms", now)
                .putLong("shift_pause_started_ms", 0L)
                .putLong("shift_paused_accum_ms", 0L)
                .putLong("shift_end_ms", 0L)
                .putInt("shift_duration_min", durationMinutes)
                .putFloat("shift_earnings", 0f)
                .putInt("shift_offer_minutes", 0)
                .putInt("shift_confirmed_count", 0)
                .putString("shift_log", "")
                .putString("last_status", "Tură pornită: " + formatDuration(durationMinutes))
                .putLong("last_update", now)
                .apply();
        // scheduleShiftEndAlarm and snapshot() re-read the preferences, so they must run after
        // apply(). apply() updates the in-memory copy at once even though the disk write happens
        // later.
        scheduleShiftEndAlarm(context);
        DataLogger.logShiftStart(context, snapshot(context));
        RideTelemetryManager.onShiftStart(context);
    }


    /**
     * Toggles between pause and resume; it refuses only when no shift is active. Resume folds the
     * finished pause into the accumulator and reschedules the alarm. Pause records its start time
     * and cancels the alarm, because active time, and with it the time remaining, stops moving
     * while paused.
     */
    public static String pauseOrResumeShift(Context context) {
        SharedPreferences p = prefs(context);
        Snapshot s = snapshot(context);
        if (!s.active) return "Nu ai o tură activă.";
        long now = System.currentTimeMillis();
        if (s.paused) {
            p.edit()
                    .putBoolean("shift_paused", false)
                    .putLong("shift_pause_started_ms", 0L)
                    .putLong("shift_paused_accum_ms", s.pausedMs(now))
                    .putString("last_status", "Tură reluată.")
                    .putLong("last_update", now)
                    .apply();
            // Remaining time did not shrink during the pause, so the old trigger time would fire
            // early; it is recomputed from the new totals.
            scheduleShiftEndAlarm(context);
            DataLogger.logShiftEvent(context, "resume");
            RideTelemetryManager.onShiftResumed(context);
            return "Tură reluată.";
        }
        // Only the pause start is written here; the accumulator changes when the pause is closed
        // by resume, stop or continue.
        p.edit()
                .putBoolean("shift_paused", true)
                .putLong("shift_pause_started_ms", now)
                .putString("last_status", "Tură pusă pe pauză.")
                .putLong("last_update", now)
                .apply();
        cancelShiftEndAlarm(context);
        DataLogger.logShiftEvent(context, "pause");
        RideTelemetryManager.onShiftPaused(context);
        return "Tură pusă pe pauză.";
    }

    /**
     * Folds any running pause into the accumulator and stamps endMs. From then on elapsedActiveMs
     * measures up to endMs instead of the current time. There is no active check before the write.
     */
    public static void stopShift(Context context) {
        Snapshot s = snapshot(context);
        long now = System.currentTimeMillis();
        prefs(context).edit()
                .putBoolean("shift_active", false)
                .putBoolean("shift_paused", false)
                .putLong("shift_pause_started_ms", 0L)
                .putLong("shift_paused_accum_ms", s.pausedMs(now))
                .putLong("shift_end_ms", now)
                .putString("last_status", "Tură oprită.")
                .putLong("last_update", now)
                .apply();
        cancelShiftEndAlarm(context);
        DataLogger.logShiftEvent(context, "stop");
        RideTelemetryManager.onShiftStop(context);
    }

    /**
     * Removes the shift keys and the last-ride undo slot, so snapshot() falls back to its
     * defaults: not started, 600 minutes, zero totals. The target, last_confirmed_offer_*,
     * restore_undo_* and undo_confirm_* keys stay.
     */
    public static void resetShift(Context context) {
        prefs(context).edit()
                .remove("shift_active")
                .remove("shift_paused")
                .remove("shift_start_ms")
                .remove("shift_pause_started_ms")
                .remove("shift_paused_accum_ms")
                .remove("shift_end_ms")
                .remove("shift_duration_min")
                .remove("shift_earnings")
                .remove("shift_offer_minutes")
                .remove("shift_confirmed_count")
                .remove("shift_log")
                .remove("last_ride_undo_available")
                .remove("last_ride_price")
                .remove("last_ride_minutes")
                .remove("last_ride_source")
                .remove("last_ride_type")
                .putString("last_status", "Tură resetată.")
                .putLong("last_update", System.currentTimeMillis())
                .apply();
        cancelShiftEndAlarm(context);
        DataLogger.logShiftEvent(context, "reset");
        RideTelemetryManager.onShiftReset(context);
    }


    /**
     * With no active shift, including a stopped one, it starts a fresh shift of at least 30
     * minutes, and the earlier totals are overwritten. Otherwise it extends the running shift,
     * clears any pause and reschedules the alarm.
     */
    public static void continueShift(Context context, int additionalMinutes) {
        Snapshot s = snapshot(context);
        long now = System.currentTimeMillis();
        if (!s.active || s.startMs <= 0) {
            startShift(context, Math.max(30, additionalMinutes));
            return;
        }
        // Taking the larger value gives an overrun shift the full extra time counted from now.
        // Example: 600 minutes planned, 630 elapsed and 60 extra give max(660, 690) = 690, so 60
        // minutes remain.
        int newDuration = Math.max(s.durationMinutes + additionalMinutes, s.elapsedMinutes() + additionalMinutes);
        prefs(context).edit()
                .putBoolean("shift_active", true)
                .putBoolean("shift_paused", false)
                .putLong("shift_pause_started_ms", 0L)
                .putLong("shift_paused_accum_ms", s.pausedMs(now))
                .putInt("shift_duration_min", newDuration)
                .putString("last_status", "Tură continuată cu " + formatDuration(additionalMinutes) + ".")
                .putLong("last_update", now)
                .apply();
        scheduleShiftEndAlarm(context);
        DataLogger.logShiftEvent(context, "continue_extra");
    }

    /**
     * Reads every shift key with its default: not active, start 0, duration 600, zero totals, and
     * an empty log when the key is absent or null. The target is read through getTargetRonPerHour,
     * so it is already clamped.
     */
    public static Snapshot snapshot(Context context) {
        SharedPreferences p = prefs(context);
        boolean active = p.getBoolean("shift_active", false);
        boolean paused = p.getBoolean("shift_paused", false);
        long start = p.getLong("shift_start_ms", 0L);
        long pauseStarted = p.getLong("shift_pause_started_ms", 0L);
        long pausedAccum = p.getLong("shift_paused_accum_ms", 0L);
        long end = p.getLong("shift_end_ms", 0L);
        int durationMin = p.getInt("shift_duration_min", 600);
        // Earnings are stored as a float and widened here, so each write rounds the running total
        // to float precision, about seven significant digits.
        double earnings = p.getFloat("shift_earnings", 0f);
        int offerMinutes = p.getInt("shift_offer_minutes", 0);
        int count = p.getInt("shift_confirmed_count", 0);
        String log = p.getString("shift_log", "");
        double target = getTargetRonPerHour(context);
        return new Snapshot(active, paused, start, pauseStarted, pausedAccum, end, durationMin, earnings, offerMinutes, count, log == null ? "" : log, target);
    }

    /**
     * Guards run in this order: no offer, suspect OCR, test mode, no active shift, paused, then
     * duplicate. Test mode returns ok before the shift checks, so a simulated confirmation needs
     * no running shift and changes no totals.
     */
    public static AddResult addConfirmedRide(Context context, UberOfferParser.Result result) {
        if (result == null) {
            return new AddResult(false, "Nu există ofertă activă.");
        }
        if (result.ocrSuspect) {
            return new AddResult(false, "OCR suspect: " + result.ocrSuspectReason + ". Verifică manual înainte de confirmare.");
        }
        if (TestModeManager.isEnabled(context)) {
            TestModeManager.syncTestConfirmation(context, result);
            return new AddResult(true, "TEST MODE: ofertă simulată. Nu am modificat totalul, media sau numărul de curse.");
        }
        SharedPreferences p = prefs(context);
        Snapshot s = snapshot(context);
        if (!s.active || s.startMs <= 0) {
            return new AddResult(false, "Pornește tura înainte să confirmi curse.");
        }
        if (s.paused) {
            return new AddResult(false, "Tura este pe pauză. Reia tura înainte să confirmi cursa.");
        }

        // Reject the same offer confirmed twice within two minutes.
        String offerKey = makeOfferKey(result);
        // The key holds only minutes and rounded distance, not price. Any two offers with equal
        // minutes and distance confirmed within two minutes count as the same. The key and its
        // time are stored only after a successful add.
        String lastKey = p.getString("last_confirmed_offer_key", "");
        long lastAt = p.getLong("last_confirmed_offer_ms", 0L);
        long now = System.currentTimeMillis();
        if (offerKey.equals(lastKey) && now - lastAt < 120_000) {
            return new AddResult(false, "Cursa asta pare deja adăugată.");
        }

        // The new line goes to the front of the log, so the log reads newest first.
        double newEarnings = s.earnings + result.price;
        int newOfferMinutes = s.confirmedOfferMinutes + result.totalMinutes;
        int newCount = s.confirmedCount + 1;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        String newLog = stamp + " | +" + String.format(Locale.US, "%.2f", result.price)
                + " RON | " + result.totalMinutes + " min | offer=" + String.format(Locale.US, "%.1f", result.ronPerHour) + " RON/h"
                + (s.log == null || s.log.length() == 0 ? "" : "\n" + s.log);
        // Because the newest text is at the front, cutting at 6000 characters drops the oldest
        // entries, possibly in the middle of a line.
        if (newLog.length() > 6000) newLog = newLog.substring(0, 6000);

        // The last_ride_* keys replace whatever entry was there before. After this, only this ride
        // can be undone, and type uber_confirmed makes undo subtract its minutes and count as
        // well.
        p.edit()
                .putFloat("shift_earnings", (float) newEarnings)
                .putInt("shift_offer_minutes", newOfferMinutes)
                .putInt("shift_confirmed_count", newCount)
                .putString("shift_log", newLog)
                .putString("last_confirmed_offer_key", offerKey)
                .putLong("last_confirmed_offer_ms", now)
                .putBoolean("last_ride_undo_available", true)
                .putFloat("last_ride_price", (float) result.price)
                .putInt("last_ride_minutes", result.totalMinutes)
                .putString("last_ride_source", "Uber")
                .putString("last_ride_type", "uber_confirmed")
                .putString("last_status", "Cursă adăugată: +" + String.format(Locale.US, "%.2f", result.price) + " RON")
                .putLong("last_update", now)
                .apply();
        // Re-read after apply() so the reply shows the updated totals.
        Snapshot after = snapshot(context);
        DataLogger.logRide(context, "Uber", "uber_confirmed", result.price, result.totalMinutes, result.ronPerHour);
        RideTelemetryManager.onRideConfirmed(context, "Uber", "uber_confirmed", result.price, result.totalMinutes, result.ronPerHour);
        return new AddResult(true, "Cursă adăugată. " + after.shortStatus());
    }


    /**
     * A tip raises earnings only; the ride count and ride minutes stay the same. It is stored in
     * the undo slot with 0 minutes and type tip, so an undo takes back only the money. Any ride
     * waiting for undo is replaced.
     */
    public static AddResult addTip(Context context, double tipAmount) {
        SharedPreferences p = prefs(context);
        Snapshot s = snapshot(context);
        if (!s.active || s.startMs <= 0) return new AddResult(false, "Pornește tura înainte să adaugi tips.");
        if (s.paused) return new AddResult(false, "Tura este pe pauză. Reia tura înainte să adaugi tips.");
        // Zero or negative amounts are refused, so a tip can never lower earnings.
        if (tipAmount <= 0) return new AddResult(false, "Tips trebuie să fie mai mare decât 0.");
        double newEarnings = s.earnings + tipAmount;
        long now = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        String newLog = stamp + " | TIP | +" + String.format(Locale.US, "%.2f", tipAmount) + " RON" + (s.log == null || s.log.length()==0 ? "" : "\n" + s.log);
        if (newLog.length() > 6000) newLog = newLog.substring(0, 6000);
        p.edit()
                .putFloat("shift_earnings", (float) newEarnings)
                .putString("shift_log", newLog)
                .putBoolean("last_ride_undo_available", true)
                .putFloat("last_ride_price", (float) tipAmount)
                .putInt("last_ride_minutes", 0)
                .putString("last_ride_source", "Tips")
                .putString("last_ride_type", "tip")
                .putString("last_status", "Tips adăugat: +" + String.format(Locale.US, "%.2f", tipAmount) + " RON")
                .putLong("last_update", now)
                .apply();
        Snapshot after = snapshot(context);
        DataLogger.logRide(context, "Tips", "tip", tipAmount, 0, 0.0);
        return new AddResult(true, "Tips adăugat. " + after.shortStatus());
    }




/**
 * Sets earnings and ride count directly on any started shift, running or stopped, clamping them to
 * 0..10000 RON and 0..999 rides. Ride minutes are left as they were, so rideOnlyRonPerHour divides
 * the new total by the old minutes.
 */
public static AddResult correctShiftTotals(Context context, double newEarnings, int newCount) {
    SharedPreferences p = prefs(context);
    Snapshot s = snapshot(context);
    if (s.startMs <= 0) return new AddResult(false, "Nu există tură activă pentru corecție.");
    double safeEarnings = Math.max(0, Math.min(10000, newEarnings));
    int safeCount = Math.max(0, Math.min(999, newCount));
    long now = System.currentTimeMillis();
    String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
    String logLine = stamp + " | CORECȚIE TURĂ | total " + String.format(Locale.US, "%.2f", s.earnings)
            + " -> " + String.format(Locale.US, "%.2f", safeEarnings)
            + " RON | curse " + s.confirmedCount + " -> " + safeCount
            + (s.log == null || s.log.length() == 0 ? "" : "\n" + s.log);
    if (logLine.length() > 6000) logLine = logLine.substring(0, 6000);
    // Disables undo and drops any pending undo confirmation, so an older entry cannot later be
    // subtracted from the corrected total.
    p.edit()
            .putFloat("shift_earnings", (float) safeEarnings)
            .putInt("shift_confirmed_count", safeCount)
            .putString("shift_log", logLine)
            .putBoolean("last_ride_undo_available", false)
            .remove("undo_confirm_key")
            .remove("undo_confirm_ts")
            .putString("last_status", "Total corectat: " + String.format(Locale.US, "%.2f", safeEarnings) + " RON / curse " + safeCount)
            .putLong("last_update", now)
            .apply();
    DataLogger.logShiftEvent(context, "correct_shift_total");
    Snapshot after = snapshot(context);
    return new AddResult(true, "Tură corectată. " + after.shortStatus());
}


    /**
     * One-level undo driven by the last_ride_* keys, not by the log. A stored entry that cannot be
     * reversed clears the flag and fails. Large rides need a confirming second tap.
     */
    public static AddResult undoLastRide(Context context) {
        SharedPreferences p = prefs(context);
        Snapshot s = snapshot(context);
        if (s.startMs <= 0) return new AddResult(false, "Nu există tură pentru undo.");
        boolean available = p.getBoolean("last_ride_undo_available", false);
        if (!available) return new AddResult(false, "Nu există cursă recentă disponibilă pentru undo.");
        double price = p.getFloat("last_ride_price", 0f);
        int minutes = p.getInt("last_ride_minutes", 0);
        String source = p.getString("last_ride_source", "Ultima cursă");
        String type = p.getString("last_ride_type", "unknown");
        boolean isTip = "tip".equals(type);
        // A non-tip entry also needs positive minutes and at least one counted ride. Otherwise
        // subtracting it would leave inconsistent totals, so the slot is discarded instead.
        if (price <= 0 || (!isTip && (minutes <= 0 || s.confirmedCount <= 0))) {
            p.edit().putBoolean("last_ride_undo_available", false).apply();
            return new AddResult(false, "Ultima intrare nu poate fi anulată.");
        }

        // Undoing a valuable ride needs a second tap with the same key within 6.5 s.
        double impliedRonh = minutes > 0 ? (price / Math.max(1, minutes)) * 60.0 : 0.0;
        boolean big = !isTip && (price >= 30 || impliedRonh >= 90);
        // The first tap stores this key and its time and returns false without touching the
        // totals. A second tap with the same key within 6500 ms goes through. A later tap, or a
        // different entry, starts the confirmation again.
        String confirmKey = String.format(Locale.US, "%.2f_%d_%s", price, minutes, type);
        long now = System.currentTimeMillis();
        String savedKey = p.getString("undo_confirm_key", "");
        long savedTs = p.getLong("undo_confirm_ts", 0L);
        if (big && (!confirmKey.equals(savedKey) || now - savedTs >= 6500)) {
            p.edit()
                    .putString("undo_confirm_key", confirmKey)
                    .putLong("undo_confirm_ts", now)
                    .putString("last_status", "Undo sigur: apasă încă o dată pentru cursa bună")
                    .apply();
            return new AddResult(false, String.format(Locale.US, "Undo sigur: %.2f RON / %.0f RON/h. Apasă ↩ încă o dată dacă sigur o ștergi.", price, impliedRonh));
        }

        // Floored at 0 because earnings can have been corrected below the price of the stored
        // entry.
        double newEarnings = Math.max(0, s.earnings - price);
        int newOfferMinutes = s.confirmedOfferMinutes;
        if (!isTip) {
            newOfferMinutes = Math.max(0, newOfferMinutes - minutes);
        }
        int newCount = s.confirmedCount;
        // Tips never counted as rides, so the count and minutes change only for non-tip entries.
        if (!isTip) newCount = Math.max(0, newCount - 1);

        long undoAt = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(undoAt));
        String oldLog = s.log == null ? "" : s.log;
        String undoLine = stamp + " | UNDO " + source + " | -" + String.format(Locale.US, "%.2f", price) + " RON" + (isTip ? "" : " | -" + minutes + " min");
        String newLog = undoLine + (oldLog.length() == 0 ? "" : "\n" + oldLog);
        if (newLog.length() > 6000) newLog = newLog.substring(0, 6000);

        // Clears the undo flag, so a second undo is refused until another ride or tip is added.
        // The undone entry and its time are kept under restore_undo_* keys, and any pending
        // confirmation is cleared.
        p.edit()
                .putFloat("shift_earnings", (float) newEarnings)
                .putInt("shift_offer_minutes", newOfferMinutes)
                .putInt("shift_confirmed_count", newCount)
                .putString("shift_log", newLog)
                .putBoolean("last_ride_undo_available", false)
                .putFloat("restore_undo_price", (float) price)
                .putInt("restore_undo_minutes", minutes)
                .putString("restore_undo_source", source)
                .putString("restore_undo_type", type)
                .putLong("restore_undo_ts", undoAt)
                .remove("undo_confirm_key")
                .remove("undo_confirm_ts")
                .putString("last_status", "Undo cursă: " + source + " -" + String.format(Locale.US, "%.2f", price) + " RON")
                .putLong("last_update", undoAt)
                .apply();
        DataLogger.logShiftEvent(context, "undo_last_ride_" + type);
        Snapshot after = snapshot(context);
        return new AddResult(true, "Ultima cursă a fost anulată. " + after.shortStatus());
    }

    /**
     * Adds a ride typed in by hand, with the same active and unpaused checks as a confirmed ride.
     * There is no OCR, test-mode or duplicate check. The label is trimmed, defaults to Manual and
     * is cut to 24 characters.
     */
    public static AddResult addManualRide(Context context, String label, double price, int totalMinutes) {
        SharedPreferences p = prefs(context);
        Snapshot s = snapshot(context);
        if (!s.active || s.startMs <= 0) {
            return new AddResult(false, "Pornește tura înainte să adaugi curse manuale.");
        }
        if (s.paused) {
            return new AddResult(false, "Tura este pe pauză. Reia tura înainte să adaugi cursa.");
        }
        if (price <= 0) {
            return new AddResult(false, "Suma cursei trebuie să fie mai mare decât 0.");
        }
        if (totalMinutes <= 0) {
            return new AddResult(false, "Timpul cursei trebuie să fie mai mare decât 0 minute.");
        }

        String cleanLabel = label == null ? "" : label.trim();
        if (cleanLabel.length() == 0) cleanLabel = "Manual";
        if (cleanLabel.length() > 24) cleanLabel = cleanLabel.substring(0, 24);

        double newEarnings = s.earnings + price;
        int newOfferMinutes = s.confirmedOfferMinutes + totalMinutes;
        int newCount = s.confirmedCount + 1;
        long now = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        // totalMinutes is at least 1 here, so the one-minute floor never changes the rate.
        // Example: 40 RON for 30 minutes logs 80.0 RON/h.
        String line = stamp + " | MANUAL " + cleanLabel + " | +" + String.format(Locale.US, "%.2f", price)
                + " RON | " + totalMinutes + " min | " + String.format(Locale.US, "%.1f", price / Math.max(1.0 / 60.0, totalMinutes / 60.0)) + " RON/h"
                + (s.log == null || s.log.length() == 0 ? "" : "\n" + s.log);
        if (line.length() > 6000) line = line.substring(0, 6000);

        p.edit()
                .putFloat("shift_earnings", (float) newEarnings)
                .putInt("shift_offer_minutes", newOfferMinutes)
                .putInt("shift_confirmed_count", newCount)
                .putString("shift_log", line)
                .putBoolean("last_ride_undo_available", true)
                .putFloat("last_ride_price", (float) price)
                .putInt("last_ride_minutes", totalMinutes)
                .putString("last_ride_source", cleanLabel)
                .putString("last_ride_type", "manual")
                .putString("last_status", "Cursă manuală adăugată: " + cleanLabel + " +" + String.format(Locale.US, "%.2f", price) + " RON")
                .putLong("last_update", now)
                .apply();
        Snapshot after = snapshot(context);
        DataLogger.logRide(context, cleanLabel, "manual", price, totalMinutes, price / Math.max(1.0 / 60.0, totalMinutes / 60.0));
        RideTelemetryManager.onRideConfirmed(context, cleanLabel, "manual", price, totalMinutes, price / Math.max(1.0 / 60.0, totalMinutes / 60.0));
        return new AddResult(true, "Cursă manuală adăugată. " + after.shortStatus());
    }


    /**
     * Projects the shift average as if the offer's price were added to earnings and its minutes to
     * active time. Example: 120 RON over 90 active minutes (80 RON/h) plus an offer of 25 RON for
     * 20 minutes gives 145 / 1.833 = 79.09. The difference of -0.91 falls inside ±1, so the result
     * is the flat arrow.
     */
    public static Impact computeImpact(Context context, UberOfferParser.Result offer) {
        Snapshot s = snapshot(context);
        if (offer == null) {
            return new Impact("·", "FĂRĂ OFERTĂ", 0, 0);
        }
        double current = s.realShiftRonPerHour();
        // Active time and offer minutes are each floored at one minute, so a shift that has not
        // started still gives a finite projected average.
        long activeMs = Math.max(s.elapsedActiveMs(), 60_000L);
        long afterMs = activeMs + Math.max(1, offer.totalMinutes) * 60_000L;
        double afterAverage = (s.earnings + offer.price) / Math.max(1.0 / 60.0, afterMs / 3_600_000.0);
        // A shift that is not active, is paused, or has no rides or earnings gets the start label,
        // whatever the difference would be.
        if (!s.active || s.paused || s.confirmedCount == 0 || s.earnings <= 0.01) {
            return new Impact("↗", "PRIMA / PORNIRE", current, afterAverage);
        }
        double diff = afterAverage - current;
        if (diff > 1.0) {
            return new Impact("↗", "CREȘTE MEDIA", current, afterAverage);
        }
        if (diff < -1.0) {
            return new Impact("↘", "SCADE MEDIA", current, afterAverage);
        }
        return new Impact("→", "APROAPE LA FEL", current, afterAverage);
    }

    /**
     * Cancels instead of scheduling when the shift is inactive, paused or not started. The trigger
     * time is now plus the time remaining, or one second when none remains, so an overdue shift
     * still fires. With the same request code and FLAG_UPDATE_CURRENT, calling again replaces the
     * pending alarm instead of adding a second one.
     */
    public static void scheduleShiftEndAlarm(Context context) {
        Snapshot s = snapshot(context);
        if (!s.active || s.paused || s.startMs <= 0) {
            cancelShiftEndAlarm(context);
            return;
        }
        long remaining = s.remainingMs();
        long triggerAt = System.currentTimeMillis() + (remaining <= 0 ? 1000L : remaining);
        Intent intent = new Intent(context, ShiftAlarmReceiver.class);
        intent.setAction(ShiftAlarmReceiver.ACTION_SHIFT_END);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag();
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device, and setAndAllowWhileIdle may
            // fire during Doze. If it throws, plain set is tried; if that also throws, no alarm is
            // set and no error is reported.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Exception ignored) {
            try {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Rebuilds the same intent, request code and flags, so the PendingIntent matches the one used
     * for scheduling. Cancelling it in AlarmManager removes the alarm, and cancelling the
     * PendingIntent itself drops it from the system.
     */
    public static void cancelShiftEndAlarm(Context context) {
        Intent intent = new Intent(context, ShiftAlarmReceiver.class);
        intent.setAction(ShiftAlarmReceiver.ACTION_SHIFT_END);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag();
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                am.cancel(pi);
            } catch (Exception ignored) {
            }
        }
        try {
            pi.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative input shows as 00:00. Example: 125 minutes gives 02:05.
     */
    public static String formatClockMinutes(int totalMinutes) {
        int m = Math.max(0, totalMinutes);
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /**
     * Examples: 90 gives 1h 30m, 120 gives 2h, 45 gives 45m, and 0 gives 0m.
     */
    public static String formatDuration(int totalMinutes) {
        int h = totalMinutes / 60;
        int m = totalMinutes % 60;
        if (h > 0 && m > 0) return h + "h " + m + "m";
        if (h > 0) return h + "h";
        return m + "m";
    }

    public static String makeOfferKey(UberOfferParser.Result r) {
        if (r == null) return "";
        // Distances up to 0.05 km count as 0, and others are rounded to one decimal. Example: away
        // 4, trip 18, total 22 and 7.46 km give 4_18_22_7.5.
        double km = r.totalKm > 0.05 ? Math.round(r.totalKm * 10.0) / 10.0 : 0.0;
        return r.awayMinutes + "_" + r.tripMinutes + "_" + r.totalMinutes + "_" + String.format(Locale.US, "%.1f", km);
    }

    /**
     * Both alarm methods take their flags from here, so schedule and cancel build identical
     * PendingIntents.
     */
    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * MODE_PRIVATE limits the file to this app. Android caches the instance per name, so repeated
     * calls return the same object, which is why a snapshot taken right after apply() sees the new
     * values.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
