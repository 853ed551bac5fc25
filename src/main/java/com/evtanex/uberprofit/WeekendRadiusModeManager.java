/*
 * Turns an already parsed Uber offer into a verdict that depends on the time of day and how far
 * the drop-off lies from the centre. calculate reads the device clock and two shared preferences
 * to pick the mode. It clamps the destination's distance ring and adds a return penalty from
 * returnPenaltyFor to the trip minutes. From those effective minutes it derives an hourly rate and
 * the minimum fare that meets the target. It returns everything in an immutable Result, whose
 * shortLine gives a one-line summary.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

/**
 * Mod contextual de interpretare pentru Uber:
 * - Normal: comportament clasic
 * - Weekend Club: noaptea (01-05) de sâmbătă și duminică
 * - Weekend Hybrid: noaptea (01-05) de luni sau în lunile de vară
 * - Event Mode: activat din preferințe, cu ancoră configurabilă
 *
 * Folosește cursa deja parsată și inelul de distanță al destinației.
 */
public final class WeekendRadiusModeManager {
    private WeekendRadiusModeManager() {}

    /**
     * Immutable outcome of calculate; ok is false only for the empty placeholder, and active is
     * true for Club, Hybrid and Event modes.
     */
    public static final class Result {
        public final boolean ok;
        public final String modeLabel;
        public final boolean active;
        public final int ring;
        public final String ringLabel;
        public final int returnPenaltyMin;
        public final int effectiveMinutes;
        public final double adjustedRonH;
        public final double minPriceForTarget;
        public final String action;

        /**
         * Null labels and actions are replaced with defaults, so callers can print any text field
         * without a null check.
         */
        private Result(boolean ok, String modeLabel, boolean active, int ring, String ringLabel,
                int returnPenaltyMin, int effectiveMinutes, double adjustedRonH,
                double minPriceForTarget, String action) {
            this.ok = ok;
            this.modeLabel = modeLabel == null ? "Normal" : modeLabel;
            this.active = active;
            this.ring = ring;
            this.ringLabel = ringLabel == null ? "" : ringLabel;
            this.returnPenaltyMin = returnPenaltyMin;
            this.effectiveMinutes = effectiveMinutes;
            this.adjustedRonH = adjustedRonH;
            this.minPriceForTarget = minPriceForTarget;
            this.action = action == null ? "" : action;
        }

        /**
         * Returned when there is no offer; ring 1 is just a neutral value, and ok is false, so
         * shortLine yields an empty string.
         */
        public static Result empty() {
            return new Result(false, "Normal", false, 1, "", 0, 0, 0, 0, "");
        }

        /**
         * Normal mode is inactive and produces no line. Locale.US keeps the format independent of
         * the device locale, and %.0f drops the decimals of the rate and the minimum price.
         */
        public String shortLine() {
            if (!ok || !active) return "";
            return String.format(Locale.US,
                    "%s ON · %.0f/h real · retur +%dm · min %.0f RON",
                    modeLabel, adjustedRonH, returnPenaltyMin, minPriceForTarget);
        }

