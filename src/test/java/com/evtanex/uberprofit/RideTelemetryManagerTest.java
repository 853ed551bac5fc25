/*
 * Runs one full shift through ShiftStore (start, a manual ride, pause, resume, stop, reset). With
 * training mode on, each step must land in training_events.ndjson as one JSON line, in the order
 * the steps were taken. With training mode off, the file must not appear at all.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideTelemetryManagerTest {
    private final Context context = Offers.context();

    private void runAShift() {
        ShiftStore.startShift(context, 120);
        ShiftStore.addManualRide(context, "Manual", 30, 20);
        ShiftStore.pauseOrResumeShift(context);
        ShiftStore.pauseOrResumeShift(context);
        ShiftStore.stopShift(context);
        ShiftStore.resetShift(context);
    }

    @Test
    public void shiftAndRideEventsReachTheTrainingLog() throws Exception {
        TrainingModeManager.setEnabled(context, true);
        runAShift();
        // The event log sits in the same directory as the CSV export.
        File log = new File(TrainingModeManager.exportCsvFile(context).getParentFile(), "training_events.ndjson");
        List<String> types = new ArrayList<>();
        for (String line : Files.readAllLines(log.toPath())) types.add(new JSONObject(line).getString("event_type"));
        // The order must match the calls, one event for each step.
        assertEquals(List.of("shift_start", "ride_completed", "pause", "resume", "shift_stop", "shift_reset"), types);
        String summary = TrainingModeManager.summary(context);
        assertTrue(summary.contains("Ture începute: 1\n"));
        assertTrue(summary.contains("Curse confirmate/logate: 1\n"));
        // The summary counts one pause and one resume from the two pause toggles.
        assertTrue(summary.contains("Pauze/Resume: 1/1\nStop tură: 1\n"));
    }

    @Test
    public void nothingIsWrittenWithTrainingModeOff() {
        runAShift();
        assertFalse(new File(TrainingModeManager.exportCsvFile(context).getParentFile(), "training_events.ndjson").exists());
    }
}
