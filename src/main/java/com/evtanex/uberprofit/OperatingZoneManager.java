/*
 * Stores a driver's operating zone, either a circle (center and radius) or a polygon of lat,lng
 * points, in the private preferences file and reports whether a dropoff address lies inside it.
 * Addresses are geocoded lazily: evaluateDropoffLine reads a cached point, and on a miss it starts
 * a background lookup and returns an estimate, so the answer appears on a later call for the same
 * address. Geocoding results and failures live in the same preferences under per-address keys, and
 * a failure blocks new lookups for ten minutes. Doubles are stored as raw long bits, and most
 * writers also update last_status and last_update.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zonă operare privată SmartDrive: cerc simplu sau poligon desenat pe hartă.
 * Nu apelează niciun API extern; geocoding-ul folosește Android Geocoder.
 */
public final class OperatingZoneManager {
    public static final double DEFAULT_LAT = 44.42680;
    public static final double DEFAULT_LNG = 26.10250;
    public static final double DEFAULT_RADIUS_KM = 10.0;

    private static final String PREFS = "uber_profit_diag";
    /**
     * Keys of lookups currently running, shared by all threads so one address is geocoded at most
     * once at a time.
     */
    private static final ConcurrentHashMap<String, Boolean> LOOKUPS = new ConcurrentHashMap<>();

    private OperatingZoneManager() {}

    public static final class Point {
        public final double lat;
        public final double lng;
        public Point(double lat, double lng) { this.lat = lat; this.lng = lng; }
    }

