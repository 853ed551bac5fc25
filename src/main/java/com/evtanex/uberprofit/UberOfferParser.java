/*
 * Turns OCR text from a ride-offer screen into a priced offer. parse normalizes the text, crops it
 * to the offer zone, and finds a price and two minute counts: pickup and trip, taken from labeled
 * rows or else from the first two "N min … km" rows. It rejects implausible values, computes RON
 * per minute and per hour, and maps RON per hour to a Verdict. The Result constructor derives
 * total kilometres and the pickup address from the normalized text itself, while parse supplies
 * the dropoff address. debugStatus runs the same detectors without rejecting anything and reports
 * which pieces were found.
 */
package com.evtanex.uberprofit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser pentru ofertele Uber citite prin OCR: extrage prețul, minutele până la client
 * și minutele de cursă, apoi calculează RON/min, RON/oră și verdictul.
 */
public final class UberOfferParser {

    // Forme OCR acceptate pentru "min": "min", "min.", "mins", "minute/minutes",
    // "minut/minuta", "minutele" și variantele ratate "rnin"/"rnins".
    private static final String MIN_WORD = "(?:min\\.?|mins|minute|minutes|minut|minuta|minutele|rnin|rnins)";
    /**
     * Optional distance after the minutes, either in parentheses or after a separator such as a
     * bullet, dash or comma, e.g. "(2.3 km)", "• 4 km" or "< 1 km"; being optional, it lets the
     * labeled patterns match rows with or without a distance.
     */
    private static final String KM_PART = "(?:\\([^)]*?km\\)|[•·\\-–—|,;:]?\\s*(?:<\\s*1|\\d+(?:[,.]\\d+)?)\\s*km)?";
    /**
     * Number followed by currency, e.g. "23,50 RON" captures "23,50"; R[O0]N also accepts an OCR
     * zero in place of O, and the amount has up to four integer digits and up to two decimals.
     */
    private static final Pattern PRICE_AFTER_PATTERN = Pattern.compile("(?is)(\\d{1,4}(?:[,.]\\d{1,2})?)\\s*(?:R[O0]N|lei)");
    /**
     * Second choice: currency before the number, e.g. "RON 23.50".
     */
    private static final Pattern PRICE_BEFORE_PATTERN = Pattern.compile("(?is)(?:R[O0]N|lei)\\s*(\\d{1,4}(?:[,.]\\d{1,2})?)");
    /**
     * Only amounts with exactly two decimals and no currency word; used by debugStatus alone, when
     * neither currency pattern found a price.
     */
    private static final Pattern DECIMAL_AMOUNT_PATTERN = Pattern.compile("(?is)\\b(\\d{1,4}[,.]\\d{2})\\b");
    /**
     * Minute token (digits, the OCR letters I, l, O, or "<1"), the minute word, an optional
     * distance, then a pickup label in English or Romanian; group 1 is the minute token.
     */
    private static final Pattern AWAY_PATTERN = Pattern.compile(
            "(?is)(<\\s*1|[0-9IlO]{1,3})\\s*" + MIN_WORD + "\\s*" + KM_PART + "\\s*(?:away|awav|awa[yv]|pickup|pick.?up|preluare|pana la|până la|distanta|distanță|la client)"
    );
    /**
     * Same shape as AWAY_PATTERN but ending in a trip or destination label, including OCR
     * misreadings of "trip".
     */
    private static final Pattern TRIP_PATTERN = Pattern.compile(
            "(?is)(<\\s*1|[0-9IlO]{1,3})\\s*" + MIN_WORD + "\\s*" + KM_PART + "\\s*(?:trip|tnip|trıp|t[rn]ip|cursa|cursă|calatorie|călătorie|destinatie|destinație|drop.?off)"
    );
    /**
     * Unlike KM_PART the distance is required here, so unlabeled rows like "5 min (1.2 km)" match;
     * findFirstTwoMinutesWithKm reads the first two such rows as pickup and trip.
     */
    private static final Pattern MINUTES_WITH_KM_PATTERN = Pattern.compile(
            "(?is)(<\\s*1|[0-9IlO]{1,3})\\s*" + MIN_WORD + "\\s*(?:\\(\\s*[^)]*?km\\s*\\)|[•·\\-–—|,;:]?\\s*(?:<\\s*1|\\d+(?:[,.]\\d+)?)\\s*km)"
    );

