/*
 * Exercises the shift ledger under Robolectric by driving ShiftStore through its static calls and
 * reading the outcome back through snapshot, so each check sees only what those calls left in
 * stored state. Instead of waiting, the tests backdate the shift start with
 * Offers.shiftStartedMinutesAgo, and write the pause-start and undo-tap timestamps straight into
 * Offers.diag(). This lets minute and second thresholds be checked at once. The parsed Uber sample
 * in the field is the ride confirmed in several tests, and its figures give the totals the
 * assertions expect.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShiftStoreTest {
    private final Context context = Offers.context();
    /**
     * UberOfferParserTest expects this sample to carry 45.00 RON over 5 + 12 minutes, which is
     * where assertTotals(45.0, 1, 17) comes from.
     */
    private final UberOfferParser.Result offer = UberOfferParser.parse(Offers.UBER);

    /**
     * Earnings are doubles and are compared within 0.001, while count and minutes must match
     * exactly; the minutes are summed offer minutes of confirmed rides, not shift time.
     */
    private void assertTotals(double earnings, int count, int minutes) {
        ShiftStore.Snapshot s = ShiftStore.snapshot(context);
        assertEquals(earnings, s.earnings, 0.001);
        assertEquals(count, s.confirmedCount);
        assertEquals(minutes, s.confirmedOfferMinutes);
    }

    @Test
    public void shiftRunsPausesAndStops() {
        // Plans a 120-minute shift and moves its start an hour back, so the pause lands at 01:00
        // of 02:00.
        ShiftStore.startShift(context, 120);
        Offers.shiftStartedMinutesAgo(60);
        assertEquals("Tură pusă pe pauză.", ShiftStore.pauseOrResumeShift(context));
        assertTrue(ShiftStore.snapshot(context).detailedStatus().startsWith("TURĂ ÎN PAUZĂ\n01:00 / 02:00\n"));
        // A 30-minute pause does not count as shift time.
        Offers.diag().edit().putLong("shift_pause_started_ms", System.currentTimeMillis() - 30 * 60_000L).apply();
        assertEquals("Tură reluată.", ShiftStore.pauseOrResumeShift(context));
        // The start is 60 minutes back and the pause began 30 minutes back, so elapsed is 60 − 30
        // = 30 and remaining is 120 − 30 = 90.
        assertEquals(30, ShiftStore.snapshot(context).elapsedMinutes());
        assertEquals(90, ShiftStore.snapshot(context).remainingMinutes());

        // Stopping keeps the 00:30 of active time for the status line and the report, and once
        // stopped a pause request is refused with a message instead of pausing.
        ShiftStore.stopShift(context);
        ShiftStore.Snapshot stopped = ShiftStore.snapshot(context);
        assertFalse(stopped.active);
        assertTrue(stopped.shortStatus().startsWith("Tură oprită · 00:30/02:00"));
        assertTrue(stopped.reportText().startsWith("RAPORT TURĂ\nTimp activ: 00:30\nÎncasări: 0.00 RON\n"));
        assertEquals("Nu ai o tură activă.", ShiftStore.pauseOrResumeShift(context));
    }

    /**
     * Leaves a 240-minute shift that began two hours ago with its last hour in pause, so only 60
     * minutes count as worked; both halves of the next test start from this state.
     */
    private void pausedForTheLastHourOfTwo() {
        ShiftStore.startShift(context, 240);
        Offers.shiftStartedMinutesAgo(120);
        ShiftStore.pauseOrResumeShift(context);
        Offers.diag().edit().putLong("shift_pause_started_ms", System.currentTimeMillis() - 60 * 60_000L).apply();
        assertEquals(60, ShiftStore.snapshot(context).elapsedMinutes());
    }

    @Test
    public void stopOrContinueDuringAPauseKeepsThePauseOutOfTheActiveTime() {
        pausedForTheLastHourOfTwo();
        // Stopping while paused must not count the open pause as work, so the stopped status shows
        // 01:00 rather than 02:00.
        ShiftStore.stopShift(context);
        assertTrue(ShiftStore.snapshot(context).shortStatus().startsWith("Tură oprită · 01:00/04:00"));

        pausedForTheLastHourOfTwo();
        // Continuing by 30 minutes also closes the pause: elapsed stays 60 and remaining is 240 +
        // 30 − 60 = 210.
        ShiftStore.continueShift(context, 30);
        assertEquals(60, ShiftStore.snapshot(context).elapsedMinutes());
        assertEquals(210, ShiftStore.snapshot(context).remainingMinutes());
    }

    @Test
    public void continuePastThePlannedEndGivesAFullHour() {
        ShiftStore.startShift(context, 60);
        // A 60-minute shift started 90 minutes ago has already run 30 minutes past its planned
        // end.
        Offers.shiftStartedMinutesAgo(90);
        assertTrue(ShiftStore.snapshot(context).endedByTime());
        // Asking for 60 more minutes counts from now, not from the old plan, giving 90 + 60 = 150
        // minutes, so a full hour remains instead of the 30 that 60 + 60 would leave.
        ShiftStore.continueShift(context, 60);
        assertEquals(150, ShiftStore.snapshot(context).durationMinutes);
        assertEquals(60, ShiftStore.snapshot(context).remainingMinutes());
    }

    @Test
    public void resetClearsTheUndoData() {
        ShiftStore.startShift(context, 120);
        ShiftStore.addManualRide(context, "Aeroport", 20, 20);
        ShiftStore.resetShift(context);
        assertEquals("Tură neîncepută.", ShiftStore.snapshot(context).shortStatus());
        ShiftStore.startShift(context, 120);
        // After the reset and a new start, undo finds no ride, so the reset also dropped what undo
        // reads.
        assertEquals("Nu există cursă recentă disponibilă pentru undo.", ShiftStore.undoLastRide(context).message);
    }

    @Test
    public void confirmedRidesAreRefusedWhereTheyDoNotCount() {
        // Rides are refused before a shift starts and while it is paused, and each refusal comes
        // back as a message rather than an exception.
        assertEquals("Pornește tura înainte să confirmi curse.", ShiftStore.addConfirmedRide(context, offer).message);
        ShiftStore.startShift(context, 120);
        ShiftStore.pauseOrResumeShift(context);
        assertEquals("Tura este pe pauză. Reia tura înainte să confirmi cursa.", ShiftStore.addConfirmedRide(context, offer).message);
        ShiftStore.pauseOrResumeShift(context);
        // Swapping in 14,00 RON and 14 minutes gives a low price over a long time, which is
        // refused as an OCR suspect instead of being stored.
        UberOfferParser.Result suspect = UberOfferParser.parse(Offers.UBER.replace("45,00", "14,00").replace("12 mins", "14 mins"));
        assertEquals("OCR suspect: preț mic + timp mare. Verifică manual înainte de confirmare.", ShiftStore.addConfirmedRide(context, suspect).message);

        assertTrue(ShiftStore.addConfirmedRide(context, offer).ok);
        // The same parsed offer a second time counts as a duplicate, so the totals hold one ride:
        // 45.00 RON over 5 + 12 = 17 minutes.
        assertEquals("Cursa asta pare deja adăugată.", ShiftStore.addConfirmedRide(context, offer).message);
        assertTotals(45.0, 1, 17);
    }

    @Test
    public void testModeAndTipsLeaveTheRideTotals() {
        // In test mode the ride is accepted and flagged even with no shift started, but it is left
        // out of the count.
        TestModeManager.setEnabled(context, true);
        ShiftStore.AddResult test = ShiftStore.addConfirmedRide(context, offer);
        assertTrue(test.ok);
        assertTrue(test.message.startsWith("TEST MODE"));
        assertEquals(0, ShiftStore.snapshot(context).confirmedCount);
        TestModeManager.setEnabled(context, false);

        // Tips need a running shift just as rides do, and the 5 RON tip adds to earnings (30 + 5 =
        // 35) but not to the ride count or minutes.
        assertEquals("Pornește tura înainte să adaugi tips.", ShiftStore.addTip(context, 5).message);
        ShiftStore.startShift(context, 120);
        ShiftStore.addManualRide(context, "Manual", 30, 20);
        assertTrue(ShiftStore.addTip(context, 5).ok);
        assertTotals(35.0, 1, 20);
    }

    @Test
    public void undoingABigRideNeedsASecondTapWithinTheWindow() {
        ShiftStore.startShift(context, 120);
        ShiftStore.addConfirmedRide(context, offer);
        // A 45 RON ride is big enough that the first undo only asks for a second tap and removes
        // nothing.
        ShiftStore.AddResult first = ShiftStore.undoLastRide(context);
        assertFalse(first.ok);
        assertTrue(first.message.contains("Apasă ↩ încă o dată"));
        // A second tap after 6.5 s only arms the wait again.
        Offers.diag().edit().putLong("undo_confirm_ts", System.currentTimeMillis() - 7000).apply();
        // This tap falls outside the window, so it only re-arms the wait and fails; the very next
        // tap falls inside it and removes the ride, bringing every total back to zero.
        assertFalse(ShiftStore.undoLastRide(context).ok);
        assertTrue(ShiftStore.undoLastRide(context).ok);
        assertTotals(0.0, 0, 0);
    }

    @Test
    public void correctionsAreClamped() {
        // Corrections need a running shift; with one, 20000 and 5000 are capped at 10000 RON and
        // 999 rides, and negative inputs are raised to zero.
        assertFalse(ShiftStore.correctShiftTotals(context, 100, 2).ok);
        ShiftStore.startShift(context, 120);
        assertTrue(ShiftStore.correctShiftTotals(context, 20000, 5000).ok);
        assertEquals(10000.0, ShiftStore.snapshot(context).earnings, 0.001);
        assertEquals(999, ShiftStore.snapshot(context).confirmedCount);
        ShiftStore.correctShiftTotals(context, -5, -1);
        assertEquals(0.0, ShiftStore.snapshot(context).earnings, 0.001);
    }

    @Test
    public void impactTellsWhereTheAverageGoes() {
        // With no offer, or with no running shift, impact returns fixed labels instead of
        // comparing against an average.
        assertEquals("FĂRĂ OFERTĂ", ShiftStore.computeImpact(context, null).label);
        assertEquals("PRIMA / PORNIRE", ShiftStore.computeImpact(context, offer).label);
        ShiftStore.startShift(context, 600);
        Offers.shiftStartedMinutesAgo(60);
        // The shift now holds 100 RON after 60 minutes, 100 RON/h; 30 RON over 6 + 12 minutes also
        // works out at 100 RON/h, hence the middle band and the flat arrow.
        ShiftStore.correctShiftTotals(context, 100, 2);
        assertEquals("CREȘTE MEDIA", ShiftStore.computeImpact(context, Offers.offer(45, 5, 12, "")).label);
        assertEquals("SCADE MEDIA", ShiftStore.computeImpact(context, Offers.offer(20, 10, 20, "")).label);
        ShiftStore.Impact same = ShiftStore.computeImpact(context, Offers.offer(30, 6, 12, ""));
        assertEquals("APROAPE LA FEL", same.label);
        assertEquals("→", same.arrow);
    }
}
