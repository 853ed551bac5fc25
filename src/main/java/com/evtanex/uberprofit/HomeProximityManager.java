package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Detects whether a ride's drop-off lies near the saved home address. */
public final class HomeProximityManager {
    private static final double HOME_LAT = 44.406;
    private static final double HOME_LNG = 26.205;
    private static final double HOME_RADIUS_KM = 4.0;

    private HomeProximityManager() {}

    public static final class Result {
        public final boolean nearHome;
        public final double kmFromHome;
        public final String label;
        Result(boolean nearHome, double kmFromHome, String label) {
            this.nearHome = nearHome;
            this.kmFromHome = kmFromHome;
            this.label = label == null ? "" : label;
        }
    }

    public static Result evaluate(Context context, String address) {
        String a = AddressZoneClassifier.normalizePublic(address);
        SharedPreferences p = context.getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE);
        String homeText = p.getString("home_address_text", "Str. Exemplului 1");
        String h = AddressZoneClassifier.normalizePublic(homeText);
        // The stored radius is clamped to 1–10 km, so a saved 25 becomes 10 and a saved 0.5
        // becomes 1.
        double radiusKm = Math.max(1.0, Math.min(10.0, p.getFloat("home_radius_km", (float) HOME_RADIUS_KM)));
        // The fixed street names lie around the default home, so they count only while no home is
        // saved. The saved home text only counts as a keyword when its normalized form has at least
        // 5 characters, so a blank or very short home text never matches every address.
        boolean keywordHome = !p.contains("home_address_text") && (a.contains("theodor pallady") || a.contains("pallady") || a.contains("anghel saligny") || a.contains("nicolae teclu") || a.contains("hils") || a.contains("ozana")) || (h.length() >= 5 && a.contains(h));
        Double km = null;
        // Any failure during the lookups leaves km null, which hands the decision to the keyword
        // match.
        try {
            OperatingZoneManager.Point homePt = OperatingZoneManager.cachedPointForAddress(context, homeText);
            // Without a cached point for the home text, the fixed fallback coordinates are used.
            double hlat = homePt != null ? homePt.lat : HOME_LAT;
            double hlng = homePt != null ? homePt.lng : HOME_LNG;
            OperatingZoneManager.Point dropPt = OperatingZoneManager.cachedPointForAddress(context, address);
            if (dropPt != null) km = distanceKm(hlat, hlng, dropPt.lat, dropPt.lng);
        } catch (Throwable ignored) {}
        boolean geoHome = km != null && km <= radiusKm;
        // Keywords only decide when no cached coordinates are available.
        boolean home = geoHome || (km == null && keywordHome);
        String label = home ? (km == null ? "🏠 CURSĂ SPRE CASĂ" : String.format(Locale.US, "🏠 CURSĂ SPRE CASĂ · %.1f km", km)) : "";
        // kmFromHome is -1 when no distance could be computed.
        return new Result(home, km == null ? -1.0 : km, label);
    }

    /**
     * Haversine great-circle distance on a sphere with a mean radius of 6371 km.
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
