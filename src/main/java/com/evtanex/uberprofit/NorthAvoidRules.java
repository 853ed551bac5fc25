/*
 * Marks a ride to avoid when, on a weekday from 14:00 to 20:00 device time, the pickup or dropoff
 * text names any listed northern area. evaluate checks the time window first, then normalizes the
 * joined text and scans it for the area names; outside the window or without a match it returns a
 * non-avoid decision with an empty label.
 */
package com.evtanex.uberprofit;

import java.util.Calendar;
import java.util.Locale;

public final class NorthAvoidRules {
    public static final class Decision {
        public final boolean avoid;
        public final String label;
        Decision(boolean avoid, String label) {
            // The label is never null, so callers can show it without checking.
            this.avoid = avoid; this.label = label == null ? "" : label;
        }
    }
    private NorthAvoidRules() {}

    public static Decision evaluate(String pickup, String dropoff) {
        if (!isActiveNow()) return new Decision(false, "");
        // Pickup and dropoff are joined with a space, so either endpoint can trigger the label; a
        // null endpoint counts as empty.
        String text = normalize((pickup == null ? "" : pickup) + " " + (dropoff == null ? "" : dropoff));
        // Text made only of punctuation or spaces also normalizes to empty here.
        if (text.length() == 0) return new Decision(false, "");

        // Nord areas and crossings that trigger the avoid label.
        if (containsAny(text,
                "otopeni", "aeroport", "henri coanda", "baneasa", "bucurestii noi", "pipera", "voluntari",
                "aviatiei", "aviatie", "herastrau", "nordului", "barbu vacarescu", "dimitrie pompeiu",
                "fabrica de glucoza", "petricani", "lacul tei", "tei", "colentina", "fundeni", "dobroesti",
                "andronache", "piata presei", "arcul de triumf", "expozitiei", "chitila")) {
            return new Decision(true, "L-V 14:00-20:00 · risc blocaj Nord");
        }
        return new Decision(false, "");
    }

    private static boolean isActiveNow() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) return false;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The end hour is exclusive: 19:59 is active, 20:00 is not.
        return hour >= 14 && hour < 20;
    }

    /**
     * A needle matches where a word of the normalized text begins, so "tei" finds Tei but not
     * Matei.
     */
    private static boolean containsAny(String haystack, String... needles) {
        for (String needle : needles) {
            // The match is anchored only at the start of a word, so "tei" also matches "teiul".
            if ((" " + haystack).contains(" " + normalize(needle))) return true;
        }
        return false;
    }

    private static String normalize(String text) {
        if (text == null) return "";
        // Locale.US keeps lowercasing independent of the device language; diacritics are folded
        // after lowercasing so that uppercase Ș and Ț are caught too, and any other non-ASCII
        // letter becomes a space.
        return text.toLowerCase(Locale.US)
                .replace('ș', 's').replace('ş', 's').replace('ț', 't').replace('ţ', 't')
                .replace('ă', 'a').replace('â', 'a').replace('î', 'i')
                .replaceAll("[^a-z0-9]+", " ").replaceAll("\\s+", " ").trim();
    }
}
