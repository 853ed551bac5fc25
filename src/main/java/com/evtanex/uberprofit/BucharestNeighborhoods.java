/*
 * Maps a free-text address to a Bucharest zone record holding a category, zone label, score bonus,
 * dead-run penalty, pBetterBase and ring. match normalizes the address with
 * AddressZoneClassifier.normalizePublic and passes it through first for each zone group in turn.
 * Each group carries its own fixed numbers. Match holds the result and builds the display label
 * from the zone label and the matched key.
 */
package com.evtanex.uberprofit;

import java.util.regex.Pattern;

public final class BucharestNeighborhoods {
    private BucharestNeighborhoods() {}

    /**
     * Groups are tried in a fixed order and the first hit wins. A key matches where a word of the
     * address begins, so "tei" finds Tei but not Matei. Reordering the groups changes results.
     */
    public static Match match(String address) {
        String normalized = address == null ? "" : AddressZoneClassifier.normalizePublic(address);
        // A null or blank address gets the default record from none() without trying any group.
        if (normalized.length() == 0) return Match.none();

        // Centru: bonus mare, penalizare mică pentru drum gol.
        // Teiul Doamnei lies in Tei, not on the Old Town's Strada Doamnei.
        Match m = first(normalized.replace("teiul doamnei", ""), AddressZoneClassifier.GOOD, "Centru", 18, 4, 76, 0,
                "centrul istoric", "centrul vechi", "lipscani", "unirii", "centrul civic", "romana", "victoriei",
                "uranus", "dealul spirii", "13 septembrie", "mosilor", "macca", "smardan", "covaci",
                "selari", "gabroveni", "franceza", "doamnei", "universitate", "regina elisabeta", "independentei",
                "piata universitatii", "piata unirii", "piata victoriei", "mihai eminescu", "dacia", "gradina icoanei", "icoanei");
        if (m.found) return m;

        // Nord: bonus ca în centru, rază mai mare.
        m = first(normalized, AddressZoneClassifier.GOOD, "Nord", 18, 5, 72, 2,
                "1 mai", "aviatorilor", "aviatiei", "aviatei", "baneasa", "băneasa", "domenii", "dorobanti", "dorobanți",
                "floreasca", "grivita", "grivița", "herastrau", "herăstrău", "pipera", "primaverii", "prim\u0103verii",
                "barbu vacarescu", "dimitrie pompeiu", "nordului", "charles de gaulle");
        if (m.found) return m;

        // Semicentral: bonus moderat.
        m = first(normalized, AddressZoneClassifier.NEUTRAL, "Semicentral", 8, 7, 56, 1,
                "cotroceni", "crangasi", "cr\u00e2nga\u0219i", "gara de nord", "grozavesti", "groz\u0103ve\u0219ti", "iancului", "mihai bravu",
                "muncii", "obor", "regie", "stefan cel mare", "\u0219tefan cel mare", "timpuri noi", "tineretului",
                "vatra luminoasa", "v\u0103tra luminoas\u0103", "vacaresti", "v\u0103c\u0103re\u0219ti", "dristor", "vitan");
        if (m.found) return m;

        // Est, Sud, Vest: fără bonus, penalizare mai mare pentru drum gol.
        m = first(normalized, AddressZoneClassifier.NEUTRAL, "Est", 0, 10, 44, 2,
                "23 august", "andronache", "baicului", "balta alba", "balta alb\u0103", "belvedere", "cioplea", "colentina",
                "costeasca", "dudesti", "dude\u0219ti", "industriilor", "ozana", "pantelimon", "pallady",
                "salajan", "s\u0103l\u0103jan", "tei", "tei boboc", "tei toboc", "teiul doamnei", "titan", "trapezului", "lacul tei");
        if (m.found) return m;

        // Because Est is tried first, an address in "salajan" is caught there before the Sud key
        // "salaj" could match it as a prefix.
        m = first(normalized, AddressZoneClassifier.NEUTRAL, "Sud", 0, 10, 44, 2,
                "aparatorii patriei", "ap\u0103r\u0103torii patriei", "berceni", "ferentari", "giurgiului", "oltenitei", "olteni\u021bei", "progresul", "rahova",
                "salaj", "s\u0103laj", "toporasi", "topora\u0219i", "tudor vladimirescu");
        if (m.found) return m;

        m = first(normalized, AddressZoneClassifier.NEUTRAL, "Vest", 0, 10, 44, 2,
                "brancusi", "br\u00e2ncu\u0219i", "drumul taberei", "ghencea", "giulesti", "giule\u0219ti", "militari", "iuliu maniu", "pajura");
        if (m.found) return m;

        // Only this group uses the RISK category and a negative bonus, and its dead-run penalty of
        // 14 minutes is the largest.
        m = first(normalized, AddressZoneClassifier.RISK, "Margine", -10, 14, 34, 3,
                "chitila", "straulesti", "str\u0103ule\u0219ti", "damaroaia", "d\u0103m\u0103roaia", "bucurestii noi", "bucure\u0219tii noi",
                "henri coanda", "henri coand\u0103", "magurele", "m\u0103gurele");
        if (m.found) return m;

        return Match.none();
    }

