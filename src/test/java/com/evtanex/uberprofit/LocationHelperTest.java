package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private final Context context = Offers.context();

    private static Location fix(String provider, double lat, float accuracy, long agoMs) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(26.1);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - agoMs);
        return location;
    }

    @Test
    public void withoutPermissionItSaysSo() {
        assertEquals("Locație: permisiune lipsă\nApasă Permisiune locație.", LocationHelper.status(context));
        JSONObject json = LocationHelper.json(context);
        assertFalse(json.optBoolean("location_ok"));
        assertEquals("Permisiune locație lipsă", json.optString("location_error"));
    }

    @Test
    public void betterFixWinsByTheRules() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.40, 20f, 60_000));
        // More accurate and within 5 minutes: the network fix wins.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 44.45, 8f, 180_000));
        assertTrue(LocationHelper.status(context).startsWith("Locație OK\nlat: 44.450000\n"));
        // More accurate but 6 minutes older: the GPS fix stays.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 44.45, 8f, 420_000));
        JSONObject json = LocationHelper.json(context);
        assertEquals(44.4, json.optDouble("lat"), 0.0);
        assertEquals(20, json.optInt("accuracy_m"));
        assertEquals(LocationManager.GPS_PROVIDER, json.optString("location_provider"));
        // The updates asked for on the way stop after 30 s.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