    /**
     * Static utility; no instances.
     */
    private UberOfferParser() {}

    /**
     * Returns null whenever the text does not look like an offer or a value is missing or out of
     * range, otherwise a Result tagged with the platform.
     */
    public static Result parse(String rawText) {
        if (rawText == null) return null;
        String t = extractOfferZone(normalize(rawText));
        // Offer-like means both labeled rows are present, or at least two minute-plus-distance
        // rows exist.
        boolean hasAwayTrip = AWAY_PATTERN.matcher(t).find() && TRIP_PATTERN.matcher(t).find();
        int[] kmRows = findFirstTwoMinutesWithKm(t);
        boolean hasKmRows = kmRows != null;
        if (!hasAwayTrip && !hasKmRows) return null;

        if (hasStrongBlocker(t) && !hasKmRows && !hasAwayTrip) return null;

        Double price = findPrice(t);
        // Prices under 10 are rejected; findPriceWithPattern has already tried to recover a
        // dropped leading digit before this point.
        if (price == null || price < 10.0) return null;
        Integer away = findMinutes(t, AWAY_PATTERN);
        Integer trip = findMinutes(t, TRIP_PATTERN);
        // Labeled rows take priority; the km-row pair is used only when a labeled value is
        // missing, and then replaces both values so pickup and trip come from the same source.
        if ((away == null || trip == null) && kmRows != null) {
            away = kmRows[0];
            trip = kmRows[1];
        }
        if (away == null || trip == null) return null;
        int total = away + trip;
        // A zero total arises when both tokens parse to 0, e.g. unreadable tokens, which
        // parseMinuteToken maps to 0; returning here keeps the division below defined.
        if (total <= 0) return null;
        // Example: price 35.00 with away 6 and trip 14 gives total 20, perMin 1.75 and perHour
        // 105.0.
        double perMin = price / total;
        double perHour = perMin * 60.0;

        // Values beyond these bounds are treated as misreads and the offer is dropped; e.g. 35 RON
        // over 4 minutes gives 8.75 RON/min, above 7, so null is returned.
        if (price > 160.0 || perHour > 320.0 || perMin > 7.0) {
            return null;
        }

        // Only the first matching reason is recorded, and the offer is still returned, just
        // flagged. Example: 12 RON over 20 minutes gives 36 RON/h, which passes the 30 check, but
        // price below 15 with total of at least 18 yields "preț mic + timp mare".
        boolean weirdOcr = false;
        String weirdReason = "";
        if (price < 10.0) { weirdOcr = true; weirdReason = "preț sub 10 RON"; }
        else if (perHour < 30.0) { weirdOcr = true; weirdReason = "RON/h sub 30"; }
        else if (price < 15.0 && total >= 18) { weirdOcr = true; weirdReason = "preț mic + timp mare"; }

        // With the 105 RON/h example this gives GREEN.
        Verdict verdict = Verdict.fromRonPerHour(perHour);
        String dropoff = extractDropoffCandidate(t);
        Result result = new Result(price, away, trip, total, perMin, perHour, verdict, t, dropoff, weirdOcr, weirdReason);
        // platform is the one mutable field, so it is set after construction.
        result.platform = "UBER";
        return result;
    }

