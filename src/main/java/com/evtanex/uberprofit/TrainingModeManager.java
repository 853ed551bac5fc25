/*
 * Records training events for ride offers, shift changes, completed rides, route snapshots and
 * telemetry while a preference flag is on. Each event goes to an append-only file with one JSON
 * object per line and to a CSV file with one row per event, both in an app data folder. Each
 * public log method checks the flag and builds a payload. It then hands that payload to log, which
 * merges it over a base event holding local time in the Europe/Bucharest zone, shift state,
 * rounded location, battery and rules data, and appends the result to both files. A few timestamps
 * kept in SharedPreferences link events, such as the seconds since the previous offer. Export,
 * report and summary read the JSON-lines file back, and clear deletes the files and those
 * timestamps.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TrainingModeManager.
 *
 * Logează evenimente de training (NDJSON + CSV) doar pentru Uber.
 * Traffic extern rămâne Google Routes, nu Waze.
 */
public final class TrainingModeManager {

    /**
     * SharedPreferences file name; it holds the on/off flag, a status text and the timestamps that
     * link consecutive events.
     */
    private static final String PREFS = "uber_profit_training";
    /**
     * Subfolder created under the app's files directory by dataDir; every output file lives here.
     */
    private static final String DIR_NAME = "uber_profit_training";
    private static final String JSON_FILE = "training_events.ndjson";
    private static final String CSV_FILE = "training_events.csv";
    /**
     * Zone used for every local time, date, hour, weekday and month field, whatever the device's
     * own zone is.
     */
    private static final TimeZone BUCHAREST = TimeZone.getTimeZone("Europe/Bucharest");

    private TrainingModeManager() {}

