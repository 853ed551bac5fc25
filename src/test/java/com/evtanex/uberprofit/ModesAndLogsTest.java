/*
 * Exercises the test-mode switch and its session id, the training-mode exports, the AI advisor's
 * offline path and endpoint check with its learning log, and the rotating debug trace log. Each
 * test calls the managers' static methods and then reads their preferences or files directly to
 * see what was written. A small CSV splitter lets the training test check that every row has as
 * many cells as the header, even when a cell holds quoted commas. The opening assertions of each
 * test assume no earlier mode or log state.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModesAndLogsTest {
    /**
     * Every manager call below takes this application context to reach its preferences and files.
     */
    private final Context context = Offers.context();

    /** Splits one CSV row, keeping commas inside quoted cells. */
    private static List<String> cells(String row) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            // A doubled quote inside a quoted cell is kept as both characters and i skips the
            // second one, so the quote toggle is not flipped; the input "a""b" gives the single
            // cell a""b.
            if (c == '"' && quoted && i + 1 < row.length() && row.charAt(i + 1) == '"') cell.append(c + "" + row.charAt(++i));
            else if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) {
                // A comma splits cells only outside quotes.
                out.add(cell.toString());
                cell.setLength(0);
            } else cell.append(c);
        }
        // The last cell has no trailing comma, so it is added after the loop; an empty row gives
        // one empty cell.
        out.add(cell.toString());
        return out;
    }

    @Test
    public void testModeKeepsItsSessionAcrossOffAndOn() {
        // Test mode starts off, and its banner is empty.
        assertEquals("Test Mode: OFF", TestModeManager.status(context));
        assertEquals("", TestModeManager.banner(context));
        TestModeManager.setEnabled(context, true);
        String session = TestModeManager.sessionId(context);
        // The session id taken while on must survive a switch off and back on.
        TestModeManager.setEnabled(context, false);
        TestModeManager.setEnabled(context, true);
        assertEquals(session, TestModeManager.sessionId(context));
        assertTrue(TestModeManager.status(context).startsWith("Test Mode: ON\nSesiune: " + session + "\n"));
        assertEquals("TEST MODE · nu afectează metricele", TestModeManager.banner(context));
    }

    @Test
    public void trainingFilesHoldEveryEventInLine() throws Exception {
        UberOfferParser.Result offer = UberOfferParser.parse(Offers.UBER);
        // This call is made while training mode is still off, so no CSV file may appear yet.
        TrainingModeManager.logOfferSeen(context, offer, ShiftStore.computeImpact(context, offer));
        assertFalse(TrainingModeManager.exportCsvFile(context).exists());

        TrainingModeManager.setEnabled(context, true);
        // With training on, one seen event and one decision event give a header plus two rows,
        // three lines in all.
        TrainingModeManager.logOfferSeen(context, offer, ShiftStore.computeImpact(context, offer));
        // The reason holds a comma and quotes, so the CSV escaping must keep this row's cell count
        // equal to the header's.
        TrainingModeManager.logOfferDecision(context, "offer_rejected", "prea departe, \"nord\"");
        List<String> rows = Files.readAllLines(TrainingModeManager.exportCsvFile(context).toPath());
        List<String> header = cells(rows.get(0));
        assertEquals(3, rows.size());
        for (String row : rows.subList(1, 3)) assertEquals(header.size(), cells(row).size());
        List<String> seen = cells(rows.get(1));
        // Cells are looked up by header name, so the test does not fix the column order.
        assertEquals("offer_seen", seen.get(header.indexOf("event_type")));
        // 45.0 is the price from the screen's "45,00 RON".
        assertEquals("45.0", seen.get(header.indexOf("offer_price_ron")));
        assertEquals("PROFITABILĂ", seen.get(header.indexOf("verdict")));
        assertEquals("PRIMA / PORNIRE", seen.get(header.indexOf("impact_label")));

        JSONArray export = new JSONArray(new String(Files.readAllBytes(TrainingModeManager.exportJsonFile(context).toPath()), "UTF-8"));
        assertEquals(2, export.length());
        // Index 1 is the decision event; its reason comes back from JSON with its comma and quotes
        // intact.
        assertEquals("prea departe, \"nord\"", export.getJSONObject(1).getString("decision_reason"));
        String report = new String(Files.readAllBytes(TrainingModeManager.reportFile(context).toPath()), "UTF-8");
        assertTrue(report.contains("Oferte Uber analizate: 1\nCurse confirmate/logate: 0\nOferte respinse manual/viitor: 1\n"));
        assertTrue(report.contains("Checklist curent:\nUBER PROFIT CHECKLIST"));

        // Clearing deletes the exported files but leaves training mode on.
        TrainingModeManager.clear(context);
        assertFalse(TrainingModeManager.exportCsvFile(context).exists());
        assertTrue(TrainingModeManager.isEnabled(context));
    }

    @Test
    public void advisorSendsNothingWithServerSyncOff() throws Exception {
        UberOfferParser.Result offer = UberOfferParser.parse(Offers.UBER);
        // No server URL is set yet, so the request can only be handled locally.
        AiAdvisorManager.requestIfNeeded(context, offer, "Drop: zona ta", null);
        assertTrue(AiAdvisorManager.debugStatus(context).endsWith("Debug: server sync neconfigurat"));
        assertEquals("AI Advisor: local activ", AiAdvisorManager.cachedLine(context, offer));
        // Disabling the advisor blanks its cached line for the same offer.
        AiAdvisorManager.setEnabled(context, false);
        assertEquals("", AiAdvisorManager.cachedLine(context, offer));

        assertEquals("", AiAdvisorManager.endpoint(context));
        // A plain http URL is rejected, so the endpoint stays empty.
        context.getSharedPreferences("uber_profit_ai", Context.MODE_PRIVATE).edit().putString("ai_advisor_url", "http://ai.local/api").apply();
        assertEquals("", AiAdvisorManager.endpoint(context));
        // An https URL is accepted, with the trailing space trimmed.
        context.getSharedPreferences("uber_profit_ai", Context.MODE_PRIVATE).edit().putString("ai_advisor_url", "https://ai.local/api ").apply();
        assertEquals("https://ai.local/api", AiAdvisorManager.endpoint(context));

        // The advisor is already disabled here, yet the learning logger still appends exactly one
        // NDJSON line.
        AiLearningLogger.logDecision(context, offer, "Drop: zona ta", null, false, "offline");
        File dir = new File(context.getExternalFilesDir(null), "uber_profit_ai_learning");
        assertEquals(1, Files.readAllLines(new File(dir, "ai_learning.ndjson").toPath()).size());
        assertTrue(AiLearningLogger.summary(context).endsWith("ai_learning.csv: 1 decizii"));
    }

    @Test
    public void debugLogKeepsItsTailRotatesAndClears() throws Exception {
        // Five entries are logged; tail(2) must return only the last two, with the newest last.
        for (int i = 1; i <= 5; i++) PerformanceTraceLogger.log(context, "OCR", "linia " + i);
        String tail = PerformanceTraceLogger.tail(context, 2);
        assertEquals(2, tail.split("\n").length);
        assertTrue(tail.endsWith("| OCR | linia 5"));

        File file = PerformanceTraceLogger.logFile(context);
        // 360,000 'x' characters are appended straight to the log file, so that the next log call
        // rotates it.
        try (FileWriter big = new FileWriter(file, true)) {
            // A new char array is all '\0', which replace turns into 'x'.
            big.write(new String(new char[360_000]).replace('\0', 'x'));
        }
        PerformanceTraceLogger.log(context, "OCR", "după rotire");
        // The rotated file keeps the padding, so it is longer than 350,000 bytes, and the fresh
        // file ends with the new entry.
        assertTrue(new File(file.getParentFile(), "smartdrive-debug.log.1").length() > 350_000);
        assertTrue(PerformanceTraceLogger.tail(context, 10).endsWith("| OCR | după rotire"));
        PerformanceTraceLogger.clear(context);
        // After clear, tail returns a placeholder message instead of an empty string.
        assertEquals("Nu există încă loguri.", PerformanceTraceLogger.tail(context, 10));
    }
}
