/*
 * Stores time-buffer settings in the shared "uber_profit_diag" preferences and applies them to
 * parsed offers. During a configured hour window, fixed minutes are added to pickup and trip times
 * and the per-minute and per-hour rates are recomputed. Every getter clamps on read, so
 * out-of-range stored values are bounded as well as the values passed to save.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public final class TimeAdjustmentManager {
    private static final String PREFS = "uber_profit_diag";

    private TimeAdjustmentManager() { }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("time_adj_enabled", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("time_adj_enabled", enabled).apply();
    }

    public static int pickupBuffer(Context context) {
        return clampInt(prefs(context).getInt("time_adj_pickup_min", 3), 0, 15);
    }

    public static int tripBuffer(Context context) {
        return clampInt(prefs(context).getInt("time_adj_trip_min", 4), 0, 20);
    }

    public static int startHour(Context context) {
        return clampInt(prefs(context).getInt("time_adj_start_hour", 7), 0, 23);
    }

    public static int endHour(Context context) {
        return clampInt(prefs(context).getInt("time_adj_end_hour", 20), 0, 23);
    }

    public static void save(Context context, boolean enabled, int pickupMin, int tripMin, int startHour, int endHour) {
        prefs(context).edit()
                .putBoolean("time_adj_enabled", enabled)
                .putInt("time_adj_pickup_min", clampInt(pickupMin, 0, 15))
                .putInt("time_adj_trip_min", clampInt(tripMin, 0, 20))
                .putInt("time_adj_start_hour", clampInt(startHour, 0, 23))
                .putInt("time_adj_end_hour", clampInt(endHour, 0, 23))
                .apply();
        // A second edit is needed because status reads the values just written. apply updates the
        // in-memory preferences at once, so the status string already reflects them.
        prefs(context).edit()
                .putString("last_status", status(context))
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    public static boolean isActiveNow(Context context) {
        if (!isEnabled(context)) return false;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int start = startHour(context);
        int end = endHour(context);
        // Equal start and end hours mean the whole day.
        if (start == end) return true;
        // With 7 to 20, hour 19 is active and hour 20 is not.
        if (start < end) return hour >= start && hour < end;
        // The window crosses midnight: with 22 to 6, hours 23 and 5 are active and hour 12 is not.
        return hour >= start || hour < end;
    }

    public static UberOfferParser.Result apply(Context context, UberOfferParser.Result base) {
        if (base == null) return null;
        if (!isActiveNow(context)) return base;
        int pickupBuffer = pickupBuffer(context);
        int tripBuffer = tripBuffer(context);
        // Zero buffers would change nothing, so the original result is returned as is.
        if (pickupBuffer <= 0 && tripBuffer <= 0) return base;

        // Positive raw minutes take precedence, falling back to the displayed minutes when zero or
        // negative. The chosen raw values are stored in the new result together with the buffers.
        int rawAway = base.rawAwayMinutes > 0 ? base.rawAwayMinutes : base.awayMinutes;
        int rawTrip = base.rawTripMinutes > 0 ? base.rawTripMinutes : base.tripMinutes;
        // Each part is at least one minute, even when raw is zero. Example: price 30, away 5 + 3
        // and trip 10 + 4 give 8 + 14 = 22 minutes, then 30 / 22 ≈ 1.364 per minute and about 81.8
        // per hour.
        int away = Math.max(1, rawAway + pickupBuffer);
        int trip = Math.max(1, rawTrip + tripBuffer);
        int total = away + trip;
        double perMin = base.price / Math.max(1, total);
        double perHour = perMin * 60.0;
        return new UberOfferParser.Result(
                base.price,
                away,
                trip,
                total,
                perMin,
                perHour,
                UberOfferParser.Verdict.fromRonPerHour(perHour),
                base.normalizedText,
                base.dropoffAddress,
                base.ocrSuspect,
                base.ocrSuspectReason,
                true,
                rawAway,
                rawTrip,
                pickupBuffer,
                tripBuffer
        );
    }

    public static String status(Context context) {
        return String.format(
                Locale.US,
                "Corecție timp zi: %s\nProgram: %02d:00-%02d:00\nPickup +%d min · Trip +%d min\nAcum: %s",
                isEnabled(context) ? "ON" : "OFF",
                startHour(context),
                endHour(context),
                pickupBuffer(context),
                tripBuffer(context),
                isActiveNow(context) ? "activă" : "inactivă"
        );
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