    /**
     * The numbers go in this order: category, zone label, bonus, dead-run penalty, pBetterBase,
     * ring. Each key is normalized and quoted as a literal regex, and the Match stores the raw,
     * un-normalized key.
     */
    private static Match first(String n, int category, String zone, int bonus, int deadPenalty, int pBase, int ring, String... names) {
        for (String raw : names) {
            String key = AddressZoneClassifier.normalizePublic(raw);
            if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(key)).matcher(n).find()) return new Match(true, raw, category, zone, bonus, deadPenalty, pBase, ring);
        }
        return Match.none();
    }

    /**
     * Every field is final, and the constructor stores null text fields as "".
     */
    public static final class Match {
        public final boolean found;
        public final String neighborhood;
        public final int category;
        public final String zoneLabel;
        public final int scoreBonus;
        public final int deadPenaltyMin;
        public final int pBetterBase;
        public final int radiusRing;

        Match(boolean found, String neighborhood, int category, String zoneLabel, int scoreBonus, int deadPenaltyMin, int pBetterBase, int radiusRing) {
            this.found = found;
            this.neighborhood = neighborhood == null ? "" : neighborhood;
            this.category = category;
            this.zoneLabel = zoneLabel == null ? "" : zoneLabel;
            this.scoreBonus = scoreBonus;
            this.deadPenaltyMin = deadPenaltyMin;
            this.pBetterBase = pBetterBase;
            this.radiusRing = radiusRing;
        }

        static Match none() {
            // The default record has UNKNOWN category, a 9-minute dead-run penalty, pBetterBase 45
            // and ring 1.
            return new Match(false, "", AddressZoneClassifier.UNKNOWN, "", 0, 9, 45, 1);
        }

        /**
         * An unmatched record returns its zone label, which is "" for none(); a Nord match on
         * "baneasa" gives "Nord - Baneasa".
         */
        public String displayLabel() {
            if (!found) return zoneLabel;
            String nice = prettyName(neighborhood);
            String region = regionLabel(zoneLabel, neighborhood);
            return region + " - " + nice;
        }

        private static String prettyName(String s) {
            if (s == null || s.trim().length() == 0) return "Bucure\u0219ti";
            String[] parts = s.trim().split("\\s+");
            StringBuilder b = new StringBuilder();
            for (String part : parts) {
                if (part.length() == 0) continue;
                if (b.length() > 0) b.append(" ");
                b.append(part.substring(0, 1).toUpperCase()).append(part.length() > 1 ? part.substring(1) : "");
            }
            return b.toString();
        }

        /**
         * The zone label is checked first, so Est, Sud and Vest fall through to the neighborhood
         * lists; for example a Vest match on "pajura" is in no list and gives "Urban".
         */
        private static String regionLabel(String zoneLabel, String neighborhood) {
            String z = zoneLabel == null ? "" : AddressZoneClassifier.normalizePublic(zoneLabel);
            String n = neighborhood == null ? "" : AddressZoneClassifier.normalizePublic(neighborhood);
            if (z.contains("nord")) return "Nord";
            if (z.contains("centru")) return "Centru";
            if (z.contains("semicentral")) return "Semicentral";
            if (z.contains("margine")) return "Margine";
            if (containsAnyLocal(n, "giurgiului", "berceni", "rahova", "ferentari", "aparatorii", "progresul", "oltenitei")) return "Sud";
            if (containsAnyLocal(n, "pantelimon", "pallady", "titan", "ozana", "salajan", "colentina", "baicului", "tei", "dristor", "vitan")) return "Est";
            if (containsAnyLocal(n, "militari", "drumul taberei", "crangasi", "giulesti", "ghencea")) return "Vest";
            return "Urban";
        }

        /**
         * Uses a plain substring test, unlike the word-start rule in first.
         */
        private static boolean containsAnyLocal(String text, String... needles) {
            for (String needle : needles) {
                String key = AddressZoneClassifier.normalizePublic(needle);
                if (text.contains(key)) return true;
            }
            return false;
        }
    }
}
