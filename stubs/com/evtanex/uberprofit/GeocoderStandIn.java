package com.evtanex.uberprofit;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service, which this machine lacks: a Robolectric shadow of
 * Geocoder whose synchronous getFromLocationName answers with the addresses given to
 * setFromLocation, at most the count asked for. Use it with @Config(shadows = GeocoderStandIn.class).
 * Robolectric's own ShadowGeocoder is final and keeps its answers per Geocoder, while the app makes
 * a new Geocoder for each lookup, so the answers here are shared.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static List<Address> fromLocation = new ArrayList<>();

    public static void setFromLocation(List<Address> addresses) {
        fromLocation = new ArrayList<>(addresses);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(fromLocation.subList(0, Math.min(Math.max(0, maxResults), fromLocation.size())));
    }
}
