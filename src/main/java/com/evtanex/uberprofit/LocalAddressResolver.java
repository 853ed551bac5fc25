package com.evtanex.uberprofit;

import android.content.Context;

import java.util.Locale;

/**
 * On-device resolver: when OperatingZoneManager has a geocoded point for the address, the distance
 * from the city centre picks a 6 km ring (0-6, 6-12, 12-18, 18-24, 24+) and the ring's profile
 * from AddressZoneClassifier's own tables. No network is used.
 */
public final class LocalAddressResolver {
    private LocalAddressResolver() {}

    /**
     * Null for a blank address or when no point is cached yet.
     */
    public static AddressZoneClassifier.Result classify(Context context, String address) {
        if (address == null || address.trim().length() == 0) return null;
        OperatingZoneManager.Point point = OperatingZoneManager.cachedPointForAddress(context, address);
        if (point == null) return null;
        double km = OperatingZoneManager.distanceKm(OperatingZoneManager.DEFAULT_LAT, OperatingZoneManager.DEFAULT_LNG, point.lat, point.lng);
        int ring = Math.min(4, (int) (km / 6));
        String distance = String.format(Locale.US, " · %.1f km", km);
        switch (ring) {
            case 0: return new AddressZoneClassifier.Result(AddressZoneClassifier.GOOD, "Centru" + distance, 17, 4, 74, 0);
            case 1: return new AddressZoneClassifier.Result(AddressZoneClassifier.NEUTRAL, "Semicentral" + distance, 8, 7, 56, 1);
            case 2: return new AddressZoneClassifier.Result(AddressZoneClassifier.NEUTRAL, "Urban mediu" + distance, 0, 10, 44, 2);
            case 3: return new AddressZoneClassifier.Result(AddressZoneClassifier.RISK, "Exterior - out zone / risc" + distance, -15, 15, 30, 3);
            default: return new AddressZoneClassifier.Result(AddressZoneClassifier.RISK, "Exterior - Ilfov / risc" + distance, -20, 18, 22, 4);
        }
    }

    /**
     * Rings 1 and 2 are the urban band where distance alone says little, so a specific keyword
     * zone is kept there.
     */
    public static boolean isGenericRecognized(AddressZoneClassifier.Result result) {
        return result != null && (result.radiusRing == 1 || result.radiusRing == 2);
    }
}
