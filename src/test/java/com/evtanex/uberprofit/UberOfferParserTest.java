/*
 * Feeds OCR-like screen text to UberOfferParser and checks the figures it extracts, the rate and
 * verdict it derives from them, and the screens where it returns null. The helper builds a minimal
 * offer screen of product, price, away row, pickup, trip row, dropoff and Accept, so each test
 * varies only the price and the times. No Android runtime is involved, so the class runs as plain
 * JUnit.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UberOfferParserTest {
    private static UberOfferParser.Result parse(String price, String away, String trip) {
        return UberOfferParser.parse("UberX\n" + price + "\n" + away + " away\nStr. Lipscani 5\n" + trip + " trip\nCalea Moșilor 20\nAccept");
    }

    @Test
    public void fullOfferGivesItsFiguresVerdictAndAddresses() {
        // The sample gives 45 RON over 5 + 12 = 17 minutes, which is about 2.65 RON/min and 158.8
        // RON/h, well above the 80 RON/h green line.
        UberOfferParser.Result r = UberOfferParser.parse(Offers.UBER);
        assertEquals(45.0, r.price, 0.001);
        assertEquals(5, r.awayMinutes);
        assertEquals(12, r.tripMinutes);
        assertEquals(17, r.totalMinutes);
        assertEquals(45.0 / 17, r.ronPerMinute, 0.001);
        assertEquals(45.0 / 17 * 60, r.ronPerHour, 0.001);
        assertEquals(UberOfferParser.Verdict.GREEN, r.verdict);
        assertEquals("Soseaua Giurgiului 82, Bucuresti", r.dropoffAddress);
        assertEquals("Str. Smardan 30, Bucuresti", r.pickupAddress);
        assertEquals(7.4, r.totalKm, 0.001);
        assertEquals("UBER", r.platform);
        assertFalse(r.ocrSuspect);
        assertTrue(UberOfferParser.debugStatus(Offers.UBER).shortText().contains("offer=DA"));
    }

    @Test
    public void priceStandsBeforeOrAfterTheCurrency() {
        // The currency may come before or after the amount, and the decimal mark may be a comma or
        // a dot.
        assertEquals(45.0, parse("RON 45,00", "5 min", "12 min").price, 0.001);
        assertEquals(32.5, parse("32.50 lei", "5 min", "12 min").price, 0.001);
    }

    @Test
    public void ocrLettersAndSplitAmountsAreRead() {
        UberOfferParser.Result letters = parse("1O,50 RON", "l min", "I2 min");
        assertEquals(10.5, letters.price, 0.001);
        assertEquals(1, letters.awayMinutes);
        assertEquals(12, letters.tripMinutes);
        assertEquals(12.5, parse("1 2,50 RON", "3 min", "9 min").price, 0.001);
    }

    @Test
    public void twoUnlabeledKmRowsStandForAwayAndTrip() {
        // Rows without "away" or "trip" are taken in order, the first as away and the second as
        // trip, and their kilometres add up to 1.5 + 8 = 9.5.
        UberOfferParser.Result r = UberOfferParser.parse("UberX\n30,00 RON\n4 min (1,5 km)\nStr. Lipscani 5\n15 min (8 km)\nCalea Moșilor 20\nAccept");
        assertEquals(4, r.awayMinutes);
        assertEquals(15, r.tripMinutes);
        assertEquals(9.5, r.totalKm, 0.001);
    }

    @Test
    public void screensThatAreNoOfferGiveNull() {
        // An earnings screen shows a price and a time but no offer, so parse gives null, as it
        // does for null text.
        assertNull(UberOfferParser.parse("Earnings activity\nLast trip\n25,50 RON\n18 min (7,2 km)\nStr. Lipscani 5"));
        assertNull(UberOfferParser.parse(null));
        // A decimal amount without RON is seen by the debug status, never by parse.
        String noCurrency = "UberX\n45.00\n5 min (2 km) away\n12 min (5 km) trip";
        assertNull(UberOfferParser.parse(noCurrency));
        assertTrue(UberOfferParser.debugStatus(noCurrency).offerLike);
    }

    @Test
    public void implausibleFiguresGiveNull() {
        // 9 RON over 8 minutes, 170 RON over 60 and 50 RON over 9 are each rejected outright
        // rather than scored.
        assertNull(parse("9,00 RON", "3 min", "5 min"));
        assertNull(parse("170,00 RON", "20 min", "40 min"));
        assertNull(parse("50,00 RON", "3 min", "6 min"));
    }

    @Test
    public void lowPriceWithLongTimeIsSuspect() {
        // 14 RON over 18 minutes still parses, but it is flagged, and the reason is carried into
        // the overlay text.
        UberOfferParser.Result r = parse("14,00 RON", "4 min", "14 min");
        assertTrue(r.ocrSuspect);
        assertEquals("preț mic + timp mare", r.ocrSuspectReason);
        assertTrue(r.overlayText().contains("OCR SUSPECT: preț mic + timp mare"));
    }

    @Test
    public void verdictThresholdsAre70And80() {
        // Both bounds are inclusive: 80 is green and 70 is yellow, and anything just below a bound
        // drops one band.
        assertEquals(UberOfferParser.Verdict.GREEN, UberOfferParser.Verdict.fromRonPerHour(80));
        assertEquals(UberOfferParser.Verdict.YELLOW, UberOfferParser.Verdict.fromRonPerHour(79.9));
        assertEquals(UberOfferParser.Verdict.YELLOW, UberOfferParser.Verdict.fromRonPerHour(70));
        assertEquals(UberOfferParser.Verdict.RED, UberOfferParser.Verdict.fromRonPerHour(69.9));
    }
}