        // Hartă text a inelelor, cu inelul curent marcat.
        private String miniMap() {
            String[] labels = {"0-6", "6-12", "12-18", "18-24", "24+"};
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                if (i > 0) builder.append(" ");
                builder.append(i == ring ? "[\u25a0" : "[");
                builder.append(labels[i]).append(i == ring ? "\u25a0]" : "]");
            }
            return builder.toString();
        }
    }

    /**
     * The mode comes from the wall clock and preferences, so the same offer can score differently
     * at different times. targetRonH is the desired earning rate in RON per hour.
     */
    public static Result calculate(Context ctx, UberOfferParser.Result offer, AddressZoneClassifier.Result address, int targetRonH) {
        if (offer == null) return Result.empty();
        // Without a precomputed zone, the drop-off address is classified here with an empty second
        // argument.
        AddressZoneClassifier.Result zone = address == null
                ? AddressZoneClassifier.classify(offer.dropoffAddress, "") : address;
        Calendar cal = Calendar.getInstance();
        // The window 1..5 covers 01:00 through 05:59 in the device's default time zone.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int month = cal.get(Calendar.MONTH) + 1; // 1..12
        boolean isSummer   = (month == 6 || month == 7 || month == 8);
        boolean inWeekendNight = hour >= 1 && hour <= 5 && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY);
        boolean mondayOvertime = hour >= 1 && hour <= 5 && dow == Calendar.MONDAY;
        boolean summerOvernight = hour >= 1 && hour <= 5 && isSummer;

        // The event flag and anchor are read on every call, so toggling them takes effect on the
        // next offer without a restart.
        SharedPreferences sp = ctx.getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE);
        boolean eventOnOverride    = sp.getBoolean("event_mode_enabled", false);
        String  eventAnchorLabel   = sp.getString("event_anchor_label", "Centrul Vechi");

        String label;
        boolean club = false;
        boolean hybrid = false;
        // Event mode overrides both time-based modes. It also sets hybrid, which makes the session
        // active and routes action through the rate checks. A blank anchor gives the label "Event
        // Mode", while a missing key gives "Event Centrul Vechi".
        if (eventOnOverride) {
            label = "Event " + (eventAnchorLabel == null || eventAnchorLabel.trim().isEmpty()
                    ? "Mode" : eventAnchorLabel.trim());
            hybrid = true;
        } else if (inWeekendNight) {
            label = "Weekend Club";
            club = true;
        } else if (mondayOvertime || summerOvernight) {
            label = "Weekend Hybrid";
            hybrid = true;
        } else {
            label = "Normal";
        }

        // Clamping keeps the index valid for ringLabel and the penalty tables, even if the
        // classifier reports a ring outside 0..4.
        int ring = Math.max(0, Math.min(4, zone.radiusRing));

        // Penalizare de retur în minute, crește cu inelul de distanță al destinației.
        int penalty = returnPenaltyFor(ring, club, hybrid, eventOnOverride, zone.category);
        // The floor of one minute prevents division by zero in the rate below.
        int effectiveMin = Math.max(1, offer.totalMinutes + penalty);
        // Any target below 60 RON/h is raised to 60.
        int target = Math.max(60, targetRonH);
        // With a price of 80 RON and 40 effective minutes, the rate is 120/h. At a target of 100,
        // the minimum price is 40/60*100 = 66.67.
        double adjusted = offer.price / effectiveMin * 60.0;
        double minPrice = (effectiveMin / 60.0) * target;

        String action;
        // Checks run from best to worst, and the first match wins. Below target, ring 0-1 within
        // 12 RON/h of the target counts as near centre, ring 2 gets la limită, and rings 3-4 get
        // the periphery warning.
        if (!club && !hybrid) {
            action = "standard";
        } else if (adjusted >= target + 15) {
            action = "foarte bună";
        } else if (adjusted >= target) {
            action = "merită";
        } else if (ring <= 1
                && adjusted >= target - 12) {
            action = "ok aproape centru";
        } else if (ring >= 3) {
            action = "preț mic pentru periferie";
        } else {
            action = "la limită";
        }

        boolean sessionActive = (club || hybrid);
        return new Result(true, label, sessionActive, ring, ringLabel(ring),
                penalty, effectiveMin, round1(adjusted), round2(minPrice), action);
    }
    /**
     * The event profile is chosen before hybrid, because event mode also sets hybrid.
     */
    private static int returnPenaltyFor(int ring, boolean club, boolean hybrid, boolean eventOn, int category) {
        if (!club && !hybrid && !eventOn) return 0;
        // Penalizare în minute pentru retur, pe inel.
        int[] clubProfile   = {0, 8, 18, 28, 35}; // Weekend Club
        int[] hybridProfile = {0, 6, 14, 22, 30}; // Hybrid: retur mai îngăduitor
        int[] eventProfile  = {0, 10, 22, 35, 42}; // Event: cel mai dur
        int[] profile = eventOn ? eventProfile : (hybrid ? hybridProfile : clubProfile);
        // Club ring 2 gives 18 minutes, which becomes 13 for a GOOD zone and 22 for a RISK zone.
        int penalty = profile[Math.max(0, Math.min(4, ring))];
        // Categoria 2 scade penalizarea cu 5 minute, categoria -1 o crește cu 4.
        if (category == AddressZoneClassifier.GOOD) {
            penalty = Math.max(0, penalty - 5);
        } else if (category == AddressZoneClassifier.RISK) {
            penalty += 4;
        }
        return Math.max(0, penalty);
    }

    /**
     * Ring 4, and any other value, falls to the 24km+ label.
     */
    private static String ringLabel(int ring) {
        switch (ring) {
            case 0: return "0-6km centru";
            case 1: return "6-12km semicentral";
            case 2: return "12-18km urban";
            case 3: return "18-24km periferie";
            default: return "24km+ risc";
        }
    }

    /**
     * Math.round rounds half up, so 66.666 becomes 66.67 with round2.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
}
