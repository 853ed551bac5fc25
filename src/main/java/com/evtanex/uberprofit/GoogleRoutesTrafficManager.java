/*
 * Keeps the route-traffic API without any network work. A request only reports a fixed error
 * through the callback, synchronously on the caller's thread. Every last* getter returns a fixed
 * value: -1, an error RouteResult, or a disabled notice.
 */
package com.evtanex.uberprofit;

import android.content.Context;

public final class GoogleRoutesTrafficManager {
    public interface Callback { void onComplete(RouteResult result, String status); }

    /**
     * All fields are final; a null error text is stored as "".
     */
    public static final class RouteResult {
        public final boolean ok;
        public final int durationMin;
        public final int staticMin;
        public final int delayMin;
        public final double distanceKm;
        public final String error;

        private RouteResult(boolean ok, int durationMin, int staticMin, int delayMin, double distanceKm, String error) {
            this.ok = ok;
            this.durationMin = durationMin;
            this.staticMin = staticMin;
            this.delayMin = delayMin;
            this.distanceKm = distanceKm;
            this.error = error == null ? "" : error;
        }

        /**
         * Builds a failed result with -1 in every numeric field.
         */
        public static RouteResult error(String error) {
            return new RouteResult(false, -1, -1, -1, -1, error);
        }
    }

    private GoogleRoutesTrafficManager() {}

    public static void requestForOfferIfReady(Context context, UberOfferParser.Result result) {
        // Passes a null callback, so this overload has no effect at all.
        requestForOfferIfReady(context, result, null);
    }

    /**
     * The callback runs before this method returns, and a null callback means nothing happens.
     */
    public static void requestForOfferIfReady(Context context, UberOfferParser.Result result, Callback callback) {
        // Google Routes dezactivat: nu trimite date, doar raportează eroarea prin callback.
        if (callback != null) callback.onComplete(RouteResult.error("Google Routes dezactivat in SmartDrive Lite"), "Google Routes dezactivat");
    }

    public static String lastSummary(Context context) {
        return "dezactivat in SmartDrive Lite";
    }

    public static RouteResult lastRouteResult(Context context) {
        return RouteResult.error("Google Routes dezactivat in SmartDrive Lite");
    }

    public static long lastAgeSeconds(Context context) {
        return -1L;
    }

    public static int lastDurationMin(Context context) { return -1; }
    public static int lastStaticMin(Context context) { return -1; }
    public static int lastDelayMin(Context context) { return -1; }
    public static double lastDistanceKm(Context context) { return -1; }
}
