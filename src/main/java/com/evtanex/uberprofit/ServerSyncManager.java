/*
 * Keeps the sync API that offer, ride, shift, AI-decision and telemetry code calls, while doing no
 * network work: getters report an empty URL and token, not configured, not enabled and nothing
 * pending.
 */
package com.evtanex.uberprofit;

import android.content.Context;

import org.json.JSONObject;

public final class ServerSyncManager {
    private ServerSyncManager() {}

    // Server sync is disabled; every method is a no-op.
    public interface Callback { void done(boolean ok, String message); }

    public static String defaultUrl() { return ""; }
    public static String getUrl(Context c) { return ""; }
    public static String getToken(Context c) { return ""; }
    public static String status(Context c) { return "SmartDrive Lite: server sync dezactivat"; }

    /**
     * The callback, when given, runs at once on the caller's thread with ok set to true, so
     * callers take their success path.
     */
    public static void test(Context c, Callback cb) {
        if (cb != null) cb.done(true, "SmartDrive Lite: server sync dezactivat");
    }

    public static void syncPending(Context c, Callback cb) {
        if (cb != null) cb.done(true, "SmartDrive Lite: nimic de trimis");
    }

    public static void clearPending(Context c) {}
    public static boolean isConfigured(Context c) { return false; }
    public static boolean isEnabled(Context c) { return false; }
    public static int pendingCount(Context c) { return 0; }

    /**
     * Settings are discarded, so getUrl, getToken and isEnabled keep returning their fixed values
     * afterwards.
     */
    public static void saveSettings(Context c, String url, String token, boolean enabled) {}
    public static void syncAiDecision(Context c, JSONObject decision) {}
    public static void syncOffer(Context c, UberOfferParser.Result result, ShiftStore.Impact impact) {}
    public static void syncRide(Context c, String event, String externalId, double predictedNet, int predictedMinutes, double predictedKm) {}
    public static void syncShiftEvent(Context c, String event, ShiftStore.Snapshot snapshot) {}
    public static void syncTelemetry(Context c, String endpoint, JSONObject payload) {}

}
