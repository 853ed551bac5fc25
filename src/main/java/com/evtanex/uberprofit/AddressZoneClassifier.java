/*
 * Maps a destination address and an optional note to a zone Result by lowercasing both, folding
 * diacritics and testing a fixed, ordered series of substring rules where the first match returns.
 * Specific streets and landmarks are tested first, then Ilfov towns and the airport, then the
 * BucharestNeighborhoods lookup, then broad central, semicentral and urban lists, and finally
 * keywords in the note alone. Each Result carries a category constant, a label and four integers
 * that the matching rule hardcodes. Rule order is the only precedence, so moving a rule changes
 * which label wins for text that matches several.
 */
package com.evtanex.uberprofit;

import java.util.Locale;

public final class AddressZoneClassifier {
    /**
     * Category codes ordered from RISK (-1) up to GOOD (2); UNKNOWN (0) is returned when nothing
     * matches or both inputs are empty.
     */
    public static final int RISK = -1;
    public static final int UNKNOWN = 0;
    public static final int NEUTRAL = 1;
    public static final int GOOD = 2;

    /**
     * Private constructor so the class only serves its static methods.
     */
    private AddressZoneClassifier() {}

    /**
     * Immutable value returned by classify; every field is final and set once by the constructor,
     * with category holding one of the four constants above.
     */
    public static final class Result {
        public final int category;
        public final String label;
        public final int scoreBonus;
        public final int deadPenaltyMin;
        public final int pBetterBase;
        public final int radiusRing;

        public Result(int category, String label, int scoreBonus, int deadPenaltyMin, int pBetterBase, int radiusRing) {
            this.category = category;
            this.label = label;
            this.scoreBonus = scoreBonus;
            this.deadPenaltyMin = deadPenaltyMin;
            this.pBetterBase = pBetterBase;
            this.radiusRing = radiusRing;
        }
    }

