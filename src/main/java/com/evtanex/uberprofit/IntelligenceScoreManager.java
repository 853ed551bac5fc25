/*
 * Scores a parsed ride offer into an adjusted hourly rate, a 0-100 zone score, a
 * chance-of-a-better-offer percentage and Romanian action and verdict labels. score picks the
 * dropoff zone, adds traffic, dead-time and weekend-return minutes to the trip time and divides
 * the price by that total. It then feeds the rate, zone score and probability through the action
 * and verdict rules. overlayText and localAdvisorLine turn the resulting Score into display text.
 * The time-of-day rules read the device clock, and the weather and traffic data come from other
 * managers on each call, so repeated calls for the same offer can give different results.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public final class IntelligenceScoreManager {
    private IntelligenceScoreManager() {}

    /**
     * A null offer yields Score.empty(), whose ok is false. Otherwise each step uses the earlier
     * ones: the zone feeds the weekend, dead-time and zone-score steps, and the zone score feeds
     * the probability. The action and verdict use the unrounded rate; only the stored rate is
     * rounded.
     */
    public static Score score(Context context, UberOfferParser.Result r, String source) {
        if (r == null) return Score.empty();
        AddressZoneClassifier.Result zone = chooseBestZone(context, r.dropoffAddress, source);
        int target = IntelligenceContextManager.recommendedTarget(context);
        int trafficPenalty = trafficPenaltyMinutes(context, r);
        WeekendRadiusModeManager.Result weekend = WeekendRadiusModeManager.calculate(context, r, zone, target);
        int deadTime = deadTimePenaltyMinutes(context, zone);
        // Return minutes count only when the weekend result exists, is ok and is active.
        int returnPenaltyMin = weekend != null && weekend.ok && weekend.active ? weekend.returnPenaltyMin : 0;
        // The floor of 1 keeps the next division from dividing by zero. For example, 20 offer
        // minutes plus 5 traffic, 4 dead-time and 0 return minutes give 29.
        int adjustedMinutes = Math.max(1, r.totalMinutes + trafficPenalty + deadTime + returnPenaltyMin);
        double adjustedRonH = r.price / Math.max(1, adjustedMinutes) * 60.0;
        int zoneScore = zoneScore(context, zone, trafficPenalty, deadTime, returnPenaltyMin);
        int pBetter = probabilityBetterOffer10(context, r, zone, zoneScore);
        String action = opportunityAction(adjustedRonH, target, pBetter, zone, weekend);
        String verdict = verdict(adjustedRonH, target, pBetter, action);
        String traffic = trafficLabel(context, trafficPenalty);
        String closing = targetClosingLine(context, r, adjustedMinutes);
        String reason = reason(zone, traffic, target, adjustedRonH, pBetter, action, weekend, closing);
        // With no usable weekend result, the mode falls back to "Normal" and the weekend line is
        // blank.
        String weekendMode = weekend != null && weekend.ok ? weekend.modeLabel : "Normal";
        String weekendLine = weekend != null && weekend.ok ? weekend.shortLine() : "";
        return new Score(true, round1(adjustedRonH), target, adjustedMinutes, zoneScore,
                riskLabel(deadTime + returnPenaltyMin), nextOrderChance(zoneScore, deadTime + returnPenaltyMin),
                verdict, reason, zone.label, pBetter, action, traffic, weekendMode, returnPenaltyMin, weekendLine, closing);
    }

    /**
     * Returns the resolver's zone when the classifier gave null. Otherwise it returns the
     * classifier's zone unless one of the two conditions in the comment below holds.
     */
    private static AddressZoneClassifier.Result chooseBestZone(Context context, String dropoff, String source) {
        AddressZoneClassifier.Result local = AddressZoneClassifier.classify(dropoff, source);
        // Prefer the local resolver when the classifier only produced a generic estimate,
        // or when the resolver has a real recognized match with a label.
        AddressZoneClassifier.Result localAsset = LocalAddressResolver.classify(context, dropoff);
        if (localAsset != null) {
            if (local == null) return localAsset;
            // The label is lowercased with Locale.US so the substring tests match. Both the
            // diacritic and the plain spelling are checked.
            String label = local.label == null ? "" : local.label.toLowerCase(Locale.US);
            boolean genericLocal = label.contains("bucurești estimat") || label.contains("bucuresti estimat") ||
                    label.contains("neclasificat") || label.contains("incert") || label.contains("zona ta");
            if (genericLocal || (!LocalAddressResolver.isGenericRecognized(localAsset) && localAsset.label != null && localAsset.label.length() > 0)) {
                return localAsset;
            }
        }
        return local;
    }

    /**
     * Returns an empty string when scoring fails. The zone is resolved again because Score keeps
     * only the zone label, while the map line needs the radius ring.
     */
    public static String overlayText(Context context, UberOfferParser.Result r, String source) {
        Score s = score(context, r, source);
        if (!s.ok) return "";
        AddressZoneClassifier.Result zone = chooseBestZone(context, r.dropoffAddress, source);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US,
                "AI local: %.0f/h · %s · P>90 %d%%\nDrop off: %s · risc %s · scor %d/100\nMap: %s · %s",
                s.adjustedRonH,
                s.verdict,
                s.pBetter10,
                s.zoneLabel,
                s.deadTimeRisk,
                s.zoneScore,
                ringLabel(zone.radiusRing),
                ringMap(zone.radiusRing)));
        if (s.weekendLine != null && s.weekendLine.length() > 0) sb.append("\n").append(s.weekendLine);
        if (s.targetClosingLine != null && s.targetClosingLine.length() > 0) sb.append("\n").append(s.targetClosingLine);
        return sb.toString();
    }

    /**
     * Uses its own cascade rather than Score.opportunityAction, so the two can differ. This
     * cascade has no weekend far-ring rule and no 80/h rule, and its FILL threshold is 50 rather
     * than 45. For example, 85/h against a target of 90 with pBetter 48 gives FILL OK here but LA
     * LIMITĂ there.
     */
    public static String localAdvisorLine(Context context, UberOfferParser.Result r, String source) {
        Score s = score(context, r, source);
        if (!s.ok) return "calculez...";
        String advice;
        String tail;
        if (s.adjustedRonH >= s.targetRonH) {
            advice = "ACCEPTĂ";
            tail = "peste target";
        } else if (s.adjustedRonH >= s.targetRonH - 10 && s.pBetter10 < 50) {
            advice = "FILL OK";
            tail = "aproape de target";
        } else if (s.pBetter10 >= 60) {
            advice = "AȘTEAPTĂ";
            tail = "șanse bune la ofertă mai bună";
        } else if (s.adjustedRonH < 70.0) {
            advice = "REFUZĂ";
            tail = "prea slab sub target";
        } else {
            advice = "LA LIMITĂ";
            tail = "decizie după context";
        }
        // Return minutes and the risk label are added after the advice, whichever branch chose it.
        if (s.returnPenaltyMin > 0) tail += " · retur +" + s.returnPenaltyMin + "m";
        if (s.deadTimeRisk != null && s.deadTimeRisk.length() > 0) tail += " · risc " + s.deadTimeRisk;
        return advice + " · " + tail;
    }

    /**
     * Google data counts only when the last reading is 0 to 180 s old and reports a positive
     * duration. Extra minutes above the offer's time count only when they exceed 3 and are capped
     * at 18. Delay is capped at 8 and rain adds 4. For example, a duration of 30 against 22 offer
     * minutes, a delay of 5 and rain give 8+5+4 = 17. The total is clamped to 0..25.
     */
    private static int trafficPenaltyMinutes(Context context, UberOfferParser.Result r) {
        long age = GoogleRoutesTrafficManager.lastAgeSeconds(context);
        int duration = GoogleRoutesTrafficManager.lastDurationMin(context);
        int delay = GoogleRoutesTrafficManager.lastDelayMin(context);
        int p = 0;
        // Trust Google Routes only recently. Do not imply route/accept safety.
        if (age >= 0 && age <= 180 && duration > 0) {
            int extra = duration - Math.max(1, r.totalMinutes);
            if (extra > 3) p += Math.min(18, extra);
            if (delay > 0) p += Math.min(8, delay);
        }
        String weather = IntelligenceContextManager.weatherSummary(context).toLowerCase(Locale.US);
        if (weather.contains("ploaie") || weather.contains("averse") || weather.contains("furtun")) p += 4;
        return Math.min(25, Math.max(0, p));
    }

    /**
     * Starts from the zone's base penalty. It subtracts 2 during weekday rush hours (7-10 and
     * 16-20), at night (21 to 01) or at any time on a weekend, and subtracts 1 more for rain. A
     * RISK zone between 01 and 05 on a weekend adds 3. For example, a base of 10 at 03:00 on a
     * Saturday in a RISK zone gives 10-2+3 = 11. The result is clamped to 2..22.
     */
    private static int deadTimePenaltyMinutes(Context context, AddressZoneClassifier.Result zone) {
        int p = zone.deadPenaltyMin;
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        // Because the final "|| weekend" term is there, every weekend hour takes the reduction.
        if ((!weekend && ((hour >= 7 && hour <= 10) || (hour >= 16 && hour <= 20))) || hour >= 21 || hour <= 1 || weekend) p -= 2;
        String weather = IntelligenceContextManager.weatherSummary(context).toLowerCase(Locale.US);
        if (weather.contains("ploaie") || weather.contains("averse")) p -= 1;
        if (zone.category == AddressZoneClassifier.RISK && hour >= 1 && hour <= 5 && weekend) p += 3;
        return Math.max(2, Math.min(22, p));
    }

    /**
     * Starts from 55 plus the zone bonus and adds the time bonuses, which can stack: for example,
     * a weekend at 22:00 gets both +7 and +5. The penalty deductions are capped. Dead time counts
     * only above 4 minutes, and return time counts at half, using integer division. For example, a
     * bonus of 5 on a weekday at 18:00 with 6 traffic and 8 dead minutes gives 55+5+10-6-4 = 60.
     */
    private static int zoneScore(Context context, AddressZoneClassifier.Result zone, int trafficPenalty, int deadPenalty, int returnPenalty) {
        int s = 55 + zone.scoreBonus;
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        if (!weekend && hour >= 7 && hour <= 10) s += 8;
        if (!weekend && hour >= 16 && hour <= 20) s += 10;
        if (hour >= 21 || hour <= 1) s += 7;
        if (weekend) s += 5;
        String weather = IntelligenceContextManager.weatherSummary(context).toLowerCase(Locale.US);
        if (weather.contains("ploaie") || weather.contains("averse")) s += 6;
        s -= Math.min(18, trafficPenalty);
        s -= Math.max(0, deadPenalty - 4);
        s -= Math.min(22, returnPenalty / 2);
        return clamp(s, 0, 100);
    }

    /**
     * Adds time and rain bonuses to the zone's base. Between 01 and 05 on a weekend, rings 0-1
     * gain 10 and rings 3 and above lose 12. The rate bands use the offer's raw ronPerHour, not
     * the adjusted rate. The result is clamped to 5..90.
     */
    private static int probabilityBetterOffer10(Context context, UberOfferParser.Result r, AddressZoneClassifier.Result zone, int zoneScore) {
        int p = zone.pBetterBase;
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        if (!weekend && hour >= 7 && hour <= 10) p += 8;
        if (!weekend && hour >= 16 && hour <= 20) p += 10;
        if (hour >= 21 || hour <= 1) p += 8;
        if (weekend) p += 5;
        if (weekend && hour >= 1 && hour <= 5 && zone.radiusRing <= 1) p += 10;
        if (weekend && hour >= 1 && hour <= 5 && zone.radiusRing >= 3) p -= 12;
        String weather = IntelligenceContextManager.weatherSummary(context).toLowerCase(Locale.US);
        if (weather.contains("ploaie") || weather.contains("averse")) p += 10;

        // Already good offers lower the chance of a better one; weak offers raise it.
        if (r.ronPerHour >= 120) p -= 24;
        else if (r.ronPerHour >= 95) p -= 18;
        else if (r.ronPerHour >= 85) p -= 8;
        else if (r.ronPerHour < 70) p += 8;

        // The zone score shifts the probability by a quarter of its distance from 55, truncated
        // toward zero. For example, 50 gives -5/4 = -1 and 60 gives +1.
        p += (zoneScore - 55) / 4;
        return clamp(p, 5, 90);
    }

    /**
     * The order of the checks decides ties. A below-target far-ring ride in active weekend mode is
     * refused before any FILL rule can accept it. FILL OK has two paths: within 10 of the target
     * with pBetter under 45, or at least 80/h with pBetter under 35.
     */
    private static String opportunityAction(double adjustedRonH, int target, int pBetter10, AddressZoneClassifier.Result zone, WeekendRadiusModeManager.Result weekend) {
        if (weekend != null && weekend.ok && weekend.active && zone.radiusRing >= 3 && adjustedRonH < target) return "REFUZĂ";
        if (adjustedRonH >= target) return "ACCEPTĂ";
        if (adjustedRonH >= target - 10 && pBetter10 < 45) return "FILL OK";
        if (adjustedRonH >= 80.0 && pBetter10 < 35) return "FILL OK";
        if (pBetter10 >= 60) return "AȘTEAPTĂ";
        if (adjustedRonH < 70.0) return "REFUZĂ";
        return "LA LIMITĂ";
    }

    /**
     * TOP needs at least target+22. Because the pBetter test comes before the near-target test, a
     * ride within 10 of the target with pBetter 60 or more is NU rather than LIMITĂ.
     */
    private static String verdict(double adjustedRonH, int target, int pBetter10, String action) {
        if (adjustedRonH >= target + 22) return "TOP";
        if (adjustedRonH >= target) return "MERITĂ";
        if ("FILL OK".equals(action)) return "FILL";
        if (pBetter10 >= 60) return "NU";
        if (adjustedRonH >= target - 10) return "LIMITĂ";
        return "NU";
    }

    /**
     * The ring is clamped to 0..4, so any negative ring shows the centre band and any ring of 4 or
     * more shows "24+".
     */
    private static String ringLabel(int ring) {
        switch (Math.max(0, Math.min(4, ring))) {
            case 0: return "0-6 km centru";
            case 1: return "6-12 km semicentral";
            case 2: return "12-18 km urban";
            case 3: return "18-24 km periferie";
            default: return "24+ km risc";
        }
    }

    /**
     * Marks the clamped ring. For example, ring 2 gives "[0-6] [6-12] [■12-18■] [18-24] [24+]".
     */
    private static String ringMap(int ring) {
        String[] labels = new String[]{"0-6", "6-12", "12-18", "18-24", "24+"};
        int safe = Math.max(0, Math.min(4, ring));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) sb.append(" ");
            if (i == safe) sb.append("[■").append(labels[i]).append("■]");
            else sb.append("[").append(labels[i]).append("]");
        }
        return sb.toString();
    }

    /**
     * Any positive penalty is labelled by the age of the last Google reading. Ages from 181 to 300
     * s read as "recent", and a negative age or one above 300 s reads as unavailable.
     */
    private static String trafficLabel(Context context, int trafficPenalty) {
        if (trafficPenalty <= 0) return "trafic ok";
        long age = GoogleRoutesTrafficManager.lastAgeSeconds(context);
        if (age >= 0 && age <= 180) return "Google live +" + trafficPenalty + "m";
        if (age >= 0 && age <= 300) return "Google recent +" + trafficPenalty + "m";
        return "trafic live indisponibil";
    }

    /**
     * Uses the money target stored in preferences, defaulting to 800. The line is blank when the
     * target is not positive or no shift has started, and reads "atins" once earnings reach the
     * target. Only when 45 RON or less remains does it say either that this ride closes the target
     * or how long is left at 90/h. For example, 30 remaining gives ceil(30/90*60) = 20 minutes.
     * Any error yields a blank line.
     */
    private static String targetClosingLine(Context context, UberOfferParser.Result r, int adjustedMinutes) {
        try {
            ShiftStore.Snapshot s = ShiftStore.snapshot(context);
            SharedPreferences p = context.getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE);
            double target = p.getFloat("target_money_ron", 800.0f);
            if (target <= 0 || s.startMs <= 0) return "";
            double remaining = target - s.earnings;
            if (remaining <= 0) return "Target bani: atins";
            if (remaining <= 45.0) {
                double after = remaining - r.price;
                if (after <= 0) return String.format(Locale.US, "Închide target %.0f: cursa te duce peste", target);
                int minutes = (int) Math.ceil(remaining / 90.0 * 60.0);
                return String.format(Locale.US, "Mai lipsesc %.0f RON · ~%dm la 90/h", remaining, minutes);
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Joins the zone, traffic, probability, target comparison and action with " · ", then appends
     * the weekend return and the closing line when present.
     */
    private static String reason(AddressZoneClassifier.Result zone, String traffic, int target, double adjustedRonH, int pBetter10, String action, WeekendRadiusModeManager.Result weekend, String closing) {
        String w = weekend != null && weekend.ok && weekend.active ? (" · retur +" + weekend.returnPenaltyMin + "m") : "";
        String c = closing != null && closing.length() > 0 ? (" · " + closing) : "";
        return zone.label + " · " + traffic + " · P>90=" + pBetter10 + "% · țintă " + target + (adjustedRonH < target ? " · sub target" : " · peste target") + " · " + action + w + c;
    }

    /**
     * The penalty passed in is dead time plus return minutes. For example, a zone score of 80 with
     * 9 penalty minutes gives MEDIE, because MARE needs a penalty of 7 or less.
     */
    private static String nextOrderChance(int zoneScore, int penalty) {
        if (zoneScore >= 75 && penalty <= 7) return "MARE";
        if (zoneScore >= 55 && penalty <= 14) return "MEDIE";
        return "MICĂ";
    }

    /**
     * Up to 5 minutes is MIC, 6 to 12 is MEDIU, and above 12 is MARE.
     */
    private static String riskLabel(int penalty) {
        if (penalty <= 5) return "MIC";
        if (penalty <= 12) return "MEDIU";
        return "MARE";
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Rounds half up to one decimal, so 82.76 becomes 82.8.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    /**
     * An immutable result. The constructor replaces null strings with fixed defaults, so the
     * formatting code can use every field without null checks.
     */
    public static final class Score {
        public final boolean ok;
        public final double adjustedRonH;
        public final int targetRonH;
        public final int adjustedMinutes;
        public final int zoneScore;
        public final String deadTimeRisk;
        public final String nextOrderChance;
        public final String verdict;
        public final String reason;
        public final String zoneLabel;
        public final int pBetter10;
        public final String opportunityAction;
        public final String trafficSourceLabel;
        public final String modeLabel;
        public final int returnPenaltyMin;
        public final String weekendLine;
        public final String targetClosingLine;
        private Score(boolean ok, double adjustedRonH, int targetRonH, int adjustedMinutes, int zoneScore,
                      String deadTimeRisk, String nextOrderChance, String verdict, String reason, String zoneLabel,
                      int pBetter10, String opportunityAction, String trafficSourceLabel, String modeLabel,
                      int returnPenaltyMin, String weekendLine, String targetClosingLine) {
            this.ok = ok;
            this.adjustedRonH = adjustedRonH;
            this.targetRonH = targetRonH;
            this.adjustedMinutes = adjustedMinutes;
            this.zoneScore = zoneScore;
            this.deadTimeRisk = deadTimeRisk == null ? "-" : deadTimeRisk;
            this.nextOrderChance = nextOrderChance == null ? "-" : nextOrderChance;
            this.verdict = verdict == null ? "-" : verdict;
            this.reason = reason == null ? "" : reason;
            this.zoneLabel = zoneLabel == null ? "Zonă" : zoneLabel;
            this.pBetter10 = pBetter10;
            this.opportunityAction = opportunityAction == null ? "-" : opportunityAction;
            this.trafficSourceLabel = trafficSourceLabel == null ? "" : trafficSourceLabel;
            this.modeLabel = modeLabel == null ? "Normal" : modeLabel;
            this.returnPenaltyMin = returnPenaltyMin;
            this.weekendLine = weekendLine == null ? "" : weekendLine;
            this.targetClosingLine = targetClosingLine == null ? "" : targetClosingLine;
        }
        /**
         * ok is false here, so overlayText returns "" and localAdvisorLine returns "calculez..."
         * for it.
         */
        public static Score empty() { return new Score(false, 0, 0, 0, 0, "-", "-", "-", "", "", 0, "-", "", "Normal", 0, "", ""); }
    }
}
