/*
 * Records one entry per AI advisor attempt. logDecision rebuilds the offer, local score and shift
 * figures into a JSON object and appends it as one line to ai_learning.ndjson. It also writes
 * selected columns to ai_learning.csv and passes the object to ServerSyncManager.syncAiDecision.
 * Both files live in a folder under the app's external files directory, or under internal storage
 * when that is unavailable. summary reports the folder path and the count of CSV data rows.
 */
package com.evtanex.uberprofit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Logs AI advisor decisions to local NDJSON and CSV files and syncs them to the server.
 *
 * Local score, AI review, zone context and shift earnings can be compared offline.
 */
public final class AiLearningLogger {
    private static final String DIR = "uber_profit_ai_learning";

    private AiLearningLogger() {}

    /**
     * Any exception ends the method silently and never reaches the caller. Steps after the failing
     * one are skipped, so a CSV write failure also skips the server sync.
     */
    public static void logDecision(Context c, UberOfferParser.Result r, String zoneLine, String offerKey, boolean aiOk, String aiLine) {
        if (r == null) return;
        try {
            ShiftStore.Snapshot s = ShiftStore.snapshot(c);
            IntelligenceScoreManager.Score score = IntelligenceScoreManager.score(c, r, zoneLine);
            JSONObject o = new JSONObject();
            o.put("event_ts", now());
            o.put("shift_id", DataLogger.getShiftId(c));
            // Computes the key from the offer when none was passed.
            o.put("offer_key", offerKey == null ? ShiftStore.makeOfferKey(r) : offerKey);
            o.put("price_ron", round2(r.price));
            o.put("pickup_min", r.awayMinutes);
            o.put("trip_min", r.tripMinutes);
            o.put("total_min", r.totalMinutes);
            o.put("offer_ron_h", round1(r.ronPerHour));
            o.put("dropoff_address", r.dropoffAddress == null ? "" : r.dropoffAddress);
            o.put("dropoff_zone_line", zoneLine == null ? "" : zoneLine);
            o.put("local_adjusted_ron_h", score.ok ? round1(score.adjustedRonH) : JSONObject.NULL);
            o.put("local_verdict", score.ok ? score.verdict : "");
            o.put("local_action", score.ok ? score.opportunityAction : "");
            o.put("zone_label", score.ok ? score.zoneLabel : "");
            o.put("zone_score", score.ok ? score.zoneScore : JSONObject.NULL);
            o.put("p_better_10m", score.ok ? score.pBetter10 : JSONObject.NULL);
            o.put("mode_label", score.ok ? score.modeLabel : "");
            o.put("return_penalty_min", score.ok ? score.returnPenaltyMin : JSONObject.NULL);
            // Stored unrounded, unlike the other money fields.
            o.put("target_money_ron", c.getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE).getFloat("target_money_ron", 800f));
            o.put("shift_earnings_before", round2(s.earnings));
            o.put("ai_ok", aiOk);
            o.put("ai_line", aiLine == null ? "" : aiLine);
            appendJson(c, o);
            appendCsv(c, o);
            ServerSyncManager.syncAiDecision(c, o);
        } catch (Throwable ignored) {}
    }

    public static String summary(Context c) {
        File d = dir(c);
        File csv = new File(d, "ai_learning.csv");
        // Subtracts the header line. A missing or unreadable file counts as 0 lines, and max keeps
        // the result at 0.
        int n = Math.max(0, lineCount(csv) - 1);
        return "AI Learning folder:\n" + d.getAbsolutePath() + "\n\nai_learning.csv: " + n + " decizii";
    }

    private static void appendJson(Context c, JSONObject o) throws Exception {
        try (FileWriter fw = new FileWriter(new File(dir(c), "ai_learning.ndjson"), true)) {
            fw.write(o.toString());
            fw.write("\n");
        }
    }

    private static void appendCsv(Context c, JSONObject o) throws Exception {
        File f = new File(dir(c), "ai_learning.csv");
        // The header is written only when the file is new or empty.
        boolean needHeader = !f.exists() || f.length() == 0;
        try (FileWriter fw = new FileWriter(f, true)) {
            String[] cols = {
                    "event_ts","shift_id","offer_key","price_ron","total_min","offer_ron_h","dropoff_zone_line",
                    "local_adjusted_ron_h","local_verdict","local_action","zone_label","zone_score","p_better_10m",
                    "mode_label","return_penalty_min","target_money_ron","shift_earnings_before","ai_ok","ai_line"
            };
            if (needHeader) fw.write("event_ts,shift_id,offer_key,price_ron,total_min,offer_ron_h,dropoff_zone_line,local_adjusted_ron_h,local_verdict,local_action,zone_label,zone_score,p_better_10m,mode_label,return_penalty_min,target_money_ron,shift_earnings_before,ai_ok,ai_line\n");
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) fw.write(',');
                // opt gives null for an absent key and String.valueOf turns that into "null",
                // which csv then blanks. A JSONObject.NULL value prints "null" too and is blanked
                // the same way.
                fw.write(csv(String.valueOf(o.opt(cols[i]))));
            }
            fw.write("\n");
        }
    }

    /**
     * Creates the folder on first use. If mkdirs fails, the later file write throws, and
     * logDecision's catch absorbs it.
     */
    private static File dir(Context c) {
        File ext = c.getExternalFilesDir(null);
        File base = ext != null ? ext : c.getFilesDir();
        File d = new File(base, DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static int lineCount(File f) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            int n = 0;
            while (br.readLine() != null) n++;
            br.close();
            return n;
        } catch (Exception e) { return 0; }
    }

    private static String now() {
        // Uses the device's local time, to the second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    /**
     * Quotes every field and doubles embedded quotes, so a"b becomes "a""b". Commas and line
     * breaks stay inside the quotes, and the text "null" becomes an empty quoted field.
     */
    private static String csv(String s) {
        if (s == null || "null".equals(s)) s = "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
