package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Offer screens and helpers shared by the tests.
 */
final class Offers {
    static final String UBER = "UberX\n45,00 RON\n5 mins (2.0 km) away\nStr. Smârdan 30, București\n"
            + "12 mins (5.4 km) trip\nȘoseaua Giurgiului 82, București\nMatch";
    static final String BOLT = "Bolt\n35,50 lei\nNet, taxe incluse\n4 min • 1,2 km\n15 min • 7,8 km\n"
            + "Strada Doamnei 12\nSector 3\nAccept";
    private static final TimeZone ORIGINAL_ZONE = TimeZone.getDefault();

    private Offers() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences diag() {
        return context().getSharedPreferences("uber_profit_diag", Context.MODE_PRIVATE);
    }

    /** A shift-store offer with the given figures, as the parsers build it. */
    static UberOfferParser.Result offer(double price, int away, int trip, String dropoff) {
        int total = away + trip;
        double perHour = price / total * 60.0;
        return new UberOfferParser.Result(price, away, trip, total, price / total, perHour,
                UberOfferParser.Verdict.fromRonPerHour(perHour), "", dropoff);
    }

    /** Stores a geocoded point for the address, as OperatingZoneManager caches it. */
    static void cachePoint(String address, double lat, double lng) {
        String key = OperatingZoneManager.cacheKey(address);
        diag().edit().putBoolean(key + "_ok", true)
                .putLong(key + "_lat", Double.doubleToLongBits(lat))
                .putLong(key + "_lng", Double.doubleToLongBits(lng)).apply();
    }

    /** Sets the default time zone so that the device's "now" falls on that weekday at hour:30. */
    static void placeNow(int dayOfWeek, int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int days = (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        long offset = days * 86_400_000L + (hour - utc.get(Calendar.HOUR_OF_DAY)) * 3_600_000L
                + (30 - utc.get(Calendar.MINUTE)) * 60_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static void restoreZone() {
        TimeZone.setDefault(ORIGINAL_ZONE);
    }

    /** Moves the shift's start back, as if it had run that many minutes. */
    static void shiftStartedMinutesAgo(int minutes) {
        diag().edit().putLong("shift_start_ms", System.currentTimeMillis() - minutes * 60_000L).apply();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }
}