    /**
     * Never returns null; null input is treated as empty text. Unlike parse, it also tries the
     * decimal-only price fallback, records away and trip detection separately and applies no range
     * limits.
     */
    public static DebugStatus debugStatus(String rawText) {
        String t = extractOfferZone(normalize(rawText == null ? "" : rawText));
        Double price = findPrice(t);
        if (price == null) price = findDecimalPriceFallback(t);
        Integer away = findMinutes(t, AWAY_PATTERN);
        Integer trip = findMinutes(t, TRIP_PATTERN);
        int[] kmRows = findFirstTwoMinutesWithKm(t);
        boolean hasAwayTrip = (away != null && trip != null);
        boolean hasKmRows = kmRows != null;
        // These word checks compile their patterns on every call.
        boolean hasRon = Pattern.compile("(?i)(R[O0]N|lei)").matcher(t).find();
        boolean hasMins = Pattern.compile("(?i)" + MIN_WORD).matcher(t).find();
        // Mirrors parse's first gate plus the presence of some price, without parse's price
        // bounds.
        boolean offerLike = price != null && (hasAwayTrip || hasKmRows);
        return new DebugStatus(t.length(), price != null, away != null, trip != null, hasKmRows, offerLike, hasRon, hasMins);
    }

    /**
     * Crops from 180 characters before the first ride-tier keyword, so a price printed above the
     * tier name is kept, to 12 characters past the first accept or match word, which is searched
     * in the already-cropped text. Without a tier keyword the start is kept; an accept word at
     * index 0 leaves the end untouched.
     */
    private static String extractOfferZone(String t) {
        if (t == null) return "";
        int start = indexOfAnyLower(t, "uberx", "uber xl", "uberxl", "comfort", "black", "green", "exclusive", "priority", "select");
        if (start >= 0) {
            t = t.substring(Math.max(0, start - 180));
        }
        int accept = indexOfAnyLower(t, "accept", "accepta", "acceptă", "match", "potrivire");
        if (accept > 0) {
            t = t.substring(0, Math.min(t.length(), accept + 12));
        }
        return t.trim();
    }

    /**
     * Case-insensitive detection of phrases from history, earnings, quest or rating screens; parse
     * consults it only after one of the offer-row checks has passed.
     */
    private static boolean hasStrongBlocker(String t) {
        if (t == null) return false;
        String l = t.toLowerCase(Locale.US);
        return l.contains("last trip") || l.contains("earnings activity") || l.contains("activitatea veniturilor") ||
                l.contains("ultima cursa") || l.contains("ultima cursă") || l.contains("quest") ||
                l.contains("extra ron") || l.contains("cancellation rate") || l.contains("rata de anulare");
    }

    /**
     * Smallest index of any needle in the lower-cased text, or -1 if none occurs; both sides use
     * Locale.US. Example: for "Comfort … UberX" the index of "comfort" wins because it comes
     * first.
     */
    private static int indexOfAnyLower(String text, String... needles) {
        if (text == null) return -1;
        String l = text.toLowerCase(Locale.US);
        int best = -1;
        for (String n : needles) {
            int idx = l.indexOf(n.toLowerCase(Locale.US));
            if (idx >= 0 && (best < 0 || idx < best)) best = idx;
        }
        return best;
    }

    /**
     * Replaces non-breaking spaces with spaces and carriage returns with newlines, so line
     * splitting later works, and folds Romanian diacritics, both cedilla and comma-below forms, to
     * ASCII letters.
     */
    private static String normalize(String raw) {
        if (raw == null) return "";
        String t = raw.replace('\u00A0', ' ')
                .replace("\r", "\n")
                .replace('ș', 's').replace('Ș', 'S').replace('ş', 's').replace('Ş', 'S')
                .replace('ţ', 't').replace('Ţ', 'T').replace('Ț', 'T').replace('ț', 't')
                .replace('Ă', 'A').replace('ă', 'a').replace('Â', 'A').replace('â', 'a')
                .replace('Î', 'I').replace('î', 'i');
        // Collapses only spaces and tabs, keeping newlines for nonEmptyLines.
        t = t.replaceAll("[ \\t]+", " ").trim();
        // Litera O lângă cifre -> 0, ex: 1O,50 -> 10,50
        t = t.replaceAll("(?<=\\d)[Oo](?=[,.]\\d)", "0");
        // Also between two digits, e.g. "2O5" becomes "205".
        t = t.replaceAll("(?<=\\d)[Oo](?=\\d)", "0");
        // Rejoins a leading digit split off by OCR: "2 3,50 RON" becomes "23,50 RON". This applies
        // only to a single digit 1-9 before a d,dd amount followed by a currency word.
        return t.replaceAll("\\b([1-9])\\s+([0-9][,.][0-9]{2})\\s*(R[O0]N|lei)", "$1$2 $3");
    }