    /**
     * Null inputs are allowed because normalize turns them into empty strings. Address and note
     * are joined with a space so a keyword can match in either, and matching is plain substring
     * search, so a needle can also hit inside a longer word.
     */
    public static Result classify(String destinationAddress, String note) {
        String addr = normalize(destinationAddress);
        String n = normalize(note);
        String all = (addr + " " + n).trim();

        // Both inputs null or blank: "" + " " + "" trims to empty, giving the same default as the
        // final fallback.
        if (all.length() == 0) {
            return new Result(UNKNOWN, "București estimat", 0, 9, 45, 1);
        }

        // Reguli specifice, verificate înaintea listelor generale.
        if (containsAny(all, "barbu vacarescu", "barbu vacar", "vacarescu", "văcărescu", "floreasca", "calea floreasca")) {
            // First rule, so any mention of these streets wins over every later list, even if the
            // text also names another area.
            return new Result(GOOD, "Nord - Floreasca", 18, 5, 72, 1);
        }
        if (containsAny(all, "giurgiului", "sos giurgiului", "șos giurgiului", "soseaua giurgiului", "șoseaua giurgiului", "luica", "luică", "bellu", "progresul")) {
            return new Result(NEUTRAL, "Sud - Giurgiului", 0, 10, 44, 2);
        }
        // Trebuie verificat înainte de regula generală pentru Pantelimon.
        if (containsAny(all, "strandului") && containsAny(all, "pantelimon")) {
            return new Result(RISK, "Exterior - Pantelimon / Ilfov Est", -12, 15, 32, 3);
        }
        if (containsAny(all, "pantelimon", "sos pantelimon", "șos pantelimon", "soseaua pantelimon", "șoseaua pantelimon", "nicolae balcescu", "nicolae bălcescu", "vergului", "cora pantelimon", "baicului")) {
            return new Result(NEUTRAL, "Est - Pantelimon", 0, 10, 44, 2);
        }
        if (containsAny(all, "basarabia", "bulevardul basarabia", "bd basarabia")) {
            return new Result(NEUTRAL, "Est - Basarabia / Titan", 0, 10, 46, 2);
        }
        if (containsAny(all, "pache protopopescu")) {
            return new Result(GOOD, "Centru-Est - Pache / Moșilor", 12, 5, 64, 1);
        }
        if (containsAny(all, "baba novac")) {
            return new Result(NEUTRAL, "Est - Dristor / Baba Novac", 0, 9, 48, 2);
        }
        if (containsAny(all, "lucretiu patrascanu", "lucrețiu pătrășcanu")) {
            return new Result(NEUTRAL, "Est - Titan / Lucrețiu Pătrășcanu", 0, 10, 44, 2);
        }
        if (containsAny(all, "targu neamt", "târgu neamț")) {
            return new Result(NEUTRAL, "Vest - Drumul Taberei / Târgu Neamț", 0, 10, 44, 2);
        }

        // Zone centrale/medii.
        if (containsAny(all, "mihai bravu", "soseaua mihai bravu", "sos mihai bravu")) {
            return new Result(NEUTRAL, "Semicentral - Mihai Bravu / Obor-Iancului", 8, 7, 56, 1);
        }
        if (containsAny(all, "nerva traian", "timpuri noi")) {
            return new Result(NEUTRAL, "Centru-Sud - Nerva Traian / Timpuri Noi", 8, 6, 58, 1);
        }
        // Teiul Doamnei lies in Tei, not on the Old Town's Strada Doamnei.
        if (containsAny(all.replace("teiul doamnei", ""), "doamnei", "strada doamnei", "old town", "centrul vechi", "hilton garden inn bucharest old town")) {
            return new Result(GOOD, "Centru - Universitate / Centrul Vechi", 17, 4, 74, 0);
        }
        if (containsAny(all, "armenis", "strada armenis")) {
            return new Result(NEUTRAL, "Centru-Est - Armeniș / Moșilor", 8, 7, 56, 1);
        }
        if (containsAny(all, "valsanesti", "vâlsănești", "valsănești", "magnoliei", "strada magnoliei")) {
            return new Result(NEUTRAL, "Sud - urban mediu", 0, 11, 42, 2);
        }
        if (containsAny(all, "tomis", "strada tomis", "pechea", "strada pechea")) {
            return new Result(NEUTRAL, "Nord/Vest - urban mediu", 0, 10, 44, 2);
        }

        if (containsAny(all, "gara de nord", "garii de nord", "gării de nord")) {
            return new Result(NEUTRAL, "Centru-Nord/Vest - Gara de Nord", 8, 7, 56, 1);
        }
        if (containsAny(all, "ferdinand", "bulevardul ferdinand", "dinu c giurescu", "giurescu")) {
            return new Result(NEUTRAL, "Est/Semicentral - Ferdinand / Obor", 8, 7, 56, 1);
        }
        if (containsAny(all, "iuliu maniu", "bulevardul iuliu maniu", "bd iuliu maniu", "maniu", "militari")) {
            return new Result(NEUTRAL, "Vest - Militari", 0, 10, 44, 2);
        }
        if (containsAny(all, "decebal", "bulevardul decebal", "bd decebal", "dimitrie cantemir", "bd dimitrie cantemir", "cantemir", "calea calarasi", "calea călărași", "calarași", "călărași", "alba iulia", "piata alba iulia", "piața alba iulia", "dristor", "vitan")) {
            return new Result(NEUTRAL, "Centru-Est - Decebal", 10, 5, 60, 1);
        }
        if (containsAny(all, "mihai eminescu", "strada mihai eminescu", "bd mihai eminescu", "bulevardul mihai eminescu", "dacia", "piata romana", "piața română", "gradina icoanei", "grădina icoanei", "icoanei")) {
            return new Result(GOOD, "Centru - Mihai Eminescu / Romană", 14, 5, 66, 1);
        }

        // Ilfov / exterior.
        if (containsAny(all, "dobroesti", "dobroești", "voluntari", "chiajna", "bragadiru", "popesti", "popești", "tunari", "afumati", "afumați", "glina", "jilava", "magurele", "măgurele", "chitila", "cernica", "rosu", "roșu", "rezervelor", "domnesti", "domnești", "clinceni", "mogosoaia", "mogoșoaia", "otopeni", "balotesti", "balotești")) {
            // Tested before the airport rule, so "aeroport henri coanda, otopeni" lands here as
            // RISK through the otopeni needle instead of reaching the airport result.
            return new Result(RISK, "Exterior - Ilfov / risc", -20, 18, 22, 3);
        }

        // "otp" is matched as a bare substring, so any text containing those three letters in a
        // row returns the airport result.
        if (containsAny(all, "aeroport", "henri coanda", "otp")) {
            return new Result(NEUTRAL, "Nord - Aeroport Otopeni", 0, 13, 40, 3);
        }

        // Cartiere din BucharestNeighborhoods.
        BucharestNeighborhoods.Match hood = BucharestNeighborhoods.match(all);
        // On a hit, the lookup's fields are copied one-to-one into a Result and all later lists
        // are skipped; the label comes from displayLabel rather than a fixed string.
        if (hood.found) {
            return new Result(hood.category, hood.displayLabel(), hood.scoreBonus,
                    hood.deadPenaltyMin, hood.pBetterBase, hood.radiusRing);
        }

        // Bune / semi-bune.
        if (containsAny(all, "barbu vacarescu", "vacarescu", "floreasca", "aviației", "aviatiei", "dimitrie pompeiu", "pipera", "nordului", "herastrau", "herăstrău", "charles de gaulle", "băneasa", "baneasa", "dorobanti", "dorobanți", "primaverii", "primăverii", "one tower", "promenada", "lakeview", "verde stop", "fabrica de glucoza", "fabrica de glucoză")) {
            return new Result(GOOD, "Nord - Premium", 18, 5, 70, 2);
        }
        // Returns radiusRing 0 like the Old Town rule above, the smallest ring value any rule in
        // this class uses.
        if (containsAny(all, "kogalniceanu", "kogălniceanu", "universitate", "unirii", "doamnei", "lipscani", "centrul vechi", "old town", "victoriei", "romana", "romană", "izvor", "eroilor", "calea victoriei", "regina elisabeta", "elisabeta", "sala palatului", "piata amzei", "piața amzei", "cismigiu", "cișmigiu", "macca", "smardan", "smârdan", "gabroveni", "selari", "șelari", "selari", "covaci", "franceza", "franceză", "calea mosilor", "moșilor", "mosilor")) {
            return new Result(GOOD, "Centru - Cluburi", 17, 4, 74, 0);
        }
        if (containsAny(all, "cotroceni", "afi", "grozavesti", "grozăvești", "politehnica", "tineretului", "timpuri noi", "muncii", "vitan", "dristor", "obor", "decebal", "alba iulia", "13 septembrie", "marriott", "parlament", "aviatorilor", "stefan cel mare", "ștefan cel mare")) {
            return new Result(NEUTRAL, "Semicentral", 8, 7, 56, 1);
        }

        // Zone urbane medii.
        if (containsAny(all, "iuliu maniu", "maniu", "pallady", "pantelimon", "militari", "drumul taberei", "colentina", "rahova", "giurgiului", "berceni", "titan", "teiul doamnei", "salajan", "sălăjan", "aparatorii patriei", "apărătorii patriei", "lacul tei", "teiu", "damaroaia", "bucurestii noi", "bucureștii noi", "crangasi", "crângași", "giulesti", "giulești", "ferentari", "progresul")) {
            return new Result(NEUTRAL, "Urban mediu", 0, 10, 44, 2);
        }

        // Fallback după notă.
        if (n.contains("out zone")) {
            // Only the note is checked from here on, so keywords in the address cannot reach these
            // fallbacks; the note is already normalized, so a needle must be lowercase ASCII to
            // match.
            return new Result(RISK, "Exterior - out zone / risc", -15, 15, 30, 3);
        }
        if (n.contains("in zona") || n.contains("în zona")) {
            return new Result(NEUTRAL, "Zona ta", 0, 9, 48, 1);
        }
        if (n.contains("caut zona") || n.contains("necunosc") || n.contains("necit") || n.contains("nu gasesc")) {
            return new Result(UNKNOWN, "București estimat", 0, 9, 45, 1);
        }

        // Reached when no rule matches, returning UNKNOWN with the same default numbers as empty
        // input.
        return new Result(UNKNOWN, "București estimat", 0, 9, 45, 1);
    }

    /**
     * Exposes the same normalization so callers can prepare their own text exactly as classify
     * does before comparing it with these rules.
     */
    public static String normalizePublic(String input) {
        return normalize(input);
    }

    /**
     * Example: "Șos. Giurgiului 12" becomes "sos. giurgiului 12": lowercased with Locale.US to
     * avoid locale-specific case rules, diacritic letters folded to s, t, a or i, any other
     * character outside letters, digits, space, dot, comma and hyphen turned into a space,
     * whitespace runs collapsed and ends trimmed. Dots survive, so "bd. decebal" does not contain
     * "bd decebal" but still matches "decebal".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.US)
                .replace('\u0219', 's').replace('\u015f', 's')
                .replace('\u021b', 't').replace('\u0163', 't')
                .replace('\u0103', 'a').replace('\u00e2', 'a')
                .replace('\u00ee', 'i')
                .replaceAll("[^a-z0-9 .,-]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Each needle is normalized before searching, so diacritic and plain spellings in one list
     * reduce to the same string and a duplicate only costs an extra check; with no needles the
     * result is false.
     */
    private static boolean containsAny(String all, String... needles) {
        for (String n : needles) {
            if (all.contains(normalize(n))) return true;
        }
        return false;
    }
}
