/*
 * The methods ignore their arguments and return at once. getShiftId always gives the fixed
 * "lite-local" and summary always gives a fixed notice, so callers get the same values in any call
 * order and need no setup.
 */
package com.evtanex.uberprofit;

import android.content.Context;

/**
 * Variantă Lite: logul local și serverul sunt dezactivate, metodele nu fac nimic.
 */
public final class DataLogger {
    private DataLogger() {}

    public static void ensureShiftId(Context context) {}
    public static void newShiftId(Context context) {}
    public static String getShiftId(Context context) { return "lite-local"; }
    public static String summary(Context context) { return "SmartDrive Lite: log/server dezactivate"; }
    public static void clearAll(Context context) {}
    public static void logShiftStart(Context context, ShiftStore.Snapshot snapshot) {}
    public static void logShiftEvent(Context context, String eventType) {}
    public static void logOfferIfNew(Context context, UberOfferParser.Result result) {}
    public static void logRide(Context context, String acceptedText, String afterRideText, double ronPerHourBefore, int tripsBefore, double dayProfitBefore) {}
}