    /**
     * The currency-after form is tried first, and within each pattern the first match in the text
     * wins.
     */
    private static Double findPrice(String t) {
        Double after = findPriceWithPattern(t, PRICE_AFTER_PATTERN);
        if (after != null) return after;
        return findPriceWithPattern(t, PRICE_BEFORE_PATTERN);
    }

    private static Double findPriceWithPattern(String t, Pattern p) {
        if (t == null) t = "";
        Matcher m = p.matcher(t);
        if (!m.find()) return null;
        try {
            String value = m.group(1);
            double price = Double.parseDouble(value.replace(',', '.'));
            // Recovery for a lost leading digit: the last digit within the 4 characters before the
            // amount is prepended. Example: in "1·5,50 RON" the value 5.50 is read, the left digit
            // "1" rebuilds "15,50", and 15.5 is returned because it lies in 10..160. Otherwise the
            // original value is returned.
            if (price < 10.0) {
                int start = m.start(1);
                int from = Math.max(0, start - 4);
                String left = t.substring(from, start).replaceAll("[^0-9]", "");
                if (left.length() > 0) {
                    String rebuilt = left.charAt(left.length() - 1) + value;
                    double rebuiltPrice = Double.parseDouble(rebuilt.replace(',', '.'));
                    if (rebuiltPrice >= 10.0 && rebuiltPrice <= 160.0) return rebuiltPrice;
                }
            }
            return price;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks for a price only when the text already looks like an offer; returns the first
     * two-decimal amount between 5 and 160 in text order, e.g. "12.40" in text without a currency
     * word.
     */
    private static Double findDecimalPriceFallback(String t) {
        boolean looksOffer = AWAY_PATTERN.matcher(t).find() && TRIP_PATTERN.matcher(t).find()
                || findFirstTwoMinutesWithKm(t) != null;
        if (!looksOffer) return null;
        Matcher m = DECIMAL_AMOUNT_PATTERN.matcher(t);
        List<Double> candidates = new ArrayList<>();
        while (m.find()) {
            try {
                double v = Double.parseDouble(m.group(1).replace(',', '.'));
                if (v >= 5.0 && v <= 160.0) candidates.add(v);
            } catch (Exception ignored) {}
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(0);
    }

    /**
     * Finds the first pickup line, by AWAY_PATTERN or a pickup keyword, then scans the following
     * lines until a trip line. Each line is first tried joined with the next, so an address split
     * over two OCR lines comes back whole, then alone. Returns "" if a trip line comes first or no
     * line is plausible.
     */
    private static String extractPickupCandidate(String t) {
        if (t == null || t.length() == 0) return "";
        List<String> lines = nonEmptyLines(t);

        int awayIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            String lower = lines.get(i).toLowerCase(Locale.US);
            if (AWAY_PATTERN.matcher(lines.get(i)).find() || lower.contains("away") || lower.contains("awav")
                    || lower.contains("pickup") || lower.contains("preluare") || lower.contains("pana la")
                    || lower.contains("până la")) {
                awayIndex = i;
                break;
            }
        }

        if (awayIndex >= 0) {
            for (int i = awayIndex + 1; i < lines.size(); i++) {
                String lower = lines.get(i).toLowerCase(Locale.US);
                // Adresa de preluare se termină la rândul cursei
                if (isTripLine(lines.get(i), lower)) return "";
                String address = cleanupAddressLine(lines.get(i));
                // The following line must not be a trip line, so the joined pair never reaches
                // into the trip row.
                if (i + 1 < lines.size()
                        && !isTripLine(lines.get(i + 1), lines.get(i + 1).toLowerCase(Locale.US))) {
                    String combined = cleanupAddressLine(lines.get(i) + " " + lines.get(i + 1));
                    if (isPlausibleAddress(combined)) return combined;
                }
                if (isPlausibleAddress(address)) return address;
            }
        }
        return "";
    }

    /**
     * Same scan, starting after the first trip line, with no stop line and the joined pair tried
     * whenever a next line exists. If nothing fits, it falls back to the last plausible line of
     * the whole text, scanning upward.
     */
    private static String extractDropoffCandidate(String t) {
        if (t == null || t.length() == 0) return "";
        List<String> lines = nonEmptyLines(t);

        int tripIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            String lower = lines.get(i).toLowerCase(Locale.US);
            if (isTripLine(lines.get(i), lower)) {
                tripIndex = i;
                break;
            }
        }

        if (tripIndex >= 0) {
            for (int i = tripIndex + 1; i < lines.size(); i++) {
                String address = cleanupAddressLine(lines.get(i));
                if (i + 1 < lines.size()) {
                    String combined = cleanupAddressLine(lines.get(i) + " " + lines.get(i + 1));
                    if (isPlausibleAddress(combined)) return combined;
                }
                if (isPlausibleAddress(address)) return address;
            }
        }

        for (int i = lines.size() - 1; i >= 0; i--) {
            String address = cleanupAddressLine(lines.get(i));
            if (isPlausibleAddress(address)) return address;
        }
        return "";
    }

    /**
     * Splits on runs of newlines, trims each line and drops blanks; null gives an empty list.
     */
    private static List<String> nonEmptyLines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String[] lines = text.split("\\n+");
        for (String line : lines) {
            String clean = line == null ? "" : line.trim();
            if (clean.length() > 0) out.add(clean);
        }
        return out;
    }

