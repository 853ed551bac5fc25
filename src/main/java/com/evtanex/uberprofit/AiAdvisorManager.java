/*
 * Gets an optional one-line AI opinion for a parsed offer and keeps it in the "uber_profit_ai"
 * preferences, which every method here reads or writes. requestIfNeeded checks, in order,
 * enablement, server configuration, the busy flag, the endpoint and token, and a 10-minute cache.
 * It then marks the offer key as pending and posts a JSON payload from buildPayload on a
 * background thread. When that thread ends it clears busy, passes the result to AiLearningLogger,
 * stores the key, line and time, removes the pending key and calls the callback. cachedLine and
 * debugStatus only read this stored state, while testMini clears the cache keys and sends a sample
 * offer through the same path.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Thin AI layer for MINI.
 *
 * Asks the AI endpoint for an optional 1-line second opinion on an offer,
 * with a short timeout. The last answer is cached in preferences for
 * 10 minutes per offer key.
 */
public final class AiAdvisorManager {
    private static final String PREFS = "uber_profit_ai";
    /**
     * Process-wide guard that lets only one request be in flight. It is set before the worker
     * thread starts and cleared in the worker's finally block; volatile makes the worker's reset
     * visible to the calling thread.
     */
    private static volatile boolean busy = false;

    public interface Callback {
        /**
         * Receives the offer key, the server's ok flag and the final line. It runs on the worker
         * thread, except in testMini's failure paths, which call it directly on the caller's
         * thread.
         */
        void done(String key, boolean ok, String line);
    }

    private AiAdvisorManager() {
    }

    public static boolean isEnabled(Context c) {
        // Defaults to on when the flag was never written.
        return prefs(c).getBoolean("ai_advisor_enabled", true);
    }

