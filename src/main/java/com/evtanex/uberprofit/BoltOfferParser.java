/*
 * Turns OCR text from a Bolt ride offer into an UberOfferParser.Result holding the fare, two
 * minute values, per-minute and per-hour rates, a verdict and a guessed pickup address. parse
 * normalizes the text, reads the fare through currency-anchored patterns and the first two
 * minute/distance pairs, then rejects promo screens, non-offers and out-of-range values. The
 * pickup comes from the lines after the second minute row, or else from the last address-like
 * line. clean and plausible filter every pickup candidate, and all members are static and hold no
 * state.
 */
package com.evtanex.uberprofit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BoltOfferParser {
    // Forme acceptate: "4 min (2 km)", "4 min • 2 km".
    // OCR poate citi cifrele ca I, l, O sau o, iar distanțele mici apar ca "< 1".
    private static final String MIN_WORD = "(?:min\\.?|mins|minute|minutes|minut|minuta|minutele|rnin|rnins)";
    /**
     * Accepts "< 1" or one to three digit-like characters with an optional one- or two-place
     * decimal, so "2,5" and "I2" both match.
     */
    private static final String OCR_KM_VALUE = "(?:<\\s*1|[0-9IlOo]{1,3}(?:[,.]\\s*[0-9IlOo]{1,2})?)";
    /**
     * Captures the amount as group 1 and allows spaces around the separator; for example "3O , 5"
     * is captured and parseAmount turns it into 30.5.
     */
    private static final String OCR_AMOUNT = "([0-9IlOo]{1,4}\\s*(?:[,.]\\s*[0-9IlOo]{1,2})?)";
    /**
     * Only spaces or tabs may sit between the currency word and the amount, so a fare on the next
     * line is not paired with a "lei" above it.
     */
    private static final Pattern PRICE_AFTER_CURRENCY = Pattern.compile("(?is)(?:lei|ron|r[0o]n)[ \\t]*" + OCR_AMOUNT);
    /**
     * Here \s* also allows a line break between the amount and the currency word.
     */
    private static final Pattern PRICE_BEFORE_CURRENCY = Pattern.compile("(?is)" + OCR_AMOUNT + "\\s*(?:RON|R0N|ron|r0n|lei)");
    private static final Pattern DECIMAL_AMOUNT_PATTERN = Pattern.compile("(?is)\\b" + OCR_AMOUNT + "\\b");
    /**
     * Group 1 is the minute value; the distance is either a bracketed text ending in km or an
     * optional separator plus a km value; unlike amounts, lowercase o is not read as a digit here.
     */
    private static final Pattern MIN_KM = Pattern.compile("(?is)(<\\s*1|[0-9IlO]{1,3})\\s*" + MIN_WORD + "\\b\\s*(?:\\([^)]*?km\\)|[•·●\\-–—|,;:]?\\s*" + OCR_KM_VALUE + "\\s*km)");
    /**
     * Used with matches() on a single line, so it accepts any line that holds a minute value
     * followed somewhere later by "km".
     */
    private static final Pattern MIN_KM_LINE = Pattern.compile("(?is).*?(<\\s*1|[0-9IlO]{1,3})\\s*" + MIN_WORD + "\\b.*?km.*");

    private BoltOfferParser() {}

    /**
     * Returns null for null text, screens without offer keywords, a missing fare or minute pair,
     * or values outside the limits below.
     */
    public static UberOfferParser.Result parse(String text) {
        if (text == null) return null;
        String t = normalize(text);
        // Keyword tests use this lowercase copy; t keeps its case for the patterns and for the
        // stored text.
        String low = t.toLowerCase(Locale.US);

        Double price = price(t);
        int[] minkm = minutes(t);

        // && binds tighter than ||, so promo is true for "today" together with one of the four
        // phrases, or for "earn more" or "check out our partners" on their own.
        boolean promo = low.contains("today") && (low.contains("scheduled rides") || low.contains("go online") || low.contains("go offline") || low.contains("offers")) || low.contains("earn more") || low.contains("check out our partners");
        boolean hints = low.contains("declining won't affect") || low.contains("declining wont affect") || low.contains("tax included") || low.contains("taxi included") || low.contains("taxi inclus") || low.contains("taxe incluse") || low.contains("taxe included") || low.contains("net, taxe") || low.contains("net taxe") || low.contains("declinarea nu") || (low.contains("accept") || low.contains("accepta") || low.contains("acceptă")) && low.contains("lei") && low.contains("km");
        boolean boltLike = (low.contains("assist") || low.contains("comfort electric") || low.contains("premium") || low.contains("timing") || low.contains("location") || low.contains("locatie") || low.contains("locație")) && (low.contains("cash") || low.contains("bolt") || low.contains("accept") || low.contains("lei"));

        boolean accepted = hints || boltLike;
        // A promo screen is dropped unless an offer hint also appears; boltLike alone does not
        // keep it.
        if (promo && !hints) return null;
        if (!accepted) return null;
        if (price == null || minkm == null || price < 10) return null;

        // Rate base is the sum of both minute values, never less than 1. Example: 30 RON with 4 +
        // 11 min gives total 15, 2.0 RON per minute and 120 RON per hour.
        double total = Math.max(1, minkm[0] + minkm[1]);
        double ronPerMinute = price / total;
        double ronPerHour = ronPerMinute * 60.0;
        // Example: 60 RON over 4 + 1 minutes gives 12 RON per minute, above 7, so the offer is
        // dropped.
        if (price > 250 || ronPerHour > 320 || ronPerMinute > 7) return null;

        String pickup = dropAfterSecondMinuteRow(t);
        if (pickup.length() == 0) pickup = lastAddressLikeLine(t);
        boolean low10 = price < 10;
        // Example: 12 RON over 30 minutes gives 24 RON per hour, so the result is flagged with the
        // reason "RON/h sub 30".
        boolean lowh = ronPerHour < 30;
        String reason = low10 ? "preț sub 10 RON" : (lowh ? "RON/h sub 30" : "");
        UberOfferParser.Result r = new UberOfferParser.Result(price, minkm[0], minkm[1], (int) total, ronPerMinute, ronPerHour, UberOfferParser.Verdict.fromRonPerHour(ronPerHour), t, pickup, low10 || lowh, reason);
        r.platform = "BOLT";
        return r;
    }

    /**
     * Tries currency-then-amount first and amount-then-currency second; within each pattern the
     * first match in the text wins, and any exception gives null.
     */
    private static Double price(String t) {
        try {
            // 1) Strong signal: currency token before the fare. OCR may read RON as R0N.
            Matcher m = PRICE_AFTER_CURRENCY.matcher(t == null ? "" : t);
            if (m.find()) return parseAmount(m.group(1));

            // 2) Fare followed by a currency token. This pattern deliberately does NOT match "3 min • 2 km"
            // because kilometers are not followed by a currency token.
            m = PRICE_BEFORE_CURRENCY.matcher(t == null ? "" : t);
            if (m.find()) return parseAmount(m.group(1));
        } catch (Throwable ignored) {}
        return null;
    }

    private static Double decimalPriceFallback(String t) {
        try {
            if (minutes(t) == null) return null;
            Matcher m = DECIMAL_AMOUNT_PATTERN.matcher(t == null ? "" : t);
            while (m.find()) {
                Double value = parseAmount(m.group(1));
                if (value != null && value >= 10.0 && value <= 250.0) return value;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Double parseAmount(String raw) {
        if (raw == null) return null;
        try {
            String cleaned = raw.replace("I", "1").replace("l", "1").replace("O", "0").replace("o", "0")
                    .replace(" ", "").replace(',', '.');
            return Double.parseDouble(cleaned);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Keeps group 1 of the first two matches in text order; with fewer than two matches it returns
     * null, and parse then drops the offer.
     */
    private static int[] minutes(String t) {
        Matcher m = MIN_KM.matcher(t == null ? "" : t);
        List<Integer> values = new ArrayList<Integer>();
        while (m.find() && values.size() < 2) {
            values.add(parseMin(m.group(1)));
        }
        if (values.size() >= 2) return new int[]{values.get(0), values.get(1)};
        return null;
    }

    /**
     * "< 1" counts as 1 minute; otherwise every non-digit is removed, so "I2" gives 12 and a text
     * with no digits gives 0.
     */
    private static int parseMin(String raw) {
        if (raw == null) return 0;
        String s = raw.replace("I", "1").replace("l", "1").replace("O", "0").replace("o", "0").trim();
        if (s.startsWith("<")) return 1;

        try {
            String digitsOnly = s.replaceAll("[^0-9]", "");
            return digitsOnly.length() == 0 ? 0 : Integer.parseInt(digitsOnly);
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Finds the second line that looks like a minute row, then looks at no more than four lines
     * after it and joins the plausible ones with ", ". It returns "" when there are fewer than two
     * such rows or the joined text is not plausible.
     */
    private static String dropAfterSecondMinuteRow(String t) {
        String[] lines = (t == null ? "" : t).split("\\n+");
        int minuteRows = 0;
        int idx = -1;
        for (int i = 0; i < lines.length; i++) {
            if (MIN_KM_LINE.matcher(lines[i]).matches()) {
                minuteRows++;
                if (minuteRows == 2) { idx = i; break; }
            }
        }
        if (idx < 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = idx + 1; i < lines.length && i <= idx + 4; i++) {
            String line = clean(lines[i]);
            if (line.length() == 0) continue;
            String low = line.toLowerCase(Locale.US);
            // Scanning stops at the first line that still holds a button or label word, so no text
            // below that line is used.
            if (low.contains("accept") || low.contains("accepta") || low.contains("acceptă") || low.contains("decline") || low.contains("refuz") ||
                    low.contains("assist") || low.contains("cash") || low.contains("numerar") || low.contains("location") ||
                    low.contains("locatie") || low.contains("locație") || low.contains("timing")) break;
            if (plausible(line)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(line);
            }
        }
        String out = sb.toString().replaceAll("\\s+", " ").trim();
        return plausible(out) ? out : "";
    }

    /**
     * Scans from the bottom and returns the first line that is still plausible after clean, or ""
     * if none is.
     */
    private static String lastAddressLikeLine(String t) {
        String[] lines = (t == null ? "" : t).split("\\n+");
        for (int i = lines.length - 1; i >= 0; i--) {
            String s = clean(lines[i]);
            if (plausible(s)) return s;
        }
        return "";
    }

    /**
     * Removes label words, cuts everything after "declining" and after a minute value, and removes
     * km distances and currency or tax words; for example "Pickup Calea Victoriei 10" becomes
     * "Calea Victoriei 10".
     */
    private static String clean(String s) {
        if (s == null) return "";
        return s.replaceAll("(?i)\\b(accept|accepta|acceptă|decline|refuz|bolt|assist|cash|numerar|location|locatie|locație|timing|pickup|preluare|drop.?off|destinatie|destinație)\\b", " ")
                .replaceAll("(?i)\\b(declining|declinarea)\\b.*", " ")
                .replaceAll("(?i)\\b\\d{1,3}\\s*" + MIN_WORD + "\\b.*", " ")
                .replaceAll("(?i)\\b\\d+(?:[,.]\\d+)?\\s*km\\b", " ")
                .replaceAll("(?i)\\b(RON|R0N|lei|net|taxi included|taxi inclus|taxe incluse|taxe included)\\b", " ")
                .replaceAll("\\s+", " ")
                .replaceAll("[,;]+$", "")
                .trim();
    }

    /**
     * Needs at least six letters, rejects a lone street-type word and uses substring tests, so
     * "km" or "min" inside a longer word also rejects the line.
     */
    private static boolean plausible(String s) {
        if (s == null || s.trim().length() < 6) return false;
        String low = s.toLowerCase(Locale.US);
        if (low.matches("^(str|strada|bd|bulevard|calea|soseaua|intrarea|aleea|piata|piața)$")) return false;
        if (low.contains("ron") || low.contains(" lei") || low.contains("min") || low.contains("km") || low.contains("net") || low.contains("taxi") || low.contains("taxe") || low.contains("included") || low.contains("inclus")) return false;
        int letters = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) letters++;
        return letters >= 6;
    }

    /**
     * Replaces non-breaking spaces and both the comma-below and cedilla forms of Romanian letters;
     * "\r\n" becomes "\n\n", which the later split("\\n+") treats as one break.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        return s.replace('\u00A0', ' ')
                .replace('ș', 's').replace('Ș', 'S')
                .replace('ş', 's').replace('Ş', 'S')
                .replace('ț', 't').replace('Ț', 'T')
                .replace('ţ', 't').replace('Ţ', 'T')
                .replace('ă', 'a').replace('Ă', 'A')
                .replace('â', 'a').replace('Â', 'A')
                .replace('î', 'i').replace('Î', 'I')
                .replace("\r", "\n")
                .trim();
    }
}
