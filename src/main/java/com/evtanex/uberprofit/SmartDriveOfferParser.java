/*
 * Turns captured screen text into an offer result or null. The text first loses lines matching
 * fixed labels, then must pass a money-and-trip heuristic. After that, keyword sets on the
 * accent-folded lowercase text choose BoltOfferParser or UberOfferParser, trying Uber first when
 * the signals conflict.
 */
package com.evtanex.uberprofit;

import java.text.Normalizer;
import java.util.Locale;

public final class SmartDriveOfferParser {
    private SmartDriveOfferParser() {}

    // Routes the text to the Bolt or Uber parser; returns null when the text
    // does not look like an incoming offer.
    public static UberOfferParser.Result parse(String rawText) {
        String cleaned = stripOwnOverlayAndNavigationNoise(rawText);
        if (!hasIncomingOfferSignal(cleaned)) return null;

        String t = fold(cleaned);
        boolean boltPriceTerms = containsAny(t, "lei", "taxe incluse", "tax included", "net, taxe", "net taxe",
                "declining wont affect", "declining won't affect");
        boolean boltPromo = (t.contains("today") && containsAny(t, "scheduled rides", "go online", "go offline", "offers"))
                || t.contains("earn more") || t.contains("check out our partners");
        // Bolt needs a Bolt-style word, a lei or taxes-included phrase, and no promo wording.
        // "Bolt Comfort Electric 18 lei Accept" qualifies, while "today" next to "go online" does
        // not.
        boolean bolt = containsAny(t, "bolt", "assist", "cash", "location", "timing", "comfort electric", "premium") && boltPriceTerms && !boltPromo;
        boolean serviceFee = containsAny(t, "net of service fee", "service fee");
        boolean uber = serviceFee
                || (containsAny(t, "uberx", "uber xl", "uberxl", "comfort", "black", "green", "exclusive", "priority", "select", "premier")
                && containsAny(t, "ron", "away", "trip", "accept", "match"));

        // A service-fee phrase always keeps the text out of this Bolt-only branch. When both or
        // neither flag holds, a non-null Uber result wins, and Bolt is the fallback only for
        // Bolt-like text.
        if (bolt && !serviceFee) return BoltOfferParser.parse(cleaned);
        if (uber && !bolt) return UberOfferParser.parse(cleaned);

        UberOfferParser.Result uberResult = UberOfferParser.parse(cleaned);
        if (uberResult != null) return uberResult;
        return bolt ? BoltOfferParser.parse(cleaned) : null;
    }

    public static String stripOwnOverlayAndNavigationNoise(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        // CR characters become newlines and runs of newlines collapse, so CRLF endings and blank
        // lines yield no empty entries.
        String[] lines = text.replace("\r", "\n").split("\n+");
        for (String raw : lines) {
            String line = raw == null ? "" : raw.trim();
            if (line.length() == 0) continue;
            String l = fold(line);
            // Lines are matched in folded form, so "Ofertă curentă" is caught as "oferta curenta".
            // These labels and a "curse" count such as "Curse 4" are dropped before the offer
            // checks.
            if (l.contains("ron/h normal") || l.contains("ron/min") || l.contains("ron/km")
                    || l.contains("oferta curenta") || l.contains("pret oferta")
                    || l.contains("drop: zona aproximativa")
                    || l.contains("tura activa") || l.contains("real ron/h")
                    || l.contains("total ron") || l.contains("timp ramas")
                    || l.matches(".*\\bcurse\\s+\\d+.*")) continue;
            out.append(line).append('\n');
        }
        return out.toString().trim();
    }

    private static boolean hasIncomingOfferSignal(String text) {
        String t = fold(text);
        if (t.length() == 0) return false;

        boolean hasMoney = t.matches("(?s).*[0-9].*") && containsAny(t, " lei", "ron", "r0n", "lei ");
        boolean hasTimeKm = t.matches("(?s).*[0-9].*") && containsAny(t, "min", "mins", "minute", "rnin", "rnins") && t.contains("km");
        boolean hasActionOrMatch = containsAny(t, "accepta", "accept", "refuza", "refuz", "decline", "declining", "match", "potrivire");
        boolean hasStrongDetails = containsAny(t,
                "taxe incluse", "tax included", "net, taxe", "net taxe", "taxi inclus",
                "declining wont affect", "declining won't affect",
                "assist", "cash", "location", "timing", "comfort electric", "premium");
        boolean hasProduct = containsAny(t,
                "uberx", "uber xl", "uberxl", "comfort", "black", "green", "exclusive", "priority", "select", "premier");
        boolean hasTripWords = containsAny(t,
                "away", "trip", "pickup", "pick up", "dropoff", "drop off", "cursa", "cursa", "preluare", "destinatie", "destinatia");
        boolean navigationOrHistory = containsAny(t,
                "dropping off", "picking up", "navigate", "navigation", "continue straight",
                "finished", "you declined", "you did not", "passenger", "rides", "earnings activity",
                "last trip", "km/h", "limit", "waze", "google");
        // Navigation or history words veto the text unless it has Bolt-style details, or an
        // action, a product and a trip word together.
        if (navigationOrHistory && !hasStrongDetails && !(hasActionOrMatch && hasProduct && hasTripWords)) return false;

        // For example, "UberX 25 RON · 5 min away · 3 km trip · Accept" fails this rule, having no
        // strong detail or "bolt", but passes the next one through money, an action and trip
        // words.
        if (hasMoney && hasTimeKm && (hasStrongDetails || t.contains("bolt") && hasActionOrMatch)) return true;
        return hasMoney && (hasActionOrMatch || hasProduct) && (hasTripWords || hasTimeKm);
    }

    private static boolean containsAny(String text, String... needles) {
        if (text == null) return false;
        for (String n : needles) if (n != null && n.length() > 0 && text.contains(n)) return true;
        return false;
    }

    private static String fold(String s) {
        if (s == null) return "";
        // NFD splits letters from their diacritics and the \p{M} pass removes the marks, so
        // "Acceptă" becomes "accepta" before lowercasing.
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return d.toLowerCase(Locale.US)
                .replace('ă', 'a').replace('â', 'a').replace('î', 'i')
                .replace('ș', 's').replace('ţ', 't').replace('ț', 't');
    }
}
