/*
 * Checks that TimeAdjustmentManager adds minute buffers to a parsed offer's away and trip times
 * only inside its hour window, and recomputes the hourly rate from the padded total.
 * Offers.placeNow fixes the weekday and hour that each test runs at, and the @After hook calls
 * Offers.restoreZone so one test's placed clock does not carry into the next.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAdjustmentManagerTest {
    private final Context context = Offers.context();
    private final UberOfferParser.Result base = UberOfferParser.parse(Offers.UBER);

    @After
    public void restoreZone() {
        Offers.restoreZone();
    }

    @Test
    public void insideTheWindowBuffersAreAddedOnce() {
        Offers.placeNow(Calendar.WEDNESDAY, 12);
        // At Wednesday 12:00 the 5 + 12 minute sample becomes 8 + 16 = 24 minutes, so its 45 RON
        // works out at 45 / 24 × 60 = 112.5 RON/h.
        UberOfferParser.Result adjusted = TimeAdjustmentManager.apply(context, base);
        assertTrue(adjusted.timeAdjusted);
        assertEquals(8, adjusted.awayMinutes);
        assertEquals(16, adjusted.tripMinutes);
        assertEquals(24, adjusted.totalMinutes);
        assertEquals(112.5, adjusted.ronPerHour, 0.001);
        assertEquals(base.dropoffAddress, adjusted.dropoffAddress);

        // Applying the adjustment to an already adjusted result still gives 24 minutes, so the
        // buffers are not added a second time.
        UberOfferParser.Result twice = TimeAdjustmentManager.apply(context, adjusted);
        assertEquals(24, twice.totalMinutes);
    }

    @Test
    public void outsideTheWindowOffOrWithoutBuffersTheOfferStays() {
        Offers.placeNow(Calendar.WEDNESDAY, 21);
        // assertSame demands the very same object back, not a copy: outside the window at 21:00,
        // with both buffers at 0, and with the feature off.
        assertSame(base, TimeAdjustmentManager.apply(context, base));
        Offers.placeNow(Calendar.WEDNESDAY, 12);
        TimeAdjustmentManager.save(context, true, 0, 0, 7, 20);
        assertSame(base, TimeAdjustmentManager.apply(context, base));
        TimeAdjustmentManager.setEnabled(context, false);
        assertSame(base, TimeAdjustmentManager.apply(context, base));
    }

    @Test
    public void storedValuesAreClamped() {
        // Saving 99, -5, 30 and -1 stores clamped values: pickup at most 15, trip at least 0, and
        // hours within 0 to 23; saving also writes the status text to last_status.
        TimeAdjustmentManager.save(context, true, 99, -5, 30, -1);
        assertEquals(15, TimeAdjustmentManager.pickupBuffer(context));
        assertEquals(0, TimeAdjustmentManager.tripBuffer(context));
        assertEquals(23, TimeAdjustmentManager.startHour(context));
        assertEquals(0, TimeAdjustmentManager.endHour(context));
        assertEquals(TimeAdjustmentManager.status(context), Offers.diag().getString("last_status", ""));
        // A raw 50 written without going through save is still read back as 20, so the getters
        // clamp as well.
        Offers.diag().edit().putInt("time_adj_trip_min", 50).apply();
        assertEquals(20, TimeAdjustmentManager.tripBuffer(context));
    }

    @Test
    public void windowMayWrapMidnight() {
        // The window from 22 to 6 wraps midnight: 23:00 and 05:00 fall inside it, and noon does
        // not.
        TimeAdjustmentManager.save(context, true, 3, 4, 22, 6);
        Offers.placeNow(Calendar.WEDNESDAY, 23);
        assertTrue(TimeAdjustmentManager.isActiveNow(context));
        Offers.placeNow(Calendar.WEDNESDAY, 5);
        assertTrue(TimeAdjustmentManager.isActiveNow(context));
        Offers.placeNow(Calendar.WEDNESDAY, 12);
        assertFalse(TimeAdjustmentManager.isActiveNow(context));
    }
}
