package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class GeocodingAndWeatherTest {
    private final Context context = Offers.context();

    /** Evaluates a new address, lets the background lookup answer with the point, and evaluates again. */
    private String dropLineOnceGeocoded(String address, double lat, double lng) throws InterruptedException {
        Address found = new Address(new Locale("ro", "RO"));
        found.setLatitude(lat);
        found.setLongitude(lng);
        GeocoderStandIn.setFromLocation(Collections.singletonList(found));
        assertTrue(OperatingZoneManager.evaluateDropoffLine(context, address).endsWith(" · estimat"));
        Offers.waitFor(() -> OperatingZoneManager.cachedPointForAddress(context, address) != null);
        return OperatingZoneManager.evaluateDropoffLine(context, address);
    }

    @Test
    public void dropLineUsesTheGeocodedPointInCircleMode() throws Exception {
        assertEquals("Drop: zona ta · Centru - Universitate / Centrul Vechi", dropLineOnceGeocoded("Strada Doamnei 12", 44.43, 26.10));
        double out = OperatingZoneManager.distanceKm(OperatingZoneManager.DEFAULT_LAT, OperatingZoneManager.DEFAULT_LNG, 44.70, 26.10) - 10;
        assertEquals(String.format(Locale.US, "Drop: %.1f km OUT · Nord - Floreasca", out), dropLineOnceGeocoded("Calea Floreasca 300", 44.70, 26.10));
    }

    @Test
    public void dropLineUsesTheGeocodedPointInPolygonMode() throws Exception {
        OperatingZoneManager.savePolygon(context, "44.40,26.05;44.46,26.05;44.46,26.15;44.40,26.15");
        assertEquals("Drop: zona ta · Sud - Giurgiului", dropLineOnceGeocoded("Șoseaua Giurgiului 82", 44.41, 26.10));
        double out = OperatingZoneManager.distanceKm(44.50, 26.10, 44.46, 26.05);
        assertEquals(String.format(Locale.US, "Drop: %.1f km OUT · Nord - Premium", out), dropLineOnceGeocoded("Lakeview Office", 44.50, 26.10));
    }

    @Test
    public void lookupWithoutResultIsRecorded() throws Exception {
        String address = "Strada Inexistenta 99";
        GeocoderStandIn.setFromLocation(Collections.emptyList());
        assertTrue(OperatingZoneManager.evaluateDropoffLine(context, address).endsWith(" · estimat"));
        Offers.waitFor(() -> Offers.diag().getString("last_status", "").startsWith("Geocoding FAIL"));
        assertEquals("Geocoding FAIL: ZERO_RESULTS / adresa nu a fost recunoscută", Offers.diag().getString("last_status", ""));
        assertEquals("Drop: București estimat · geocoding lipsă", OperatingZoneManager.evaluateDropoffLine(context, address));
    }

    private String refreshWeather() throws InterruptedException {
        AtomicReference<String> status = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        IntelligenceContextManager.refreshWeatherAsync(context, s -> {
            status.set(s);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return status.get();
    }

    @Test
    public void weatherComesFromTheForecastService() throws Exception {
        int dry = IntelligenceContextManager.recommendedTarget(context);
        SharedPreferences intelligence = context.getSharedPreferences("uber_profit_intelligence", Context.MODE_PRIVATE);
        HttpServer rain = ForecastStandIn.start(0, 12.5, 0.4, 0.4, 61);
        intelligence.edit().putString("weather_url", "http://127.0.0.1:" + rain.getAddress().getPort() + "/v1/forecast?latitude=44.4268").apply();
        assertEquals("ploaie, 12.5°C, precipitații 0.4 mm", refreshWeather());
        assertEquals(dry + 8, IntelligenceContextManager.recommendedTarget(context));
        rain.stop(0);
        assertTrue(refreshWeather().startsWith("meteo indisponibil: "));

        HttpServer clear = ForecastStandIn.start(0, 12.5, 0, 0, 0);
        intelligence.edit().putString("weather_url", "http://127.0.0.1:" + clear.getAddress().getPort() + "/v1/forecast").apply();
        assertEquals("senin, 12.5°C, precipitații 0.0 mm", refreshWeather());
        assertEquals(dry, IntelligenceContextManager.recommendedTarget(context));
        clear.stop(0);
    }
}
