/*
 * Keeps a test-mode flag and a session id in the shared "uber_profit_diag" preferences, builds
 * status and banner strings from them, and sends confirmed offers as telemetry tagged as test
 * data. setEnabled also writes last_status and last_update, keys that other classes in this
 * package overwrite too, so the diagnostic status shows whichever wrote last. isEnabled,
 * setEnabled, sessionId and syncTestConfirmation catch Throwable and fall back to a default or do
 * nothing.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class TestModeManager {
    private static final String PREFS = "uber_profit_diag";

    private TestModeManager() { }

    public static boolean isEnabled(Context context) {
        try {
            return prefs(context).getBoolean("test_mode_enabled", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        try {
            SharedPreferences sp = prefs(context);
            String session = sp.getString("test_session_id", "");
            // An existing session id is kept, and a new one is made only when enabling with none
            // stored. Disabling leaves the stored id in place, so re-enabling resumes the same
            // session.
            if (enabled && (session == null || session.length() == 0)) session = newSessionId();
            SharedPreferences.Editor editor = sp.edit()
                    .putBoolean("test_mode_enabled", enabled)
                    .putString("last_status", enabled ? "TEST MODE ON: testele nu intră în metricele turei." : "TEST MODE OFF")
                    .putLong("last_update", System.currentTimeMillis());
            if (enabled) editor.putString("test_session_id", session);
            editor.apply();
        } catch (Throwable ignored) { }
    }

    public static String sessionId(Context context) {
        try {
            SharedPreferences sp = prefs(context);
            String id = sp.getString("test_session_id", "");
            // The id is created lazily and persisted on first read. If the preferences cannot be
            // read at all, the fixed id "test" is returned without being stored.
            if (id == null || id.length() == 0) {
                id = newSessionId();
                sp.edit().putString("test_session_id", id).apply();
            }
            return id;
        } catch (Throwable ignored) {
            return "test";
        }
    }

    public static String status(Context context) {
        if (!isEnabled(context)) return "Test Mode: OFF";
        return "Test Mode: ON\nSesiune: " + sessionId(context) + "\nConfirmările de cursă NU modifică totalul, media sau numărul de curse.";
    }

    public static String banner(Context context) {
        return isEnabled(context) ? "TEST MODE · nu afectează metricele" : "";
    }

    public static void syncTestConfirmation(Context context, UberOfferParser.Result result) {
        try {
            JSONObject data = new JSONObject();
            data.put("event", "test_confirmed_offer");
            data.put("is_test", true);
            data.put("test_mode_enabled", true);
            data.put("test_session_id", sessionId(context));
            if (result != null) {
                data.put("offer_key", ShiftStore.makeOfferKey(result));
                // Rounded to cents: 23.456 becomes 2345.6, rounds to 2346, and divides back to
                // 23.46. The hourly rate below is rounded to one decimal in the same way.
                data.put("price_ron", Math.round(result.price * 100.0) / 100.0);
                data.put("total_min", result.totalMinutes);
                data.put("offer_ron_h", Math.round(result.ronPerHour * 10.0) / 10.0);
                data.put("dropoff_address", result.dropoffAddress == null ? "" : result.dropoffAddress);
            }
            ServerSyncManager.syncTelemetry(context, "test_mode_confirmation", data);
        } catch (Throwable ignored) { }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String newSessionId() {
        // The id has second resolution, so two ids made within the same second are equal.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }
}