    public static boolean isEnabled(Context context) {
        // The zone counts as enabled until it is explicitly turned off.
        return prefs(context).getBoolean("op_zone_enabled", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("op_zone_enabled", enabled).apply();
    }

    public static String mode(Context context) {
        String mode = prefs(context).getString("op_zone_mode", "circle");
        // Any stored value other than "polygon" reads as circle.
        return "polygon".equals(mode) ? "polygon" : "circle";
    }

    public static void setMode(Context context, String mode) {
        prefs(context).edit().putString("op_zone_mode", "polygon".equals(mode) ? "polygon" : "circle").apply();
    }

    public static double centerLat(Context context) {
        // Coordinates are kept as the long bits of the double, so they read back exactly; the
        // default is the bits of DEFAULT_LAT.
        return Double.longBitsToDouble(prefs(context).getLong("op_zone_lat_bits", Double.doubleToLongBits(DEFAULT_LAT)));
    }

    public static double centerLng(Context context) {
        return Double.longBitsToDouble(prefs(context).getLong("op_zone_lng_bits", Double.doubleToLongBits(DEFAULT_LNG)));
    }

    public static double radiusKm(Context context) {
        return Double.longBitsToDouble(prefs(context).getLong("op_zone_radius_bits", Double.doubleToLongBits(DEFAULT_RADIUS_KM)));
    }

    public static void saveZone(Context context, double lat, double lng, double radiusKm) {
        // The radius is clamped to 0.5 to 60 km, e.g. 100 becomes 60 and 0.1 becomes 0.5.
        double safeRadius = Math.max(0.5, Math.min(60.0, radiusKm));
        // Saving a circle also enables the zone and switches to circle mode, but leaves any stored
        // polygon string in place.
        prefs(context).edit()
                .putBoolean("op_zone_enabled", true)
                .putString("op_zone_mode", "circle")
                .putLong("op_zone_lat_bits", Double.doubleToLongBits(lat))
                .putLong("op_zone_lng_bits", Double.doubleToLongBits(lng))
                .putLong("op_zone_radius_bits", Double.doubleToLongBits(safeRadius))
                .putString("last_status", String.format(Locale.US, "Zona cerc salvată: %.5f, %.5f · %.1f km", lat, lng, safeRadius))
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    public static void savePolygon(Context context, String polygonEncoded) {
        String clean = polygonEncoded == null ? "" : polygonEncoded.trim();
        // The raw string is stored as given, but the status counts only valid points:
        // "44.4,26.1;bad" is saved whole and reported as 1 point.
        int points = parsePolygon(clean).size();
        prefs(context).edit()
                .putBoolean("op_zone_enabled", true)
                .putString("op_zone_mode", "polygon")
                .putString("op_zone_polygon", clean)
                .putString("last_status", "Zona desenată salvată: " + points + " puncte")
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    public static void clearPolygon(Context context) {
        // Clearing the polygon leaves the enabled flag unchanged.
        prefs(context).edit()
                .remove("op_zone_polygon")
                .putString("op_zone_mode", "circle")
                .putString("last_status", "Zona desenată a fost ștearsă. Modul a revenit la cerc.")
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    public static String polygonEncoded(Context context) {
        return prefs(context).getString("op_zone_polygon", "");
    }

    public static List<Point> polygon(Context context) {
        return parsePolygon(polygonEncoded(context));
    }

    public static int polygonCount(Context context) {
        return polygon(context).size();
    }

    public static String status(Context context) {
        String mode = mode(context);
        StringBuilder builder = new StringBuilder()
                .append("Zonă operare: ").append(isEnabled(context) ? "ON" : "OFF").append('\n')
                .append("Mod: ").append("polygon".equals(mode) ? "desenată" : "cerc").append('\n')
                .append(String.format(Locale.US, "Centru cerc: %.5f, %.5f", centerLat(context), centerLng(context))).append('\n')
                .append(String.format(Locale.US, "Rază cerc: %.1f km", radiusKm(context)));
        if ("polygon".equals(mode)) {
            builder.append('\n').append("Puncte desen: ").append(polygonCount(context));
        }
        builder.append('\n').append("Geocoding: ").append(geocodingProviderStatus(context));
        return builder.toString();
    }

    public static String geocodingProviderStatus(Context context) {
        String key = googleMapsApiKey(context);
        if (key != null && key.length() > 10 && !key.contains("PASTE_")) {
            return "Google Geocoding + Android fallback";
        }
        return "Android Geocoder fallback";
    }

    public static String evaluateDropoffLine(Context context, String dropoffAddress) {
        if (!isEnabled(context)) return "";
        String normalized = dropoffAddress == null ? "" : dropoffAddress.trim();
        // The zone label is computed first so that every returned line carries one; a null result
        // falls back to "București estimat".
        AddressZoneClassifier.Result zoneResult = AddressZoneClassifier.classify(normalized, "");
        String zoneLabel = zoneResult == null ? "București estimat" : zoneResult.label;
        // Trimmed addresses under 4 characters are never geocoded.
        if (normalized.length() < 4) return "Drop: adresă necitită · " + zoneLabel;

        CachedPoint point = cachedPoint(context, normalized);
        if (point == null) {
            // A failure recorded in the last ten minutes yields "geocoding lipsă" without starting
            // another lookup.
            String failed = recentFail(context, normalized);
            if (failed != null) return "Drop: " + zoneLabel + " · geocoding lipsă";
            // The application context is handed to the background thread so that the lookup holds
            // no shorter-lived context.
            requestGeocode(context.getApplicationContext(), normalized);
            // The lookup runs asynchronously, so this call always answers from the estimate; the
            // point is used from a later call on.
            return "Drop: " + zoneLabel + " · estimat";
        }

        if ("polygon".equals(mode(context))) {
            List<Point> poly = polygon(context);
            // A polygon with fewer than three valid points falls through to the circle test.
            if (poly.size() >= 3) {
                Point candidate = new Point(point.lat, point.lng);
                if (pointInPolygon(candidate, poly)) return "Drop: zona ta · " + zoneLabel;
                // Distance is measured to the nearest vertex, not to the nearest edge.
                double distance = nearestPolygonDistanceKm(candidate, poly);
                // Distances of 99 km or more print as plain OUT, which also hides the 999 returned
                // for an empty polygon.
                if (distance > 0.0 && distance < 99) return String.format(Locale.US, "Drop: %.1f km OUT · %s", distance, zoneLabel);
                return "Drop: OUT · " + zoneLabel;
            }
        }

        double distanceFromCenter = distanceKm(centerLat(context), centerLng(context), point.lat, point.lng);
        // A 0.25 km tolerance applies: 10.2 km from the center with a 10 km radius gives 0.2 and
        // counts as inside, while 12.5 km gives "2.5 km OUT".
        double outside = distanceFromCenter - radiusKm(context);
        if (outside <= 0.25) return "Drop: zona ta · " + zoneLabel;
        return String.format(Locale.US, "Drop: %.1f km OUT · %s", outside, zoneLabel);
    }

    public static String debugEvaluate(Context context, String dropoffAddress) {
        // Evaluating first may start a lookup; the cache is then read directly so the debug text
        // shows the stored point or the recorded error.
        String line = evaluateDropoffLine(context, dropoffAddress);
        CachedPoint point = cachedPoint(context, dropoffAddress);
        String query = buildQuery(dropoffAddress);
        StringBuilder builder = new StringBuilder()
                .append(line).append('\n')
                .append("Adresă: ").append(dropoffAddress).append('\n')
                .append("Query: ").append(query).append('\n')
                .append("Provider: ").append(geocodingProviderStatus(context));
        if (point == null) {
            String failed = recentFail(context, dropoffAddress);
            if (failed != null) builder.append("\nEroare: ").append(failed);
        } else {
            builder.append('\n').append(String.format(Locale.US, "%.5f, %.5f", point.lat, point.lng));
        }
        return builder.toString();
    }

    /**
     * Lowercases the text, turns every character other than letters, digits, Romanian diacritics,
     * space, period, comma and hyphen into a space, collapses runs of spaces, keeps the first 90
     * characters and hashes them; e.g. "Str. Foo  12!" becomes "str. foo 12". Texts sharing those
     * first 90 characters share a key.
     */
    public static String cacheKey(String text) {
        String normalized = text == null ? "" : text.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9ăâîșşțţ .,-]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.length() > 90) normalized = normalized.substring(0, 90);
        // The int hash gives keys like "geo_-12345", which carry the suffixes _ok, _lat, _lng,
        // _fail_ts and _fail_msg.
        return "geo_" + normalized.hashCode();
    }

    public static Point cachedPointForAddress(Context context, String address) {
        CachedPoint point = cachedPoint(context, address);
        return point == null ? null : new Point(point.lat, point.lng);
    }

    private static final class CachedPoint {
        final double lat;
        final double lng;
        CachedPoint(double lat, double lng) { this.lat = lat; this.lng = lng; }
    }

    private static CachedPoint cachedPoint(Context context, String text) {
        SharedPreferences prefs = prefs(context);
        String key = cacheKey(text);
        // A point exists only once a successful lookup has set the _ok flag.
        if (!prefs.getBoolean(key + "_ok", false)) return null;
        double lat = Double.longBitsToDouble(prefs.getLong(key + "_lat", Double.doubleToLongBits(0.0)));
        double lng = Double.longBitsToDouble(prefs.getLong(key + "_lng", Double.doubleToLongBits(0.0)));
        // A stored point of exactly 0,0 is treated as no result.
        if (lat == 0.0 && lng == 0.0) return null;
        return new CachedPoint(lat, lng);
    }

    private static String recentFail(Context context, String text) {
        SharedPreferences prefs = prefs(context);
        String key = cacheKey(text);
        long time = prefs.getLong(key + "_fail_ts", 0L);
        // Failures expire after 10 * 60 * 1000 = 600000 ms.
        if (time <= 0L || System.currentTimeMillis() - time > 10 * 60 * 1000L) return null;
        return prefs.getString(key + "_fail_msg", "fără rezultat");
    }

    private static void requestGeocode(Context context, String text) {
        String key = cacheKey(text);
        // putIfAbsent returns null only to the first caller for a key; later callers return while
        // that lookup is running.
        if (LOOKUPS.putIfAbsent(key, true) != null) return;
        new Thread(() -> {
            try {
                boolean googleOk = geocodeWithGoogleAndCache(context, text, key);
                // The Android Geocoder is tried only when the first provider reports no success.
                boolean ok = googleOk || geocodeWithAndroidAndCache(context, text, key);
                // An Android Geocoder error has already recorded its own message.
                if (!ok && recentFail(context, text) == null) cacheFail(context, key, "ZERO_RESULTS / adresa nu a fost recunoscută");
            } finally {
                // The key is released in finally, so an exception cannot block future lookups for
                // that address.
                LOOKUPS.remove(key);
            }
        }).start();
    }

    private static boolean geocodeWithAndroidAndCache(Context context, String text, String key) {
        try {
            if (!Geocoder.isPresent()) return false;
            // getFromLocationName blocks on I/O, which is why it runs on this background thread;
            // it asks for at most one result.
            Geocoder geocoder = new Geocoder(context, new Locale("ro", "RO"));
            List<Address> addresses = geocoder.getFromLocationName(buildQuery(text), 1);
            if (addresses == null || addresses.isEmpty()) return false;
            Address address = addresses.get(0);
            cachePoint(context, key, address.getLatitude(), address.getLongitude(), "Android Geocoder");
            return true;
        } catch (Throwable error) {
            cacheFail(context, key, "Android: " + error.getClass().getSimpleName());
            return false;
        }
    }

    private static void cachePoint(Context context, String key, double lat, double lng, String provider) {
        // A success removes any failure marker, so recentFail stops reporting it.
        prefs(context).edit()
                .putBoolean(key + "_ok", true)
                .putLong(key + "_lat", Double.doubleToLongBits(lat))
                .putLong(key + "_lng", Double.doubleToLongBits(lng))
                .remove(key + "_fail_ts")
                .remove(key + "_fail_msg")
                .putString("last_status", String.format(Locale.US, "Geocoding OK [%s]: %.5f, %.5f", provider, lat, lng))
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    /**
     * A failure does not clear _ok, so an earlier cached point is still returned, because
     * cachedPoint is checked before recentFail.
     */
    private static void cacheFail(Context context, String key, String message) {
        prefs(context).edit()
                .putLong(key + "_fail_ts", System.currentTimeMillis())
                .putString(key + "_fail_msg", message == null ? "eroare necunoscută" : message)
                .putString("last_status", "Geocoding FAIL: " + (message == null ? "eroare necunoscută" : message))
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }

    /**
     * Cheia Google este dezactivată; se folosește doar Android Geocoder.
     */
    private static String googleMapsApiKey(Context context) {
        return "";
    }

    /**
     * Collapses whitespace and adds the missing city or country: "Strada X 5" becomes "Strada X 5,
     * București, România", "Otopeni" becomes "Otopeni, România", and text containing "rom" is left
     * unchanged.
     */
    private static String buildQuery(String text) {
        String q = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        String lower = q.toLowerCase(Locale.US);
        if (!(lower.contains("bucure") || lower.contains("otopeni") || lower.contains("ilfov") || lower.contains("rom"))) {
            q = q + ", București, România";
        } else if (!lower.contains("rom")) {
            q = q + ", România";
        }
        return q;
    }

    /**
     * Expects "lat,lng;lat,lng;…" and keeps the order of the points; segments without exactly two
     * comma parts, with unparsable numbers or with out-of-range coordinates are skipped.
     */
    private static List<Point> parsePolygon(String encoded) {
        ArrayList<Point> points = new ArrayList<>();
        if (encoded == null || encoded.trim().length() == 0) return points;
        String[] parts = encoded.split(";");
        for (String part : parts) {
            try {
                String[] pair = part.split(",");
                if (pair.length != 2) continue;
                double lat = Double.parseDouble(pair[0].trim());
                double lng = Double.parseDouble(pair[1].trim());
                if (lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180) points.add(new Point(lat, lng));
            } catch (Exception ignored) { }
        }
        return points;
    }

    /**
     * Ray casting with longitude as x and latitude as y: each edge crossed by the ray from the
     * point flips inside, so an odd number of crossings means inside.
     */
    public static boolean pointInPolygon(Point point, List<Point> polygon) {
        if (polygon == null || polygon.size() < 3 || point == null) return false;
        boolean inside = false;
        // j trails i, so the first pass uses the closing edge from the last vertex back to the
        // first.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Point a = polygon.get(i);
            Point b = polygon.get(j);
            boolean intersects = ((a.lng > point.lng) != (b.lng > point.lng))
                    && (point.lat < (b.lat - a.lat) * (point.lng - a.lng) / ((b.lng - a.lng) + 1e-10) + a.lat);
            if (intersects) inside = !inside;
        }
        return inside;
    }

    public static double nearestPolygonDistanceKm(Point point, List<Point> polygon) {
        // 999 is the sentinel for no vertices; otherwise the result is the smallest vertex
        // distance.
        if (point == null || polygon == null || polygon.isEmpty()) return 999;
        double best = 999;
        for (Point p : polygon) best = Math.min(best, distanceKm(point.lat, point.lng, p.lat, p.lng));
        return best;
    }

    /**
     * Haversine great-circle distance on a sphere of mean radius 6371 km; 0.01° of latitude comes
     * to about 1.11 km.
     */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double earth = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earth * c;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean geocodeWithGoogleAndCache(Context context, String text, String key) {
        return false;
    }
}