    /**
     * Gate checked first by every public log method; its value is also copied into each event as
     * training_mode.
     */
    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean("training_mode", false);
    }

    /**
     * Besides the flag, this stores a status text and its time; apply() writes asynchronously, so
     * a read right after sees the new value in memory.
     */
    public static void setEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit()
                .putBoolean("training_mode", enabled)
                .putString("last_training_status", enabled ? "Training Mode ON" : "Training Mode OFF")
                .putLong("last_training_status_ts", System.currentTimeMillis())
                .apply();
    }

    /**
     * Ignores ctx and returns a fixed label, which baseEvent writes into every event's platform
     * field.
     */
    public static String platform(Context ctx) {
        return "Uber";
    }

    /**
     * A null snapshot turns each of the three fields into JSON null; baseEvent still takes its own
     * fresh snapshot for the shared shift fields.
     */
    public static void logShiftStart(Context ctx, ShiftStore.Snapshot s) {
        if (!isEnabled(ctx)) return;
        try {
            JSONObject p = new JSONObject();
            p.put("planned_duration_min", s == null ? JSONObject.NULL : s.durationMinutes);
            p.put("shift_real_ron_h", s == null ? JSONObject.NULL : round1(s.realShiftRonPerHour()));
            p.put("shift_rides_ron_h", s == null ? JSONObject.NULL : round1(s.rideOnlyRonPerHour()));
            log(ctx, "shift_start", p);
        } catch (Exception ignored) {}
    }

    public static void logShiftEvent(Context ctx, String rawEvent) {
        if (!isEnabled(ctx)) return;
        try {
            // Maps raw names onto the event types that summary counts. For example "stop" becomes
            // "shift_stop" and "undo_ride" becomes "undo_last_ride".
            String normalized = normalizeShiftEvent(rawEvent);
            JSONObject p = new JSONObject();
            p.put("raw_shift_event", safe(rawEvent));
            // Taken fresh from the store, so the values reflect the state after the raw event was
            // applied, as far as the caller has already applied it.
            ShiftStore.Snapshot s = ShiftStore.snapshot(ctx);
            p.put("elapsed_min", s.elapsedMinutes());
            p.put("remaining_min", s.remainingMinutes());
            p.put("earnings_ron", round2(s.earnings));
            p.put("confirmed_count", s.confirmedCount);
            log(ctx, normalized, p);
        } catch (Exception ignored) {}
    }

    /**
     * A null result logs nothing. The three timestamps are read before anything is written, so the
     * gaps below measure from earlier events and not from this offer.
     */
    public static void logOfferSeen(Context ctx, UberOfferParser.Result r, ShiftStore.Impact impact) {
        if (!isEnabled(ctx) || r == null) return;
        try {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = prefs(ctx);
            long prevOfferTs = prefs.getLong("last_offer_seen_ts", 0L);
            long lastAcceptedTs = prefs.getLong("last_offer_accepted_ts", 0L);
            long lastRejectedTs = prefs.getLong("last_offer_rejected_ts", 0L);

            JSONObject p = new JSONObject();
            p.put("price_ron", round2(r.price));
            p.put("pickup_min", r.awayMinutes);
            p.put("trip_min", r.tripMinutes);
            p.put("total_min", r.totalMinutes);
            p.put("offer_ron_min", round2(r.ronPerMinute));
            p.put("offer_ron_h", round1(r.ronPerHour));
            p.put("verdict", safe(r.verdict == null ? null : r.verdict.label));
            p.put("shift_real_before", impact == null ? JSONObject.NULL : round1(impact.currentRonPerHour));
            p.put("shift_estimated_after", impact == null ? JSONObject.NULL : round1(impact.afterRonPerHour));
            p.put("impact_label", impact == null ? JSONObject.NULL : safe(impact.label));
            // A stored value of 0 means no earlier offer and gives null. Example: a previous offer
            // at 1,000,000 ms and now at 1,065,500 ms gives 65 seconds; Math.max turns a negative
            // gap from a clock change into 0.
            p.put("seconds_since_previous_offer", prevOfferTs <= 0L ? JSONObject.NULL : Math.max(0L, (now - prevOfferTs) / 1000L));
            p.put("seconds_since_last_accepted", lastAcceptedTs <= 0L ? JSONObject.NULL : Math.max(0L, (now - lastAcceptedTs) / 1000L));
            p.put("seconds_since_last_rejected", lastRejectedTs <= 0L ? JSONObject.NULL : Math.max(0L, (now - lastRejectedTs) / 1000L));
            p.put("rules_target_ron_h", IntelligenceContextManager.recommendedTarget(ctx));
            p.put("rules_summary", IntelligenceContextManager.rulesSummary(ctx));

            // Câmpuri de scor inteligent, OCR și proximitate casă; erorile aici nu opresc logarea ofertei.
            try {
                // The dropoff line is scored by the zone manager first. When sc.ok is false, every
                // intel field is written as JSON null rather than left out, so its CSV cell stays
                // empty.
                IntelligenceScoreManager.Score sc = IntelligenceScoreManager.score(ctx, r,
                        OperatingZoneManager.evaluateDropoffLine(ctx, r.dropoffAddress));
                p.put("intel_adjusted_ron_h", sc.ok ? round1(sc.adjustedRonH) : JSONObject.NULL);
                p.put("intel_target_ron_h", sc.ok ? sc.targetRonH : JSONObject.NULL);
                p.put("intel_adjusted_min", sc.ok ? sc.adjustedMinutes : JSONObject.NULL);
                p.put("intel_zone_score", sc.ok ? sc.zoneScore : JSONObject.NULL);
                p.put("intel_dead_time_risk", sc.ok ? safe(sc.deadTimeRisk) : JSONObject.NULL);
                p.put("intel_next_order_chance", sc.ok ? safe(sc.nextOrderChance) : JSONObject.NULL);
                p.put("intel_verdict", sc.ok ? safe(sc.verdict) : JSONObject.NULL);
                p.put("intel_reason", sc.ok ? safe(sc.reason) : JSONObject.NULL);
                p.put("intel_zone_label", sc.ok ? safe(sc.zoneLabel) : JSONObject.NULL);
                p.put("intel_p_better_10m", sc.ok ? sc.pBetter10 : JSONObject.NULL);
                p.put("intel_opportunity_action", sc.ok ? safe(sc.opportunityAction) : JSONObject.NULL);
                p.put("intel_traffic_source_label", sc.ok ? safe(sc.trafficSourceLabel) : JSONObject.NULL);
                p.put("intel_mode_label", sc.ok ? safe(sc.modeLabel) : JSONObject.NULL);
                p.put("intel_return_penalty_min", sc.ok ? sc.returnPenaltyMin : JSONObject.NULL);
                p.put("intel_target_closing_line", sc.ok ? safe(sc.targetClosingLine) : JSONObject.NULL);
                // The OCR fields sit inside the scoring try, so they are absent from the event if
                // scoring throws.
                p.put("ocr_suspect", r.ocrSuspect);
                p.put("ocr_suspect_reason", safe(r.ocrSuspectReason));
                // Nested so that a home-proximity failure still keeps the intel and OCR fields
                // already added.
                try {
                    HomeProximityManager.Result home = HomeProximityManager.evaluate(ctx, r.dropoffAddress);
                    p.put("near_home", home.nearHome);
                    // A negative distance marks an unknown result and is stored as null.
                    p.put("home_distance_km", home.kmFromHome >= 0 ? round1(home.kmFromHome) : JSONObject.NULL);
                    p.put("home_label", safe(home.label));
                } catch (Exception ignored) {}
            } catch (Exception ignored) {
            }

            // The offer is logged before last_offer_seen_ts is replaced, so this event's
            // seconds_since_previous_offer uses the earlier offer. The offer key is stored next to
            // the new time.
            log(ctx, "offer_seen", p);
            prefs.edit()
                    .putLong("last_offer_seen_ts", now)
                    .putString("last_offer_key", ShiftStore.makeOfferKey(r))
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Only "offer_accepted" and "offer_rejected" move a timestamp; any other type is logged with
     * the reason alone.
     */
    public static void logOfferDecision(Context ctx, String eventType, String decisionReason) {
        if (!isEnabled(ctx)) return;
        try {
            long now = System.currentTimeMillis();
            JSONObject p = new JSONObject();
            // A null reason stays JSON null here, whereas safe alone would turn it into an empty
            // string.
            p.put("decision_reason", decisionReason == null ? JSONObject.NULL : safe(decisionReason));
            log(ctx, eventType, p);
            SharedPreferences.Editor editor = prefs(ctx).edit();
            if ("offer_accepted".equals(eventType)) editor.putLong("last_offer_accepted_ts", now);
            if ("offer_rejected".equals(eventType)) editor.putLong("last_offer_rejected_ts", now);
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * The caller's source is kept as raw_source, while source is always the fixed label. Minutes
     * or RON/h of zero or less are stored as null.
     */
    public static void logRideCompleted(Context ctx, String source, String type, double price, int realMinutes, double ronH) {
        if (!isEnabled(ctx)) return;
        try {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = prefs(ctx);
            long lastOfferTs = prefs.getLong("last_offer_seen_ts", 0L);
            JSONObject p = new JSONObject();
            p.put("source", "Uber");
            p.put("raw_source", safe(source));
            p.put("type", safe(type));
            p.put("final_price_ron", round2(price));
            p.put("real_total_min", realMinutes <= 0 ? JSONObject.NULL : realMinutes);
            p.put("ride_ron_h", ronH <= 0 ? JSONObject.NULL : round1(ronH));
            // Measures from the most recent offer seen, whichever offer that was.
            p.put("seconds_from_offer_to_ride_log", lastOfferTs <= 0L ? JSONObject.NULL : Math.max(0L, (now - lastOfferTs) / 1000L));
            ShiftStore.Snapshot s = ShiftStore.snapshot(ctx);
            p.put("shift_real_ron_h_after", round1(s.realShiftRonPerHour()));
            p.put("shift_rides_ron_h_after", round1(s.rideOnlyRonPerHour()));
            p.put("confirmed_count_after", s.confirmedCount);
            log(ctx, "ride_completed", p);
            // A logged ride also counts as an acceptance, so the next offer's
            // seconds_since_last_accepted runs from this ride.
            prefs.edit().putLong("last_offer_accepted_ts", now).apply();
        } catch (Exception ignored) {}
    }

    /**
     * The payload carries only a reason; the location itself comes from baseEvent.
     */
    public static void logLocationSnapshot(Context ctx) {
        if (!isEnabled(ctx)) return;
        try {
            JSONObject p = new JSONObject();
            p.put("snapshot_reason", "manual_or_app_refresh");
            log(ctx, "location_snapshot", p);
        } catch (Exception ignored) {}
    }

    /**
     * Duration and static minutes must be above 0 to be kept, while a delay or distance of 0 is
     * valid. A null source is stored as "google_routes".
     */
    public static void logGoogleRouteSnapshot(Context ctx, int durationMin, int staticMin, int trafficDelayMin, double distKm, String source) {
        if (!isEnabled(ctx)) return;
        try {
            JSONObject p = new JSONObject();
            p.put("google_route_duration_min", durationMin > 0 ? durationMin : JSONObject.NULL);
            p.put("google_route_static_min", staticMin > 0 ? staticMin : JSONObject.NULL);
            p.put("google_traffic_delay_min", trafficDelayMin >= 0 ? trafficDelayMin : JSONObject.NULL);
            p.put("google_route_distance_km", distKm >= 0 ? round2(distKm) : JSONObject.NULL);
            p.put("traffic_source", source == null ? "google_routes" : safe(source));
            log(ctx, "google_route_snapshot", p);
        } catch (Exception ignored) {}
    }

    /**
     * A null or blank type becomes "telemetry_event", and other types are trimmed. A null payload
     * logs only the base fields. Payload keys that match base fields replace them in log.
     */
    public static void logTelemetryEvent(Context ctx, String eventType, JSONObject payload) {
        if (!isEnabled(ctx)) return;
        try {
            String safeType = eventType == null || eventType.trim().length() == 0 ? "telemetry_event" : eventType.trim();
            log(ctx, safeType, payload);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the live CSV path without copying it; the file does not exist until the first event
     * is logged.
     */
    public static File exportCsvFile(Context ctx) {
        return new File(dataDir(ctx), CSV_FILE);
    }

    /**
     * Reads the JSON-lines file back and writes it as one array indented by 2 spaces, overwriting
     * any earlier export. Blank lines are skipped. A missing source file or an unparsable line
     * ends the pass before writing, and the same path is returned either way.
     */
    public static File exportJsonFile(Context ctx) {
        File out = new File(dataDir(ctx), "training_events_export.json");
        JSONArray array = new JSONArray();
        BufferedReader br = null;
        try {
            File source = new File(dataDir(ctx), JSON_FILE);
            br = new BufferedReader(new FileReader(source));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) array.put(new JSONObject(line));
            }
            try (FileWriter fw = new FileWriter(out, false)) {
                fw.write(array.toString(2));
                fw.flush();
            }
        } catch (Exception ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Rewrites the report each call as the summary followed by the current checklist; the path is
     * returned even if writing fails.
     */
    public static File reportFile(Context ctx) {
        File out = new File(dataDir(ctx), "training_report.txt");
        try (FileWriter fw = new FileWriter(out, false)) {
            fw.write(summary(ctx));
            fw.write("\n\nChecklist curent:\n");
            fw.write(IntelligenceContextManager.buildChecklist(ctx));
            fw.flush();
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Counts events by event_type in one pass over the JSON-lines file. Each line is parsed in its
     * own try, so one bad line is skipped without stopping the count. A missing file leaves every
     * counter at 0.
     */
    public static String summary(Context ctx) {
        File dir = dataDir(ctx);
        int shifts = 0;
        int offers = 0;
        int completed = 0;
        int rejected = 0;
        int pauses = 0;
        int resumes = 0;
        int stops = 0;
        int undos = 0;
        int locations = 0;
        int googleSnapshots = 0;
        int over90 = 0;
        int over95 = 0;
        double offerRonHSum = 0.0;
        int countOffer = 0;
        BufferedReader br = null;
        try {
            File json = new File(dir, JSON_FILE);
            if (json.exists()) {
                br = new BufferedReader(new FileReader(json));
                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        JSONObject e = new JSONObject(line);
                        String t = e.optString("event_type", "");
                        // Each line falls into at most one counter. The "undo" prefix test also
                        // catches the "undo_last_ride" type written by normalizeShiftEvent.
                        if ("shift_start".equals(t)) shifts++;
                        else if ("offer_seen".equals(t)) {
                            offers++;
                            // Missing or non-numeric offer_ron_h reads as 0.0 and is left out of
                            // the average and thresholds. Example: offers of 80 and 100 give an
                            // average of "90.0 RON/h", with over90 = 1 and over95 = 1.
                            double offerRonH = e.optDouble("offer_ron_h", 0.0);
                            if (offerRonH > 0) {
                                offerRonHSum += offerRonH;
                                countOffer++;
                                if (offerRonH >= 90) over90++;
                                if (offerRonH >= 95) over95++;
                            }
                        }
                        else if ("ride_completed".equals(t)) completed++;
                        else if ("offer_rejected".equals(t)) rejected++;
                        else if ("pause".equals(t)) pauses++;
                        else if ("resume".equals(t)) resumes++;
                        else if ("shift_stop".equals(t)) stops++;
                        else if (t.startsWith("undo")) undos++;
                        else if ("location_snapshot".equals(t)) locations++;
                        else if ("google_route_snapshot".equals(t)) googleSnapshots++;
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignored) {}
        }
        ShiftStore.Snapshot s = ShiftStore.snapshot(ctx);
        // Locale.US keeps a dot as the decimal separator; with no offer above 0 RON/h the average
        // shows "-".
        String avgOfferRonH = countOffer == 0 ? "-" : String.format(Locale.US, "%.1f RON/h", offerRonHSum / countOffer);
        return "Training Mode: " + (isEnabled(ctx) ? "ON" : "OFF")
                + "\nPlatformă training: Uber only"
                + "\nFolder: " + dir.getAbsolutePath()
                + "\n\nTure începute: " + shifts
                + "\nOferte Uber analizate: " + offers
                + "\nCurse confirmate/logate: " + completed
                + "\nOferte respinse manual/viitor: " + rejected
                + "\nPauze/Resume: " + pauses + "/" + resumes
                + "\nStop tură: " + stops
                + "\nUndo: " + undos
                + "\nSnapshot locație: " + locations
                + "\nWaze: dezactivat în versiunea curentă"
                + "\nGoogle Routes snapshots: " + googleSnapshots
                + "\nOferte peste 90 RON/h: " + over90
                + "\nOferte peste 95 RON/h: " + over95
                + "\nMedia ofertelor: " + avgOfferRonH
                + "\n\nTură curentă:\n" + s.shortStatus();
    }

    /**
     * Removes the four output files and the linking timestamps but keeps the training_mode flag,
     * so logging continues into fresh files. The status text records the clear.
     */
    public static void clear(Context ctx) {
        delete(new File(dataDir(ctx), JSON_FILE));
        delete(new File(dataDir(ctx), CSV_FILE));
        delete(new File(dataDir(ctx), "training_events_export.json"));
        delete(new File(dataDir(ctx), "training_report.txt"));
        prefs(ctx).edit()
                .remove("last_offer_seen_ts")
                .remove("last_offer_accepted_ts")
                .remove("last_offer_rejected_ts")
                .remove("last_offer_key")
                .remove("last_waze_snapshot_ts")
                .remove("last_waze_snapshot_key")
                .remove("last_waze_summary")
                .remove("last_waze_eta_min")
                .remove("last_waze_km")
                .remove("last_waze_arrival_time")
                .remove("last_waze_alerts")
                .remove("last_waze_confidence")
                .putString("last_training_status", "Training data cleared")
                .putLong("last_training_status_ts", System.currentTimeMillis())
                .apply();
    }

    /**
     * The base fields are set first and the payload is copied over them, so a payload key equal to
     * a base key wins. The JSON and CSV appends each catch their own errors, so a failed CSV write
     * does not undo the JSON line.
     */
    private static void log(Context ctx, String eventType, JSONObject payload) {
        try {
            JSONObject event = baseEvent(ctx, eventType);
            if (payload != null) {
                Iterator<String> keys = payload.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    event.put(k, payload.opt(k));
                }
            }
            appendJson(ctx, event);
            appendCsv(ctx, event);
        } catch (Exception ignored) {}
    }

    /**
     * One timestamp feeds every time field, so the millisecond, text and calendar fields always
     * agree. Calendar.MONTH is 0-based, hence the +1.
     */
    private static JSONObject baseEvent(Context ctx, String eventType) throws Exception {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(BUCHAREST, Locale.US);
        cal.setTimeInMillis(now);
        JSONObject e = new JSONObject();
        e.put("event_type", eventType);
        e.put("event_ts_ms", now);
        e.put("event_time_local", fmt("yyyy-MM-dd HH:mm:ss", now));
        e.put("date_local", fmt("yyyy-MM-dd", now));
        e.put("hour_local", cal.get(Calendar.HOUR_OF_DAY));
        e.put("weekday_local", weekdayRo(cal));
        e.put("month_local", cal.get(Calendar.MONTH) + 1);
        e.put("shift_id", DataLogger.getShiftId(ctx));
        e.put("training_mode", isEnabled(ctx));
        e.put("platform", platform(ctx));

        ShiftStore.Snapshot s = ShiftStore.snapshot(ctx);
        e.put("shift_state", shiftState(s));
        e.put("shift_active", s.active);
        e.put("shift_paused", s.paused);
        e.put("shift_elapsed_min", s.elapsedMinutes());
        e.put("shift_remaining_min", s.remainingMinutes());
        e.put("shift_earnings_ron", round2(s.earnings));
        e.put("shift_real_ron_h", round1(s.realShiftRonPerHour()));
        e.put("shift_rides_ron_h", round1(s.rideOnlyRonPerHour()));

        LocationHelper.Snapshot loc = LocationHelper.getBest(ctx);
        e.put("location_ok", loc.ok);
        if (loc.ok) {
            // Coordinates are kept to 2 decimals before any use. Example: 44.4268, 26.1025 becomes
            // 44.43 and 26.10, giving zone_key "44.43_26.10".
            double lat = round2(loc.lat);
            double lng = round2(loc.lng);
            e.put("lat_rounded", lat);
            e.put("lng_rounded", lng);
            e.put("zone_key", String.format(Locale.US, "%.2f_%.2f", lat, lng));
            e.put("accuracy_m", Math.round(loc.accuracyMeters));
            e.put("location_provider", loc.provider);
            e.put("location_age_sec", loc.ageSeconds);
            e.put("approx_zone", approximateBucharestZone(lat, lng));
        } else {
            e.put("lat_rounded", JSONObject.NULL);
            e.put("lng_rounded", JSONObject.NULL);
            e.put("zone_key", JSONObject.NULL);
            e.put("accuracy_m", JSONObject.NULL);
            e.put("location_provider", JSONObject.NULL);
            e.put("location_age_sec", JSONObject.NULL);
            e.put("approx_zone", JSONObject.NULL);
            // gps_status is written only when no location is available, carrying the helper's
            // reason.
            e.put("gps_status", loc.reason);
        }

        e.put("battery_percent", batteryPercent(ctx));
        e.put("weather_summary", IntelligenceContextManager.weatherSummary(ctx));
        e.put("rules_target_ron_h", IntelligenceContextManager.recommendedTarget(ctx));
        // Written as a constant false on every event.
        e.put("personal_data_saved", false);
        return e;
    }

    /**
     * A null name becomes "shift_event". Names not listed pass through unchanged, so they become
     * event types as they are.
     */
    private static String normalizeShiftEvent(String rawEvent) {
        if (rawEvent == null) return "shift_event";
        if ("stop".equals(rawEvent)) return "shift_stop";
        if ("pause".equals(rawEvent)) return "pause";
        if ("resume".equals(rawEvent)) return "resume";
        if (rawEvent.startsWith("undo")) return "undo_last_ride";
        if ("reset".equals(rawEvent)) return "shift_reset";
        return rawEvent;
    }

    private static String shiftState(ShiftStore.Snapshot s) {
        // The start time is checked first, so a snapshot that never started reads "offline"
        // whatever its other flags. "pause" applies only while the shift is active.
        if (s == null || s.startMs <= 0L) return "offline";
        if (!s.active) return "stopped";
        if (s.paused) return "pause";
        return "online";
    }

    private static int batteryPercent(Context ctx) {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without keeping a registration.
            Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return -1;
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            // Example: level 37 on a scale of 50 gives round(74.0) = 74. A missing level or scale
            // gives -1.
            return Math.round(level * 100f / scale);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * The rules are tested in order and the first match wins, so the outer bands take precedence.
     * Example: 44.43, 26.10 passes the four outer tests, fails lat > 44.45 and matches "Centru".
     */
    private static String approximateBucharestZone(double lat, double lng) {
        if (lat > 44.49) return "Bucuresti Nord / business / aeroport direction";
        if (lat < 44.39) return "Bucuresti Sud";
        if (lng < 26.04) return "Bucuresti Vest";
        if (lng > 26.16) return "Bucuresti Est";
        if (lat > 44.45 && lng > 26.06 && lng < 26.13) return "Nord-Centru / premium / office";
        if (lat >= 44.41 && lat <= 44.45 && lng >= 26.07 && lng <= 26.13) return "Centru";
        return "Bucuresti urban";
    }

    private static void appendJson(Context ctx, JSONObject event) {
        FileWriter fw = null;
        try {
            // Opened in append mode; each event becomes one line, because JSONObject.toString
            // escapes newlines inside values.
            fw = new FileWriter(new File(dataDir(ctx), JSON_FILE), true);
            fw.write(event.toString());
            fw.write("\n");
            fw.flush();
        } catch (Exception ignored) {
        } finally {
            try { if (fw != null) fw.close(); } catch (Exception ignored) {}
        }
    }

    private static void appendCsv(Context ctx, JSONObject event) {
        File csv = new File(dataDir(ctx), CSV_FILE);
        // The header is chosen before the writer opens the file: only when the file is missing or
        // empty. The header text and csvLine's column list are separate, so a new column must be
        // added to both in the same position.
        boolean writeHeader = !csv.exists() || csv.length() == 0;
        FileWriter fw = null;
        try {
            fw = new FileWriter(csv, true);
            if (writeHeader) {
                fw.write("event_ts_ms,event_time_local,shift_id,event_type,platform,shift_state,zone_key,lat_rounded,lng_rounded,accuracy_m,hour_local,weekday_local,offer_price_ron,pickup_min,trip_min,total_min,offer_ron_h,verdict,shift_real_before,shift_estimated_after,impact_label,source,type,final_price_ron,real_total_min,ride_ron_h,seconds_since_previous_offer,battery_percent,weather_summary,rules_target_ron_h,waze_eta_min,waze_km,waze_arrival_time,waze_alerts,waze_confidence,traffic_source,google_route_duration_min,google_route_static_min,google_traffic_delay_min,google_route_distance_km,intel_adjusted_ron_h,intel_target_ron_h,intel_adjusted_min,intel_zone_score,intel_dead_time_risk,intel_next_order_chance,intel_verdict,intel_reason,telemetry_context,telemetry_reason,telemetry_price_ron,telemetry_real_duration_min,telemetry_expected_min,telemetry_delay_vs_expected_min,telemetry_expected_ron_h,telemetry_actual_ron_h,telemetry_distance_km,telemetry_avg_speed_kmh,telemetry_max_speed_kmh,telemetry_stopped_sec,telemetry_slow_sec,telemetry_moving_sec,telemetry_stop_count,telemetry_traffic_delay_est_min,telemetry_sample_count,telemetry_zone_keys,telemetry_source,personal_data_saved\n");
            }
            fw.write(csvLine(event));
            fw.flush();
        } catch (Exception ignored) {
        } finally {
            try { if (fw != null) fw.close(); } catch (Exception ignored) {}
        }
    }

    private static String csvLine(JSONObject e) {
        // Fixed column order for every row; a key the event lacks gives an empty cell, so
        // different event types share one layout.
        String[] cols = new String[] {
                "event_ts_ms","event_time_local","shift_id","event_type","platform","shift_state","zone_key","lat_rounded","lng_rounded","accuracy_m","hour_local","weekday_local",
                "price_ron","pickup_min","trip_min","total_min","offer_ron_h","verdict","shift_real_before","shift_estimated_after","impact_label",
                "source","type","final_price_ron","real_total_min","ride_ron_h","seconds_since_previous_offer","battery_percent","weather_summary","rules_target_ron_h",
                "waze_eta_min","waze_km","waze_arrival_time","waze_alerts","waze_confidence","traffic_source","google_route_duration_min","google_route_static_min","google_traffic_delay_min","google_route_distance_km",
                "intel_adjusted_ron_h","intel_target_ron_h","intel_adjusted_min","intel_zone_score","intel_dead_time_risk","intel_next_order_chance","intel_verdict","intel_reason",
                "telemetry_context","telemetry_reason","telemetry_price_ron","telemetry_real_duration_min","telemetry_expected_min","telemetry_delay_vs_expected_min","telemetry_expected_ron_h","telemetry_actual_ron_h","telemetry_distance_km","telemetry_avg_speed_kmh","telemetry_max_speed_kmh","telemetry_stopped_sec","telemetry_slow_sec","telemetry_moving_sec","telemetry_stop_count","telemetry_traffic_delay_est_min","telemetry_sample_count","telemetry_zone_keys","telemetry_source",
                "personal_data_saved"
        };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) sb.append(',');
            Object v = e.opt(cols[i]);
            // Missing or JSON-null values are written as empty, unquoted cells; everything else is
            // quoted by csv.
            if (v == null || v == JSONObject.NULL) sb.append("");
            else sb.append(csv(String.valueOf(v)));
        }
        sb.append('\n');
        return sb.toString();
    }

    private static File dataDir(Context ctx) {
        // Uses app-specific external storage when it is available and the internal files directory
        // otherwise; the folder is created on demand by each call.
        File ext = ctx.getExternalFilesDir(null);
        File base = ext == null ? ctx.getFilesDir() : ext;
        File dir = new File(base, DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String fmt(String pattern, long ms) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(BUCHAREST);
        return f.format(new Date(ms));
    }

    /**
     * Weekday names are written without diacritics; "-" is returned for any value outside the
     * seven days.
     */
    private static String weekdayRo(Calendar c) {
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return "Luni";
            case Calendar.TUESDAY: return "Marti";
            case Calendar.WEDNESDAY: return "Miercuri";
            case Calendar.THURSDAY: return "Joi";
            case Calendar.FRIDAY: return "Vineri";
            case Calendar.SATURDAY: return "Sambata";
            case Calendar.SUNDAY: return "Duminica";
            default: return "-";
        }
    }

    /**
     * Example: round2(7.456) gives 745.6, Math.round gives 746, and the result is 7.46;
     * round1(87.26) gives 87.3.
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    /**
     * Turns null into an empty string and line breaks into spaces, so free text stays on one line
     * before trimming.
     */
    private static String safe(String s) { return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim(); }

    /**
     * Wraps the value in quotes and doubles any inner quote. For example, the value He said "hi"
     * becomes "He said ""hi""", so commas and quotes survive a CSV reader.
     */
    private static String csv(String s) {
        if (s == null) s = "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * The result of delete is not checked; a file that cannot be removed stays in place without
     * any error.
     */
    private static void delete(File f) {
        try { if (f.exists()) f.delete(); } catch (Exception ignored) {}
    }
}