    /**
     * A line counts as a trip line when TRIP_PATTERN matches or a trip keyword occurs anywhere in
     * it, so any line containing "trip" qualifies even without minutes.
     */
    private static boolean isTripLine(String line, String lower) {
        if (line == null) return false;
        if (lower == null) lower = line.toLowerCase(Locale.US);
        return TRIP_PATTERN.matcher(line).find()
                || lower.contains("trip") || lower.contains("tnip") || lower.contains("trıp")
                || lower.contains("cursa") || lower.contains("cursă") || lower.contains("destinatie") || lower.contains("destinație");
    }

    /**
     * Removes action words, everything from a minute count onward, distances and currency words,
     * then collapses whitespace. Example: "Str. Exemplu 5 3 min 1.2 km" becomes "Str. Exemplu 5",
     * because the minute rule first matches at "3" and deletes the rest of the line.
     */
    private static String cleanupAddressLine(String line) {
        if (line == null) return "";
        String a = line
                .replaceAll("(?i)\\b(accept|accepta|acceptă|match|confirm|confirma|confirmă|pickup|preluare|drop.?off|destinatie|destinație)\\b", " ")
                .replaceAll("(?i)\\b(\\d{1,3})\\s*" + MIN_WORD + "\\b.*", " ")
                .replaceAll("(?i)\\b\\d+(?:[,.]\\d+)?\\s*km\\b", " ")
                .replaceAll("(?i)\\b(R[O0]N|lei)\\b", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Caps the candidate at 90 characters.
        if (a.length() > 90) a = a.substring(0, 90).trim();
        return a;
    }

    /**
     * Rejects strings under 4 characters, bare city or country names, lone street-type words,
     * tier, fee, price and status words, anything with a minute or km word, and strings of only
     * digits and punctuation. What remains is accepted if it contains a street-type or listed
     * place word as a substring, or has at least 8 letters.
     */
    private static boolean isPlausibleAddress(String s) {
        if (s == null) return false;
        String a = s.trim();
        if (a.length() < 4) return false;
        String l = a.toLowerCase(Locale.US);
        if (l.equals("bucuresti") || l.equals("bucurești") || l.equals("bucharest") || l.equals("romania") || l.equals("românia")) return false;
        if (l.matches("^(str|strada|bd|bulevard|bulevardul|calea|soseaua|sos|intrarea|aleea|piata|piața|drumul|splaiul)$")) return false;
        if (l.contains("uberx") || l.contains("comfort") || l.contains("black") || l.contains("green") || l.contains("exclusive")
                || l.contains("fast charger") || l.contains("service fee") || l.contains("net of")
                || l.contains("rating") || l.contains("ron") || l.contains("lei")
                || l.contains("profit") || l.contains("earning") || l.contains("away") || l.contains("trip")
                || l.contains("cursa") || l.contains("cursă") || l.contains("preluare") || l.contains("accept") || l.contains("match")) {
            return false;
        }
        if (l.matches(".*\\b(min\\.?|mins|minute|minutes|minut|minuta|km)\\b.*")) return false;
        if (l.matches("^[0-9 .,:;-]+$")) return false;

        boolean likelyAddress = l.contains("str") || l.contains("strada") || l.contains("bd") || l.contains("bulevard")
                || l.contains("calea") || l.contains("splai") || l.contains("sos.") || l.contains("soseaua") || l.contains("șoseaua")
                || l.contains("piata") || l.contains("piața") || l.contains("intrarea") || l.contains("aleea")
                || l.contains("drumul") || l.contains("dr") || l.contains("nr") || l.contains("sector")
                || l.contains("otopeni") || l.contains("aeroport") || l.contains("decebal")
                || l.contains("barbu vacarescu") || l.contains("pantelimon") || l.contains("giurgiului")
                || l.contains("voluntari") || l.contains("dobroesti") || l.contains("militari");

        int letters = 0;
        for (int i = 0; i < a.length(); i++) if (Character.isLetter(a.charAt(i))) letters++;
        // Example: "Piata Unirii 3" passes through its "piata" word; a line of 8 or more letters
        // passes even without any listed word.
        return likelyAddress || letters >= 8;
    }

    /**
     * Convertește token-ul de minute (OCR-ul cu variații: "14", "l4", "I4", "O9",
     * "<1", "<l") în int. Returnează 0 dacă nu poate interpreta.
     */
    private static int parseMinuteToken(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        s = s.replace(" ", "");
        // OCR letters are mapped to digits before parsing, and a "<" prefix, meaning under a
        // minute, counts as 1 rather than 0.
        s = s.replace("I", "1").replace("l", "1").replace("O", "0").replace("o", "0");
        if (s.startsWith("<")) return 1;
        try {
            // Non-digits are stripped; an empty remainder, or one too long for an int, throws and
            // gives 0.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads only the first match, and returns null when the pattern is absent so that parse can
     * tell a missing row from a zero.
     */
    private static Integer findMinutes(String text, Pattern pattern) {
        if (text == null) text = "";
        Matcher m = pattern.matcher(text);
        if (!m.find()) return null;
        try {
            return parseMinuteToken(m.group(1));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first two minute-with-distance rows in text order as {pickup, trip}, or null if
     * fewer than two exist. parseMinuteToken never returns a negative value, so the -1 starting
     * values reliably mean unset.
     */
    private static int[] findFirstTwoMinutesWithKm(String t) {
        if (t == null) t = "";
        Matcher m = MINUTES_WITH_KM_PATTERN.matcher(t);
        int first = -1;
        int second = -1;
        while (m.find()) {
            int value = parseMinuteToken(m.group(1));
            if (first < 0) {
                first = value;
            } else {
                second = value;
                break;
            }
        }
        if (first >= 0 && second >= 0) return new int[]{first, second};
        return null;
    }

    /**
     * Sums the first two distances within 0..150 km, where "<1 km" counts as 0.5 and each number
     * must follow a parenthesis, separator or whitespace. Example: "(2.3 km)" and "• 11,5 km" give
     * 13.8. Out-of-range values are skipped without counting, and any exception yields 0.0.
     */
    static double extractTotalKmFromText(String text) {
        if (text == null) return 0.0;
        try {
            String t = normalize(text);
            Pattern p = Pattern.compile("(?is)(?:\\(|[•·●\\-–—|,;:]|\\s)(<\\s*1|[0-9IlOo]{1,3}(?:[,.]\\s*[0-9IlOo]{1,2})?)\\s*km\\b");
            Matcher m = p.matcher(t);
            double sum = 0.0;
            int count = 0;
            while (m.find() && count < 2) {
                String raw = m.group(1);
                double value;
                if (raw != null && raw.trim().startsWith("<")) {
                    value = 0.5;
                } else {
                    String normalized = raw == null ? "" : raw
                            .replace("I", "1").replace("l", "1").replace("O", "0").replace("o", "0")
                            .replace(" ", "").replace(',', '.');
                    value = Double.parseDouble(normalized.replaceAll("[^0-9.]", ""));
                }
                if (value >= 0 && value <= 150) {
                    sum += value;
                    count++;
                }
            }
            return count > 0 ? sum : 0.0;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * Immutable snapshot of the detector results produced by debugStatus.
     */
    public static final class DebugStatus {
        public final int textLength;
        public final boolean priceDetected;
        public final boolean awayDetected;
        public final boolean tripDetected;
        public final boolean kmRowsDetected;
        public final boolean offerLike;
        public final boolean hasRonWord;
        public final boolean hasMinutesWord;

        DebugStatus(int textLength, boolean priceDetected, boolean awayDetected, boolean tripDetected, boolean kmRowsDetected, boolean offerLike, boolean hasRonWord, boolean hasMinutesWord) {
            this.textLength = textLength;
            this.priceDetected = priceDetected;
            this.awayDetected = awayDetected;
            this.tripDetected = tripDetected;
            this.kmRowsDetected = kmRowsDetected;
            this.offerLike = offerLike;
            this.hasRonWord = hasRonWord;
            this.hasMinutesWord = hasMinutesWord;
        }

        /**
         * One-line DA/NU summary; "pret" shows DA when a price was parsed or a currency word
         * merely appears.
         */
        public String shortText() {
            return "text=" + textLength
                    + " | offer=" + yesNo(offerLike)
                    + " | pret=" + yesNo(priceDetected || hasRonWord)
                    + " | min=" + yesNo(hasMinutesWord)
                    + " | away=" + yesNo(awayDetected)
                    + " | trip=" + yesNo(tripDetected)
                    + " | kmRows=" + yesNo(kmRowsDetected);
        }

        private static String yesNo(boolean b) { return b ? "DA" : "NU"; }
    }

    /**
     * Verdict bands by RON per hour: 80 and above GREEN, 70 up to under 80 YELLOW, anything lower
     * RED; e.g. 75 gives YELLOW.
     */
    public enum Verdict {
        RED("NU MERITĂ"),
        YELLOW("LA LIMITĂ"),
        GREEN("PROFITABILĂ");

        public final String label;
        Verdict(String label) { this.label = label; }

        public static Verdict fromRonPerHour(double ronPerHour) {
            if (ronPerHour >= 80.0) return GREEN;
            if (ronPerHour >= 70.0) return YELLOW;
            return RED;
        }
    }

    /**
     * Outcome of parse; the full constructor computes totalKm and pickupAddress from the
     * normalized text itself rather than taking them as arguments.
     */
    public static final class Result {
        public String platform = "UBER";
        public final double price;
        public final int awayMinutes;
        public final int tripMinutes;
        public final int totalMinutes;
        public final double ronPerMinute;
        public final double ronPerHour;
        public final double totalKm;
        public final Verdict verdict;
        public final String normalizedText;
        public final String dropoffAddress;
        public final String pickupAddress;
        public final boolean ocrSuspect;
        public final String ocrSuspectReason;
        public final boolean timeAdjusted;
        public final int rawAwayMinutes;
        public final int rawTripMinutes;
        public final int pickupAdjustmentMinutes;
        public final int tripAdjustmentMinutes;

        Result(double price, int awayMinutes, int tripMinutes, int totalMinutes, double ronPerMinute, double ronPerHour, Verdict verdict, String normalizedText, String dropoffAddress, boolean ocrSuspect, String ocrSuspectReason, boolean timeAdjusted, int rawAwayMinutes, int rawTripMinutes, int pickupAdjustmentMinutes, int tripAdjustmentMinutes) {
            this.price = price;
            this.awayMinutes = awayMinutes;
            this.tripMinutes = tripMinutes;
            this.totalMinutes = totalMinutes;
            this.ronPerMinute = ronPerMinute;
            this.ronPerHour = ronPerHour;
            this.totalKm = extractTotalKmFromText(normalizedText);
            this.verdict = verdict;
            this.normalizedText = normalizedText == null ? "" : normalizedText;
            this.dropoffAddress = dropoffAddress == null ? "" : dropoffAddress;
            this.pickupAddress = extractPickupCandidate(this.normalizedText);
            this.ocrSuspect = ocrSuspect;
            this.ocrSuspectReason = ocrSuspectReason == null ? "" : ocrSuspectReason;
            this.timeAdjusted = timeAdjusted;
            this.rawAwayMinutes = rawAwayMinutes;
            this.rawTripMinutes = rawTripMinutes;
            this.pickupAdjustmentMinutes = pickupAdjustmentMinutes;
            this.tripAdjustmentMinutes = tripAdjustmentMinutes;
        }

        Result(double price, int awayMinutes, int tripMinutes, int totalMinutes, double ronPerMinute, double ronPerHour, Verdict verdict, String normalizedText, String dropoffAddress) {
            // The shorter forms mark no time adjustment: the raw minutes equal the given minutes
            // and both adjustments are 0.
            this(price, awayMinutes, tripMinutes, totalMinutes, ronPerMinute, ronPerHour, verdict, normalizedText, dropoffAddress, false, "", false, awayMinutes, tripMinutes, 0, 0);
        }

        Result(double price, int awayMinutes, int tripMinutes, int totalMinutes, double ronPerMinute, double ronPerHour, Verdict verdict, String normalizedText, String dropoffAddress, boolean ocrSuspect, String ocrSuspectReason) {
            this(price, awayMinutes, tripMinutes, totalMinutes, ronPerMinute, ronPerHour, verdict, normalizedText, dropoffAddress, ocrSuspect, ocrSuspectReason, false, awayMinutes, tripMinutes, 0, 0);
        }

        /**
         * Per-km lines appear only when totalKm exceeds 0.05, which keeps price / totalKm away
         * from near-zero division. Example: 35 RON over 13.8 km shows "2.54 RON/km".
         */
        public String overlayText() {
            String perKm = totalKm > 0.05
                    ? String.format(Locale.US, "\n%.2f RON/km\n%.1f km total", price / totalKm, totalKm)
                    : "";
            return String.format(
                    Locale.US,
                    "SMARTDRIVE\n%.1f RON/oră\n%.2f RON/min%s\n%d min total\n%s%s",
                    ronPerHour,
                    ronPerMinute,
                    perKm,
                    totalMinutes,
                    verdict.label,
                    ocrSuspect ? "\nOCR SUSPECT: " + ocrSuspectReason : ""
            );
        }
    }
}
