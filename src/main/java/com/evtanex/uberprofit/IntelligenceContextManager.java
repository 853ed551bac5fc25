/*
 * Builds the Romanian context text shown by the scanner: Bucharest local time, a cached weather
 * summary, an hourly earnings target, zone suggestions and a rule line. Weather is fetched only by
 * refreshWeatherAsync on a background thread, turned into one summary string and stored in
 * preferences with a timestamp. The readers (weatherSummary, recommendedTarget, rulesSummary,
 * buildChecklist) only read that stored string, so they show the last refresh, or "neactualizat"
 * before any. Rain is detected by searching that stored text, so the format written by
 * fetchOpenMeteoBucharest drives targets and zones.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Context engine for the scanner: Bucharest time/day, cached meteo, training mode,
 * rules and checklist text.
 */
public final class IntelligenceContextManager {
    /**
     * Preference file separate from the diagnostics file; it holds "weather_summary", "weather_ts"
     * and an optional "weather_url".
     */
    private static final String PREFS = "uber_profit_intelligence";
    private static final TimeZone BUCHAREST = TimeZone.getTimeZone("Europe/Bucharest");
    /**
     * Default forecast address, used only when no "weather_url" preference is set; only the
     * "current" block of the response is parsed.
     */
    private static final String WEATHER_URL = "https://api.open-meteo.com/v1/forecast?latitude=44.4268&longitude=26.1025&current=temperature_2m,precipitation,rain,weather_code&hourly=precipitation_probability,precipitation,rain,temperature_2m&forecast_days=1&timezone=Europe%2FBucharest";

    /**
     * Receives the stored status string: either the weather summary or the "meteo indisponibil"
     * failure text.
     */
    public interface Callback { void done(String status); }

    private IntelligenceContextManager() {}

    public static String buildChecklist(Context ctx) {
        Calendar cal = Calendar.getInstance(BUCHAREST, Locale.US);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        String now = nowText();
        String weather = weatherSummary(ctx);
        boolean rainy = weatherLooksRainy(weather);
        String zone = recommendedZones(hour, weekend, rainy);
        int target = recommendedTarget(ctx);
        // The time, weather, target and rules are each read separately, so a refresh that finishes
        // mid-build can mix old and new weather.
        return "UBER PROFIT CHECKLIST\n"
            + now + "\n"
            + "Platformă: Uber only\n"
            + "Training Mode: " + (TrainingModeManager.isEnabled(ctx) ? "ON" : "OFF") + "\n"
            + "Meteo: " + weather + "\n"
            + "Target recomandat: " + target + " RON/h\n"
            + "Zone recomandate: " + zone + "\n"
            + "Reguli: " + rulesSummary(ctx) + "\n"
            + "Google Routes: " + GoogleRoutesTrafficManager.lastSummary(ctx) + "\n"
            + "Evenimente: modul pregătit; verificare API/surse locale în faza următoare\n"
            + "Trafic: Google Routes TRAFFIC_AWARE; Waze dezactivat complet\n"
            + "Uber map: notează surge / wait time când devine vizibil în OCR";
    }

    public static String rulesSummary(Context ctx) {
        Calendar cal = Calendar.getInstance(BUCHAREST, Locale.US);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        // Branch order matters: rain wins over every time rule, and the night rule (21:00 to
        // 01:59) is checked before the weekend one, so a Saturday at 22:00 gets the night text.
        if (weatherLooksRainy(weatherSummary(ctx))) return "ploaie: target mai mare, pickup maxim mai mic, penalizare trafic";
        if (!weekend && hour >= 7 && hour <= 10) return "dimineață: caută flux rezidențial -> birouri/centru";
        if (!weekend && hour >= 16 && hour <= 20) return "seară office: target ridicat, evită destinații moarte";
        if (hour >= 21 || hour <= 1) return "seară/noapte: centru, restaurante, hoteluri, evenimente";
        if (weekend) return "weekend: mall, centru, restaurante, evenimente, aeroport";
        return "standard: acceptă doar dacă RON/h ajustat păstrează media";
    }

    public static int recommendedTarget(Context ctx) {
        Calendar cal = Calendar.getInstance(BUCHAREST, Locale.US);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        boolean rainy = weatherLooksRainy(weatherSummary(ctx));
        // Weekday example: at 17:00 without rain the base goes 85 then 92; at 22:00 with rain it
        // is 90 + 8 = 98.
        int base = !weekend && hour >= 7 && hour <= 10 ? 88 : 85;
        if (!weekend && hour >= 16 && hour <= 20) base = 92;
        if (hour >= 21 || hour <= 1) base = 90;
        // Weekends use a flat target regardless of the hour.
        if (weekend) base = 88;
        // Rain adds 8 to whatever base was chosen, so a rainy weekend yields 96.
        if (rainy) base += 8;
        return base;
    }

