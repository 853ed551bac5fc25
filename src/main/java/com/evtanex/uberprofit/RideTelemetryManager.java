package com.evtanex.uberprofit;

import android.content.Context;

/**
 * Hands shift and ride events from ShiftStore to the training log. DataLogger is a no-op in this
 * edition, so this is the only path by which these events are recorded; TrainingModeManager
 * writes nothing while Training Mode is off.
 */
public final class RideTelemetryManager {
    private RideTelemetryManager() {}

    public static void onShiftStart(Context context) {
        TrainingModeManager.logShiftStart(context, ShiftStore.snapshot(context));
    }

    public static void onShiftPaused(Context context) {
        TrainingModeManager.logShiftEvent(context, "pause");
    }

    public static void onShiftResumed(Context context) {
        TrainingModeManager.logShiftEvent(context, "resume");
    }

    public static void onShiftStop(Context context) {
        TrainingModeManager.logShiftEvent(context, "stop");
    }

    public static void onShiftReset(Context context) {
        TrainingModeManager.logShiftEvent(context, "reset");
    }

    public static void onRideConfirmed(Context context, String source, String type, double price, int minutes, double ronPerHour) {
        TrainingModeManager.logRideCompleted(context, source, type, price, minutes, ronPerHour);
    }
}