    public static void setEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("ai_advisor_enabled", enabled).apply();
    }

    /**
     * An https value saved under "ai_advisor_url" wins. Otherwise the URL is derived from the sync
     * URL by swapping its "/api/push.php" part for "/api/ai_advisor.php", so ".../x/api/push.php"
     * gives ".../x/api/ai_advisor.php". A sync URL without that part is returned unchanged, and a
     * null or empty one gives "".
     */
    public static String endpoint(Context c) {
        String explicit = prefs(c).getString("ai_advisor_url", "");
        if (explicit != null && explicit.startsWith("https://")) {
            return explicit.trim();
        }

        String push = ServerSyncManager.getUrl(c);
        if (push == null || push.length() == 0) return "";

        if (push.endsWith("/api/push.php")) {
            return push.substring(0, push.length() - "/api/push.php".length()) + "/api/ai_advisor.php";
        }

        // Covers a push path followed by more text, such as a query string; everything from the
        // push path onward is replaced. A match at index 0 is ignored.
        int idx = push.indexOf("/api/push.php");
        if (idx > 0) return push.substring(0, idx) + "/api/ai_advisor.php";
        return push;
    }

    /**
     * Builds display text without any network call. It shows the stored answer if it belongs to
     * this offer key, is non-empty and is younger than 600000 ms (10 minutes). Otherwise it shows
     * a waiting text if this key is pending, and a local-mode text in any other case. It returns
     * "" when the advisor is disabled or r is null.
     */
    public static String cachedLine(Context c, UberOfferParser.Result r) {
        if (r == null || !isEnabled(c)) return "";
        SharedPreferences p = prefs(c);
        String offerKey = ShiftStore.makeOfferKey(r);
        String lastKey = p.getString("last_ai_key", "");
        String line = p.getString("last_ai_line", "");
        long ts = p.getLong("last_ai_ts", 0L);
        if (offerKey.equals(lastKey) && line != null && line.length() > 0 && System.currentTimeMillis() - ts < 10 * 60 * 1000L) {
            return "AI Advisor: " + line;
        }
        String pending = p.getString("pending_ai_key", "");
        if (offerKey.equals(pending)) return "AI Advisor: aștept răspuns...";
        return "AI Advisor: local activ";
    }

    /**
     * Each early return records its reason under "last_ai_debug", so debugStatus can show why
     * nothing was sent. The cache hit is the one exception and returns silently.
     */
    public static void requestIfNeeded(final Context context, UberOfferParser.Result r, String zoneLine, Callback callback) {
        if (context == null || r == null || !isEnabled(context)) {
            if (context != null) prefs(context).edit().putString("last_ai_debug", "AI disabled sau ofertă lipsă").apply();
            return;
        }
        if (!ServerSyncManager.isConfigured(context)) {
            prefs(context).edit().putString("last_ai_debug", "server sync neconfigurat").apply();
            return;
        }
        if (busy) {
            prefs(context).edit().putString("last_ai_debug", "AI busy / request în lucru").apply();
            return;
        }

        final String token = ServerSyncManager.getToken(context);
        final String endpoint = endpoint(context);
        // A sync URL that endpoint returned unchanged still passes here, as long as it is https.
        if (endpoint == null || !endpoint.startsWith("https://") || token.length() < 8) {
            prefs(context).edit().putString("last_ai_debug", "endpoint/token invalid").apply();
            return;
        }

        final String offerKey = ShiftStore.makeOfferKey(r);
        SharedPreferences p = prefs(context);
        String lastKey = p.getString("last_ai_key", "");
        long ts = p.getLong("last_ai_ts", 0L);
        // Unlike cachedLine, this check ignores whether the stored line is empty. A blank answer
        // stored for this key therefore still blocks a new request for 10 minutes.
        if (offerKey.equals(lastKey) && System.currentTimeMillis() - ts < 10 * 60 * 1000L) return;

        // The pending key lets cachedLine report a waiting state until the worker removes it.
        p.edit().putString("pending_ai_key", offerKey).putString("last_ai_debug", "pending request către AI").apply();

        // The worker keeps only the application context, so it does not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        // Set only after every check has passed; each path through the worker clears it again in
        // finally.
        busy = true;
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection con = null;
                boolean ok = false;
                String line = "";
                try {
                    JSONObject payload = buildPayload(appContext, r, zoneLine);
                    con = (HttpURLConnection) new URL(endpoint).openConnection();
                    // The 4.5 s connect and 6.5 s read timeouts limit how long a single attempt
                    // can hold the busy flag.
                    con.setConnectTimeout(4500);
                    con.setReadTimeout(6500);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setRequestProperty("X-UBER-PROFIT-TOKEN", token);

                    byte[] body = payload.toString().getBytes("UTF-8");
                    OutputStream os = con.getOutputStream();
                    os.write(body);
                    os.flush();
                    os.close();

                    int code = con.getResponseCode();
                    // Non-2xx replies are read from the error stream, so a JSON error body is
                    // still parsed. A missing or non-JSON body throws and ends in the catch.
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream(),
                            "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String bodyLine;
                    while ((bodyLine = br.readLine()) != null) sb.append(bodyLine);
                    br.close();

                    JSONObject parsed = new JSONObject(sb.toString());
                    ok = parsed.optBoolean("ok", false);
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString("last_ai_debug", "HTTP " + code + " · ok=" + ok)
                            .apply();
                    // Prefers the server's "line". Otherwise it joins decision and reason:
                    // "ACCEPT" and "short trip" give "ACCEPT · short trip", and an empty reason
                    // leaves just the decision.
                    line = parsed.optString("line", "");
                    if (line.length() == 0) {
                        String decision = parsed.optString("decision", "");
                        String reason = parsed.optString("reason", "");
                        line = (decision + (reason.length() > 0 ? " · " + reason : "")).trim();
                    }
                    // Caps the stored text at 110 characters and trims any space left at the cut.
                    if (line.length() > 110) line = line.substring(0, 110).trim();
                } catch (Throwable t) {
                    // Any failure, including timeouts and JSON errors, leaves ok false and stores
                    // this fixed text, so a cache entry is still written.
                    line = "offline / fără răspuns AI";
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString("last_ai_debug", "FAIL " + t.getClass().getSimpleName() + ": " + (t.getMessage() == null ? "" : t.getMessage()))
                            .apply();
                } finally {
                    if (con != null) try { con.disconnect(); } catch (Throwable ignored) {}
                    // Cleared before logging and saving, so a new request can start while this
                    // thread is still writing its result.
                    busy = false;
                    // Every attempt, whether it succeeded or failed, reaches the learning log and
                    // its server sync.
                    AiLearningLogger.logDecision(appContext, r, zoneLine, offerKey, ok, line);
                    // Stamps the current time, which starts the 10-minute window used by
                    // cachedLine and requestIfNeeded, and drops the pending marker.
                    prefs(appContext).edit()
                            .putString("last_ai_key", offerKey)
                            .putString("last_ai_line", line)
                            .putLong("last_ai_ts", System.currentTimeMillis())
                            .remove("pending_ai_key")
                            .apply();
                    // Runs on the worker thread, so a callback that updates UI must switch threads
                    // itself.
                    if (callback != null) callback.done(offerKey, ok, line);
                }
            }
        }).start();
    }

    /**
     * The last answer's time is formatted as HH:mm:ss in the device's default time zone, or shown
     * as "-" when none is stored.
     */
    public static String debugStatus(Context c) {
        SharedPreferences p = prefs(c);
        String line = p.getString("last_ai_line", "");
        String dbg = p.getString("last_ai_debug", "fără test AI încă");
        String pending = p.getString("pending_ai_key", "");
        long ts = p.getLong("last_ai_ts", 0L);
        String when = ts > 0 ? new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ts)) : "-";
        return "AI Advisor: " + (isEnabled(c) ? "ON" : "OFF") + "\n"
                + "Endpoint: " + endpoint(c) + "\n"
                + "Server sync: " + (ServerSyncManager.isConfigured(c) ? "configurat" : "neconfigurat") + "\n"
                + "Pending: " + (pending.length() > 0 ? "DA" : "NU") + "\n"
                + "Ultim răspuns: " + when + " · " + ((line == null || line.length() == 0) ? "-" : line) + "\n"
                + "Debug: " + dbg;
    }

    /**
     * Removing last_ai_key defeats the 10-minute cache for the sample offer, and removing
     * pending_ai_key resets the waiting marker. The busy and configuration checks still apply, so
     * the callback is never called if requestIfNeeded returns early.
     */
    public static void testMini(Context c, Callback callback) {
        try {
            String fake = "UberX\n45.00 RON\n5 mins (2.0 km) away\nStr. Smârdan 30, București\n12 mins (5.4 km) trip\nȘoseaua Giurgiului 82, București\nMatch";
            UberOfferParser.Result r = UberOfferParser.parse(fake);
            if (r == null) {
                prefs(c).edit().putString("last_ai_debug", "testMini: parser nu a creat ofertă").apply();
                if (callback != null) callback.done("test", false, "parser fail");
                return;
            }
            prefs(c).edit()
                    .remove("last_ai_key")
                    .remove("pending_ai_key")
                    .putString("last_ai_debug", "testMini trimis către server")
                    .apply();
            requestIfNeeded(c, r, "Cartier/Zonă: Giurgiului · Sud urban", callback);
        } catch (Throwable t) {
            prefs(c).edit().putString("last_ai_debug", "testMini error: " + t.getClass().getSimpleName()).apply();
            if (callback != null) callback.done("test", false, "error");
        }
    }

    /**
     * Merges the offer, a shift snapshot, the local score, home proximity, "uber_profit_diag"
     * settings, test-mode state and route data into one object. When the local score is not ok,
     * its numeric fields are sent as JSON null and its text fields as "". target_ron_h then falls
     * back to the snapshot's target, rounded to a whole number.
     */
    private static JSONObject buildPayload(Context c, UberOfferParser.Result r, String zoneLine) throws Exception {
        ShiftStore.Snapshot s = ShiftStore.snapshot(c);
        IntelligenceScoreManager.Score score = IntelligenceScoreManager.score(c, r, zoneLine);
        HomeProximityManager.Result home = HomeProximityManager.evaluate(c, r.dropoffAddress);

        JSONObject o = new JSONObject();
        SharedPreferences prefs = c.getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE);
        o.put("app", "SmartDrive");
        o.put("app_version", "8.0.1");
        o.put("platform", "Uber");
        o.put("shift_id", DataLogger.getShiftId(c));
        o.put("target_money_ron", round2(prefs.getFloat("target_money_ron", 800f)));
        o.put("event_mode_enabled", prefs.getBoolean("event_mode_enabled", false));
        o.put("event_anchor_label", prefs.getString("event_anchor_label", "Centrul Vechi"));
        // is_test and test_mode_enabled carry the same value; the session id is sent only while
        // test mode is on.
        o.put("is_test", TestModeManager.isEnabled(c));
        o.put("test_mode_enabled", TestModeManager.isEnabled(c));
        o.put("test_session_id", TestModeManager.isEnabled(c) ? TestModeManager.sessionId(c) : "");
        o.put("price_ron", round2(r.price));
        o.put("pickup_min", r.awayMinutes);
        o.put("trip_min", r.tripMinutes);
        o.put("total_min", r.totalMinutes);
        o.put("offer_ron_h", round1(r.ronPerHour));
        o.put("dropoff_address", r.dropoffAddress == null ? "" : r.dropoffAddress);
        o.put("dropoff_zone_line", zoneLine == null ? "" : zoneLine);
        o.put("ocr_suspect", r.ocrSuspect);
        o.put("ocr_suspect_reason", r.ocrSuspectReason);
        o.put("shift_earnings", round2(s.earnings));
        o.put("shift_real_ron_h", round1(s.realShiftRonPerHour()));
        o.put("shift_rides_ron_h", round1(s.rideOnlyRonPerHour()));
        o.put("target_ron_h", score.ok ? score.targetRonH : Math.round(s.targetRonPerHour));
        o.put("ai_local_adjusted_ron_h", score.ok ? round1(score.adjustedRonH) : JSONObject.NULL);
        o.put("ai_local_verdict", score.ok ? score.verdict : "");
        o.put("zone_label", score.ok ? score.zoneLabel : "");
        o.put("zone_score", score.ok ? score.zoneScore : JSONObject.NULL);
        o.put("dead_time_risk", score.ok ? score.deadTimeRisk : "");
        o.put("p_better_10m", score.ok ? score.pBetter10 : JSONObject.NULL);
        o.put("mode_label", score.ok ? score.modeLabel : "");
        o.put("return_penalty_min", score.ok ? score.returnPenaltyMin : JSONObject.NULL);
        o.put("near_home", home.nearHome);
        o.put("home_label", home.label);

        // No Waze data is sent; only the last Google Routes duration and its age.
        o.put("waze_disabled", true);
        o.put("waze_eta_min", JSONObject.NULL);
        o.put("waze_age_sec", JSONObject.NULL);
        o.put("google_route_duration_min", GoogleRoutesTrafficManager.lastDurationMin(c));
        o.put("google_route_age_sec", GoogleRoutesTrafficManager.lastAgeSeconds(c));
        o.put("rules_summary", IntelligenceContextManager.rulesSummary(c));
        return o;
    }

    /**
     * Both round half up, to one and two decimals: 37.46 gives 374.6, then 375, then 37.5, and
     * round2(45.678) gives 45.68.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