    public static String weatherSummary(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String s = p.getString("weather_summary", "neactualizat");
        long ts = p.getLong("weather_ts", 0L);
        if (ts <= 0L) return s;
        // Age is whole minutes, rounded down and clamped at 0 if the device clock moved backwards.
        long age = Math.max(0L, (System.currentTimeMillis() - ts) / 60000L);
        return s + " (acum " + age + " min)";
    }

    public static String status(Context ctx) {
        return buildChecklist(ctx) + "\n\n" + TrainingModeManager.summary(ctx);
    }

    public static void refreshWeatherAsync(Context ctx, Callback callback) {
        // The callback runs on this worker thread, so a caller that touches views must switch
        // threads itself.
        new Thread(() -> {
            String status;
            try {
                status = fetchOpenMeteoBucharest(ctx);
                prefs(ctx).edit().putString("weather_summary", status).putLong("weather_ts", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                // A failure also overwrites the summary and resets the timestamp, so a previous
                // good reading is replaced by the error text.
                status = "meteo indisponibil: " + e.getClass().getSimpleName();
                prefs(ctx).edit().putString("weather_summary", status).putLong("weather_ts", System.currentTimeMillis()).apply();
            }
            if (callback != null) callback.done(status);
        }).start();
    }

    private static String fetchOpenMeteoBucharest(Context ctx) throws Exception {
        // The forecast address is a setting, as AiAdvisorManager reads "ai_advisor_url".
        URL url = new URL(prefs(ctx).getString("weather_url", WEATHER_URL));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestMethod("GET");
        int code = c.getResponseCode();
        // A non-2xx body is read too; if it lacks a "current" object, getJSONObject throws and
        // refreshWeatherAsync stores the failure text.
        InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        JSONObject json = new JSONObject(sb.toString());
        JSONObject current = json.getJSONObject("current");
        double temp = current.optDouble("temperature_2m", 0.0);
        double rain = current.optDouble("rain", 0.0);
        double precip = current.optDouble("precipitation", 0.0);
        int weatherCode = current.optInt("weather_code", -1);
        String label = weatherLabel(weatherCode, rain, precip);
        // The amount shown is the larger of rain and precipitation, for example rain 0.2 and
        // precipitation 0.4 give "precipitații 0.4 mm".
        return String.format(Locale.US, "%s, %.1f°C, precipitații %.1f mm", label, temp, Math.max(rain, precip));
    }

    /**
     * Same branch order as rulesSummary, so the zone list and the rule line always describe the
     * same case.
     */
    private static String recommendedZones(int hour, boolean weekend, boolean rainy) {
        if (rainy) return "Centru, hoteluri, zone office, mall-uri, Nord premium";
        if (!weekend && hour >= 7 && hour <= 10) return "rezidențial -> Pipera, Floreasca, Victoriei, Centru, Timpuri Noi";
        if (!weekend && hour >= 16 && hour <= 20) return "Pipera, Floreasca, Victoriei, Aviației, Centru, hoteluri";
        if (hour >= 21 || hour <= 1) return "Centrul Vechi, restaurante, hoteluri, Herăstrău, Dorobanți";
        if (weekend) return "mall-uri, centru, parcuri, restaurante, evenimente, aeroport";
        return "Centru, Nord business, hoteluri, mall-uri, zone cu cerere constantă";
    }

    private static boolean weatherLooksRainy(String weather) {
        if (weather == null) return false;
        String s = weather.toLowerCase(Locale.US);
        // The summary names "ploaie" or "averse" only in its label; a nonzero amount counts too.
        return s.contains("ploaie") || s.contains("rain") || s.contains("averse") || s.contains("mm") && !s.contains("0.0 mm");
    }

    private static String weatherLabel(int code, double rain, double precip) {
        // Any measured amount overrides the code, so code 3 with 0.2 mm rain is labelled "ploaie"
        // rather than "nori".
        if (rain > 0 || precip > 0) return "ploaie";
        if (code == 0) return "senin";
        if (code == 1 || code == 2 || code == 3) return "nori";
        if (code >= 51 && code <= 67) return "ploaie";
        if (code >= 80 && code <= 82) return "averse";
        if (code >= 95) return "furtună";
        // Codes outside the listed ranges, such as fog codes, fall through to a numeric label that
        // weatherLooksRainy treats as dry.
        return "meteo cod " + code;
    }

    private static String nowText() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; its zone
        // is set to Bucharest so device time zone does not matter.
        SimpleDateFormat f = new SimpleDateFormat("EEE, yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(BUCHAREST);
        return "Ora București: " + f.format(new Date());
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
