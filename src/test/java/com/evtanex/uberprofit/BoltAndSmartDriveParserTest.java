package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BoltAndSmartDriveParserTest {
    @Test
    public void boltOfferGivesItsFiguresAndAddress() {
        UberOfferParser.Result r = BoltOfferParser.parse(Offers.BOLT);
        assertEquals("BOLT", r.platform);
        assertEquals(35.5, r.price, 0.001);
        assertEquals(4, r.awayMinutes);
        assertEquals(15, r.tripMinutes);
        assertEquals(35.5 / 19 * 60, r.ronPerHour, 0.001);
        assertEquals("Strada Doamnei 12, Sector 3", r.dropoffAddress);
        // The price line followed straight by the minutes: "lei" must not take the next line's number.
        for (int away : new int[] {9, 12}) {
            UberOfferParser.Result s = SmartDriveOfferParser.parse("Bolt\n41,20 lei\n" + away
                    + " min • 3,4 km\n22 min • 12,6 km\nStrada Baba Novac 7\nSector 3\nAccept");
            assertEquals("BOLT", s.platform);
            assertEquals(41.2, s.price, 0.001);
            assertEquals(away, s.awayMinutes);
            assertEquals(22, s.tripMinutes);
        }
    }

    @Test
    public void boltPromoAndMisreadsAreDropped() {
        assertNull(BoltOfferParser.parse("Today\nGo online\nBolt Assist\n25 lei\n4 min • 1 km\n15 min • 7 km"));
        assertNull(BoltOfferParser.parse(Offers.BOLT.replace("35,50 lei", "260 lei")));
        assertNull(BoltOfferParser.parse(Offers.BOLT.replace("15 min", "0 min")));
    }

    @Test
    public void ownOverlayLinesAreStrippedFirst() {
        assertNull(SmartDriveOfferParser.parse("SMARTDRIVE\n88.0 RON/h normal\n1.50 RON/min\nTura activa · Curse 3 · 120 RON total"));
        UberOfferParser.Result r = SmartDriveOfferParser.parse("Pret oferta 99 RON\n" + Offers.UBER);
        assertEquals(45.0, r.price, 0.001);
    }

    @Test
    public void serviceFeeGoesToUberAndBoltTermsToBolt() {
        String uberWithBoltWords = "UberX\n45,00 lei\nNet of service fee\nCash\n5 min (2 km) away\nStr. Lipscani 5\n12 min (5 km) trip\nCalea Moșilor 20\nAccept";
        assertEquals("UBER", SmartDriveOfferParser.parse(uberWithBoltWords).platform);
        assertEquals("BOLT", SmartDriveOfferParser.parse(Offers.BOLT).platform);
        assertEquals("UBER", SmartDriveOfferParser.parse(Offers.UBER).platform);
    }

    @Test
    public void navigationAndHistoryScreensAreRejected() {
        assertNull(SmartDriveOfferParser.parse("Picking up Ana\n4 min (1 km)\n15 min (7 km)\n25 lei\nNavigate"));
        assertNull(SmartDriveOfferParser.parse("Earnings activity\nLast trip\nUberX\n25,50 RON\n5 min (2 km)\n12 min (5 km)"));
    }
}
