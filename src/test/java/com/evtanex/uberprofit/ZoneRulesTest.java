/*
 * Checks the address rules that label a ride's end points: AddressZoneClassifier labels and
 * fallbacks, BucharestNeighborhoods matching, the weekday-afternoon north warning from
 * NorthAvoidRules, and the home-ride check in HomeProximityManager. Tests that place the clock
 * rely on the @After hook to undo it. Labels are compared as exact strings, so any change to the
 * wording or order of the rules shows up here.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneRulesTest {
    @After
    public void restoreZone() {
        Offers.restoreZone();
    }

    /**
     * Only the label is compared here; the category and ring are checked separately for blank
     * input.
     */
    private static String zone(String address, String note) {
        return AddressZoneClassifier.classify(address, note).label;
    }

    @Test
    public void ruleOrderDecidesTheZone() {
        // When one address holds two markers, the expected label shows which wins, for example
        // Floreasca over Pipera, or an Otopeni marker turning the airport into an exterior risk.
        assertEquals("Nord - Floreasca", zone("Calea Floreasca 100, Pipera", ""));
        assertEquals("Nord - Premium", zone("Lakeview Office", ""));
        assertEquals("Exterior - Pantelimon / Ilfov Est", zone("Str. Strandului 5, Pantelimon", ""));
        assertEquals("Est - Pantelimon", zone("Șos. Pantelimon 200", ""));
        assertEquals("Exterior - Ilfov / risc", zone("Aeroport Henri Coandă, Otopeni", ""));
        assertEquals("Nord - Aeroport Otopeni", zone("Aeroport Henri Coandă", ""));
        // Berceni is in the neighbourhood table and in the generic urban list; the table wins.
        assertEquals("Sud - Berceni", zone("Str. Berceni 10", ""));
        // Teiul Doamnei is in Tei, not on the Old Town's Strada Doamnei.
        assertEquals("Est - Tei", zone("Strada Teiul Doamnei 5", ""));
    }

    @Test
    public void notesAndBlankInputFallBack() {
        // An address that matches no rule falls back on the note: "out zone" gives the exterior
        // risk label and "în zona" gives the home-zone label.
        assertEquals("Exterior - out zone / risc", zone("Str. Necunoscuta 1", "out zone"));
        assertEquals("Zona ta", zone("Str. Necunoscuta 1", "în zona"));
        // A null address with a blank note does not throw, and yields the estimated Bucharest
        // label, the UNKNOWN category and ring 1.
        AddressZoneClassifier.Result blank = AddressZoneClassifier.classify(null, "  ");
        assertEquals("București estimat", blank.label);
        assertEquals(AddressZoneClassifier.UNKNOWN, blank.category);
        assertEquals(1, blank.radiusRing);
    }

    @Test
    public void diacriticsAreFolded() {
        // Upper case and the letters Ș and ă are folded, so they match the plain keys.
        assertEquals("Sud - Giurgiului", zone("ȘOSEAUA GIURGIULUI 82", ""));
        assertEquals("Nord - Floreasca", zone("Bd. Barbu Văcărescu 201", ""));
    }

    @Test
    public void neighbourhoodLabelTakesItsRegion() {
        // The display label puts the region before the neighbourhood name, including the Urban and
        // Margine regions, and empty text matches nothing.
        assertEquals("Est - Colentina", BucharestNeighborhoods.match("Șos. Colentina 2").displayLabel());
        assertEquals("Urban - Tudor Vladimirescu", BucharestNeighborhoods.match("Tudor Vladimirescu").displayLabel());
        assertEquals("Margine - Chitila", BucharestNeighborhoods.match("Chitila").displayLabel());
        assertFalse(BucharestNeighborhoods.match("").found);
        // A key matches at the start of a word: "Matei" is not Tei.
        assertFalse(BucharestNeighborhoods.match("Strada Matei Basarab 10").found);
    }

    @Test
    public void northWarningOnlyOnWeekdayAfternoons() {
        Offers.placeNow(Calendar.WEDNESDAY, 15);
        // Wednesday 15:00 falls inside the weekday window and Pipera counts as north, so only that
        // dropoff is flagged while Berceni is not.
        NorthAvoidRules.Decision north = NorthAvoidRules.evaluate("Str. Lipscani 5", "Pipera");
        assertTrue(north.avoid);
        assertEquals("L-V 14:00-20:00 · risc blocaj Nord", north.label);
        assertFalse(NorthAvoidRules.evaluate("Str. Lipscani 5", "Str. Berceni 10").avoid);
        // At 20:00 the warning is already off, so the end hour is exclusive; on Saturday the label
        // is empty as well.
        Offers.placeNow(Calendar.WEDNESDAY, 20);
        assertFalse(NorthAvoidRules.evaluate("Str. Lipscani 5", "Pipera").avoid);
        Offers.placeNow(Calendar.SATURDAY, 15);
        assertEquals("", NorthAvoidRules.evaluate("Str. Lipscani 5", "Pipera").label);
    }

    @Test
    public void homeRideByKeywordsThenByCoordinates() {
        String address = "Str. Theodor Pallady 40";
        // With no cached point for the address, the keyword match alone decides, and kmFromHome
        // stays at -1.
        HomeProximityManager.Result byKeyword = HomeProximityManager.evaluate(Offers.context(), address);
        assertTrue(byKeyword.nearHome);
        assertEquals("🏠 CURSĂ SPRE CASĂ", byKeyword.label);
        assertEquals(-1.0, byKeyword.kmFromHome, 0.0);

        // About 8.3 km from the default home: outside the default 4 km, inside the radius clamped to 10.
        Offers.cachePoint(address, OperatingZoneManager.DEFAULT_LAT, OperatingZoneManager.DEFAULT_LNG);
        assertFalse(HomeProximityManager.evaluate(Offers.context(), address).nearHome);
        Offers.diag().edit().putFloat("home_radius_km", 25f).apply();
        // Once the radius covers the 8.3 km, the cached point decides, and the label ends with the
        // distance to one decimal, formatted with Locale.US so the decimal mark is a dot.
        HomeProximityManager.Result byPoint = HomeProximityManager.evaluate(Offers.context(), address);
        assertTrue(byPoint.nearHome);
        assertEquals(String.format(java.util.Locale.US, "🏠 CURSĂ SPRE CASĂ · %.1f km", byPoint.kmFromHome), byPoint.label);
    }
}
