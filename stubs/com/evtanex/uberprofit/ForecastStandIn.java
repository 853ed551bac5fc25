package com.evtanex.uberprofit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the forecast service that IntelligenceContextManager reads, which this machine
 * can't reach: a small HTTP server on a loopback port answering GET /v1/forecast with a JSON object
 * whose "current" holds the values it was given. Point the "weather_url" preference at it.
 * Run it on its own with:
 * java stubs/com/evtanex/uberprofit/ForecastStandIn.java port temperature rain precipitation weather_code
 */
public final class ForecastStandIn {
    private ForecastStandIn() {}

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(int port, double temperature, double rain, double precipitation, int weatherCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] body = String.format(Locale.US,
                "{\"current\":{\"temperature_2m\":%s,\"rain\":%s,\"precipitation\":%s,\"weather_code\":%d}}",
                temperature, rain, precipitation, weatherCode).getBytes(StandardCharsets.UTF_8);
        server.createContext("/v1/forecast", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), Integer.parseInt(args[4]));
        System.out.println("Forecast stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast");
    }
}
