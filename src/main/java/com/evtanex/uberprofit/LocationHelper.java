/*
 * Supplies the device's best available location as a snapshot, a status text or a JSON object.
 * Each getBest call first starts short GPS and network update requests through ensureActive. It
 * then compares the listener's latest fix with each provider's last known fix using better. Static
 * volatile fields hold the single listener, its latest fix and the last request time, and all
 * callers share them.
 */
package com.evtanex.uberprofit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps a short-lived GPS/network location request active and falls back to
 * last-known provider locations.
 */
public final class LocationHelper {
    /**
     * Written by the listener on the main looper and read by getBest on whatever thread calls it.
     */
    private static volatile Location activeLastLocation;
    private static volatile LocationListener activeListener;
    private static volatile boolean activeRequested;
    private static volatile long activeRequestedAt;

    private LocationHelper() {}

    /**
     * Either fine or coarse permission is enough.
     */
    public static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the update requests early so that a later getBest can find a fresh fix. It does
     * nothing without permission and ignores errors.
     */
    public static void warmup(Context context) {
        if (context == null || !hasPermission(context)) return;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            ensureActive(context, lm);
        } catch (Throwable ignored) {}
    }

    /**
     * The candidates are compared in a fixed order. When better picks neither rule, it keeps the
     * current fix, so earlier entries win ties. The failure snapshots carry Romanian reasons meant
     * for display.
     */
    public static Snapshot getBest(Context context) {
        if (!hasPermission(context)) return Snapshot.no("Permisiune locație lipsă");
        LocationManager lm = null;
        try { lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); } catch (Exception ignored) {}
        if (lm == null) return Snapshot.no("LocationManager indisponibil");
        // Update requests deliver fixes asynchronously, so a fix from this request usually shows
        // up only on a later call.
        ensureActive(context, lm);
        Location best = null;
        best = better(best, activeLastLocation);
        best = better(best, safeLast(lm, LocationManager.GPS_PROVIDER));
        best = better(best, safeLast(lm, LocationManager.NETWORK_PROVIDER));
        best = better(best, safeLast(lm, LocationManager.PASSIVE_PROVIDER));
        if (best == null) return Snapshot.no("Nu există încă poziție GPS recentă. Deschide Google Maps câteva secunde sau verifică Location ON.");
        return Snapshot.from(best);
    }

    public static String status(Context context) {
        if (!hasPermission(context)) return "Locație: permisiune lipsă\nApasă Permisiune locație.";
        Snapshot s = getBest(context);
        if (!s.ok) {
            return "Locație: fără coordonate\n" + s.reason;
        }
        return "Locație OK\n"
                + String.format(Locale.US, "lat: %.6f\nlng: %.6f\n", s.lat, s.lng)
                + "acuratețe: " + String.format(Locale.US, "%.0f m\n", s.accuracyMeters)
                + "vârstă: " + s.ageSeconds + " sec";
    }

    /**
     * Coordinates are rounded to 6 decimals and accuracy to whole meters, with -1 meaning no
     * accuracy was reported. Failure puts location_ok false and the reason into the object.
     */
    public static JSONObject json(Context context) {
        JSONObject out = new JSONObject();
        Snapshot s = getBest(context);
        try {
            if (s.ok) {
                out.put("location_ok", true);
                out.put("lat", round6(s.lat));
                out.put("lng", round6(s.lng));
                out.put("accuracy_m", Math.round(s.accuracyMeters));
                out.put("location_age_sec", s.ageSeconds);
                out.put("location_provider", s.provider);
            } else {
                out.put("location_ok", false);
                out.put("location_error", s.reason);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Requests are re-issued at most every 30 s. The flag and time are set before the attempt, so
     * a failing request is also not retried sooner. The single listener is reused, so a repeat
     * call replaces the earlier registration for that provider. Each request is removed after 30 s,
     * so GPS and network run only around a use.
     */
    private static void ensureActive(Context context, LocationManager lm) {
        if (lm == null || !hasPermission(context)) return;
        long now = System.currentTimeMillis();
        if (activeRequested && now - activeRequestedAt < 30000) return;
        activeRequested = true;
        activeRequestedAt = now;
        try {
            if (activeListener == null) activeListener = new LocationListener() {
                @Override public void onLocationChanged(Location location) { activeLastLocation = location; }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1f, activeListener, Looper.getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 5f, activeListener, Looper.getMainLooper());
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> lm.removeUpdates(activeListener), 30000L);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null for a null or disabled provider and for any exception thrown while reading.
     */
    private static Location safeLast(LocationManager lm, String provider) {
        try {
            if (provider == null || !lm.isProviderEnabled(provider)) return null;
            return lm.getLastKnownLocation(provider);
        } catch (Exception ignored) { return null; }
    }

    /**
     * A candidate more than 2 minutes newer always wins. A more accurate candidate wins if it is
     * newer at all, or if it is within 5 minutes either way. For example, a more accurate fix 1
     * minute older replaces the current one, but one 6 minutes older does not. A less accurate fix
     * 1 minute newer also loses.
     */
    private static Location better(Location current, Location candidate) {
        if (candidate == null) return current;
        if (current == null) return candidate;
        long age = candidate.getTime() - current.getTime();
        boolean newer = age > 120000L;
        boolean slightlyNewer = age > 0L;
        boolean moreAccurate = candidate.hasAccuracy() && (!current.hasAccuracy() || candidate.getAccuracy() < current.getAccuracy());
        if (newer) return candidate;
        if (moreAccurate && slightlyNewer) return candidate;
        if (moreAccurate && Math.abs(age) < 5 * 60 * 1000L) return candidate;
        return current;
    }

    private static double round6(double v) { return Math.round(v * 1_000_000.0) / 1_000_000.0; }

    public static final class Snapshot {
        public final boolean ok;
        public final double lat;
        public final double lng;
        public final float accuracyMeters;
        public final long ageSeconds;
        public final String provider;
        public final String reason;
        private Snapshot(boolean ok, double lat, double lng, float accuracyMeters, long ageSeconds, String provider, String reason) {
            this.ok = ok; this.lat = lat; this.lng = lng; this.accuracyMeters = accuracyMeters;
            this.ageSeconds = ageSeconds; this.provider = provider == null ? "" : provider; this.reason = reason == null ? "" : reason;
        }
        static Snapshot from(Location l) {
            // The age is clamped to 0 when the fix's timestamp is ahead of the device clock.
            long age = Math.max(0, (System.currentTimeMillis() - l.getTime()) / 1000);
            // An accuracy of -1 marks a fix without an accuracy value.
            float acc = l.hasAccuracy() ? l.getAccuracy() : -1f;
            return new Snapshot(true, l.getLatitude(), l.getLongitude(), acc, age, l.getProvider(), "");
        }
        /**
         * A failed snapshot has zero coordinates and carries only the reason text.
         */
        static Snapshot no(String reason) { return new Snapshot(false, 0, 0, 0, 0, "", reason); }
    }
}
