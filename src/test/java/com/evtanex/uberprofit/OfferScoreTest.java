/*
 * Checks offer scoring and zone logic: verdicts and advice lines for a strong and a weak offer,
 * the weekend and event profiles that add a return penalty for far drop-offs, the line about
 * closing the money target, distance rings from cached geocoded points, and rain raising the
 * recommended target. Time-dependent rules are pinned by moving the default time zone so that
 * "now" falls on a chosen weekday and hour. Every test starts at Wednesday 12:30, and the zone is
 * restored after each one. Offers are either parsed from screen text or built directly with a
 * chosen price, minutes and drop-off.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferScoreTest {
    /**
     * STRONG is 45 RON for 5+12 = 17 minutes, about 159 RON/hour; WEAK is 20 RON for 8+22 = 30
     * minutes, 40 RON/hour, ending in Ilfov.
     */
    private static final String STRONG = "UberX\n45,00 RON\n5 min (2 km) away\nStr. Lipscani 5\n12 min (5 km) trip\nStrada Doamnei 12\nAccept";
    private static final String WEAK = "UberX\n20,00 RON\n8 min (3 km) away\nStr. Lipscani 5\n22 min (20 km) trip\nVoluntari, Ilfov\nAccept";
    private final Context context = Offers.context();

    @Before
    public void placeOnAWeekdayNoon() {
        // Hour 12 with the helper's fixed :30 minute gives Wednesday 12:30.
        Offers.placeNow(Calendar.WEDNESDAY, 12);
    }

    @After
    public void restoreZone() {
        // The default time zone is JVM-wide, so it must be put back or later tests would run at
        // the shifted time.
        Offers.restoreZone();
    }

    private IntelligenceScoreManager.Score score(UberOfferParser.Result offer) {
        return IntelligenceScoreManager.score(context, offer, "");
    }

    private String zoneOf(String dropoff) {
        // A fixed offer of 40 RON for 5+20 minutes, so that only the drop-off changes the zone.
        return score(Offers.offer(40, 5, 20, dropoff)).zoneLabel;
    }

    @Test
    public void strongOfferIsAcceptedAndWeakRefused() {
        UberOfferParser.Result strong = UberOfferParser.parse(STRONG);
        IntelligenceScoreManager.Score top = score(strong);
        assertEquals("ACCEPTĂ", top.opportunityAction);
        assertEquals("TOP", top.verdict);
        assertEquals("Centru - Universitate / Centrul Vechi", top.zoneLabel);
        assertEquals("ACCEPTĂ · peste target · risc MIC", IntelligenceScoreManager.localAdvisorLine(context, strong, ""));
        // The overlay's map line marks the 0-6 km ring for a central drop-off.
        assertTrue(IntelligenceScoreManager.overlayText(context, strong, "")
                .contains("Map: 0-6 km centru · [■0-6■] [6-12] [12-18] [18-24] [24+]"));

        UberOfferParser.Result weak = UberOfferParser.parse(WEAK);
        IntelligenceScoreManager.Score refused = score(weak);
        assertEquals("REFUZĂ", refused.opportunityAction);
        assertEquals("NU", refused.verdict);
        assertEquals("REFUZĂ · prea slab sub target · risc MARE", IntelligenceScoreManager.localAdvisorLine(context, weak, ""));
        // A null offer still returns a score, with ok false.
        assertFalse(score(null).ok);
    }

    @Test
    public void weekendNightRefusesBelowTargetInFarRings() {
        Offers.placeNow(Calendar.SATURDAY, 3);
        // 80 RON for 5+10 minutes is 320 RON/hour on its own figures, yet at Saturday 03:30 the
        // Voluntari drop-off carries a 32-minute return penalty and the offer is refused.
        IntelligenceScoreManager.Score s = score(Offers.offer(80, 5, 10, "Voluntari"));
        assertEquals("Weekend Club", s.modeLabel);
        assertEquals(32, s.returnPenaltyMin);
        assertEquals("REFUZĂ", s.opportunityAction);
    }

    @Test
    public void eventModeOverridesEveryWindowWithTheHarshProfile() {
        UberOfferParser.Result offer = Offers.offer(80, 5, 10, "Voluntari");
        AddressZoneClassifier.Result ilfov = AddressZoneClassifier.classify("Voluntari", "");
        WeekendRadiusModeManager.Result normal = WeekendRadiusModeManager.calculate(context, offer, ilfov, 85);
        // At Wednesday noon with event mode off, the profile is inactive: action "standard" and an
        // empty short line.
        assertFalse(normal.active);
        assertEquals("standard", normal.action);
        assertEquals("", normal.shortLine());

        // Event mode is a flag in the diagnostic preferences.
        Offers.diag().edit().putBoolean("event_mode_enabled", true).apply();
        Offers.placeNow(Calendar.SATURDAY, 3);
        WeekendRadiusModeManager.Result event = WeekendRadiusModeManager.calculate(context, offer, ilfov, 85);
        assertTrue(event.active);
        assertEquals("Event Centrul Vechi", event.modeLabel);
        assertEquals(39, event.returnPenaltyMin);
        // Effective minutes are the 5+10 = 15 trip minutes plus the 39 penalty minutes, which
        // gives 54.
        assertEquals(54, event.effectiveMinutes);
    }

    @Test
    public void moneyTargetLineShowsWithin45Ron() {
        UberOfferParser.Result offer = UberOfferParser.parse(STRONG);
        // With no shift started there is no target line.
        assertEquals("", score(offer).targetClosingLine);
        ShiftStore.startShift(context, 600);
        // Earnings of 700 leave 100 RON to the target, outside the 45 RON window, so the line
        // stays empty.
        ShiftStore.correctShiftTotals(context, 700, 5);
        assertEquals("", score(offer).targetClosingLine);
        ShiftStore.correctShiftTotals(context, 770, 5);
        // At 770, 30 RON is missing, and the 45 RON offer covers it.
        assertEquals("Închide target 800: cursa te duce peste", score(offer).targetClosingLine);
        // A 20 RON offer does not close the gap; the 30 RON still missing at 90 RON/hour is
        // 30/90*60 = 20 minutes.
        assertEquals("Mai lipsesc 30 RON · ~20m la 90/h", score(Offers.offer(20, 5, 10, "Strada Doamnei 12")).targetClosingLine);
    }

    @Test
    public void resolverRingDecidesWhereCoordinatesExist() {
        // With no cached point, the zone comes from the street name alone.
        assertEquals("Est - Pantelimon", zoneOf("Șos. Pantelimon 200"));
        // About 8 km out: the urban band, where the keyword zone is kept.
        Offers.cachePoint("Șos. Pantelimon 200", OperatingZoneManager.DEFAULT_LAT + 0.072, OperatingZoneManager.DEFAULT_LNG);
        assertEquals("Est - Pantelimon", zoneOf("Șos. Pantelimon 200"));
        Offers.cachePoint("Str. Necunoscuta 1", OperatingZoneManager.DEFAULT_LAT + 0.072, OperatingZoneManager.DEFAULT_LNG);
        // An unknown street at the same 8 km point falls back to a semicentral label with its
        // distance.
        assertEquals("Semicentral · 8.0 km", zoneOf("Str. Necunoscuta 1"));
        // About 30 km out: distance decides, even over a street zone.
        Offers.cachePoint("Str. Berceni 10", OperatingZoneManager.DEFAULT_LAT + 0.27, OperatingZoneManager.DEFAULT_LNG);
        // At 30 km the ring wins over the Berceni street keyword.
        assertEquals("Exterior - Ilfov / risc · 30.0 km", zoneOf("Str. Berceni 10"));
        assertTrue(IntelligenceScoreManager.overlayText(context, Offers.offer(40, 5, 20, "Str. Berceni 10"), "")
                .contains("24+ km risc · [0-6] [6-12] [12-18] [18-24] [■24+■]"));
    }

    @Test
    public void rainOverridesTheTimeRulesAndRaisesTheTarget() {
        // The baseline target is read before any weather is stored.
        int dry = IntelligenceContextManager.recommendedTarget(context);
        SharedPreferences intelligence = context.getSharedPreferences("uber_profit_intelligence", Context.MODE_PRIVATE);
        intelligence.edit().putString("weather_summary", "ploaie, 12.5°C, precipitații 0.4 mm").apply();
        // A rain summary in the intelligence preferences raises the target by exactly 8.
        assertEquals(dry + 8, IntelligenceContextManager.recommendedTarget(context));
        assertEquals("ploaie: target mai mare, pickup maxim mai mic, penalizare trafic", IntelligenceContextManager.rulesSummary(context));
        TrainingModeManager.setEnabled(context, true);
        String checklist = IntelligenceContextManager.buildChecklist(context);
        // The checklist lists training mode and the stored weather summary.
        assertTrue(checklist.contains("Training Mode: ON\nMeteo: ploaie, 12.5°C, precipitații 0.4 mm\n"));
    }
}
