/*
 * Drives the screen-capture OCR service with no real capture. Each test builds an OCR pass over a
 * small blank bitmap and hands recognised text straight to the text listener. It then reads
 * notification 908, the diagnostic preferences and the trace log to see what the service made of
 * the text. The tests cover an Uber offer and a Bolt offer, a screen with no offer, confirming a
 * ride through the notification's first action, training-mode logging, a recognition failure and a
 * capture start that cannot proceed.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.mlkit.vision.text.Text;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OcrServiceTest {
    /**
     * create() runs the service's onCreate, so the service exists before any text is recognised.
     */
    private final ServiceController<UberProfitOcrService> controller = Robolectric.buildService(UberProfitOcrService.class).create();
    private final UberProfitOcrService service = controller.get();

    /** Hands recognised text to the OCR pass as ML Kit's success listener does. */
    private void recognise(String screen) {
        OcrFramePass pass = new OcrFramePass(service, Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        // The crop is the bottom 10x10 half of the 10x20 frame, taken from row 10 down.
        Bitmap crop = Bitmap.createBitmap(pass.frame, 0, 10, 10, 10);
        // The Text has the full string and no blocks, so the listener sees only the whole text;
        // the two 10s show up in the trace log as "crop 10+10".
        new OcrTextListener(pass, System.currentTimeMillis(), 10, 10, pass.frame, crop).onSuccess(new Text(screen, Collections.emptyList()));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(908);
    }

    private String shown() {
        return notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private String confirm() {
        // Replays the saved intent of the action's PendingIntent as a start command, as a tap on
        // the action would.
        controller.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        return shown();
    }

    @Test
    public void uberOfferIsScoredIntoTheNotification() {
        recognise(Offers.UBER);
        String text = shown();
        assertTrue(text.startsWith("SMARTDRIVE\n"));
        assertTrue(text.contains("RON/oră"));
        assertTrue(text.contains("PROFITABILĂ"));
        assertTrue(text.contains("\n↗ PRIMA / PORNIRE\nAI local: "));
        assertTrue(text.contains("Drop off: Sud - Giurgiului"));
        assertEquals("Confirmă cursa", notification().actions[0].title.toString());
        // The status saved in the diagnostic preferences equals the notification text, and the raw
        // OCR text is saved alongside it.
        assertEquals(text, Offers.diag().getString("last_status", ""));
        assertEquals(Offers.UBER, Offers.diag().getString("last_raw", ""));
        // The newest trace entry records the text's character count and the crop sizes.
        assertTrue(PerformanceTraceLogger.tail(service, 1).contains(Offers.UBER.length() + " caractere · crop 10+10"));
    }

    @Test
    public void boltOfferToo() {
        recognise(Offers.BOLT);
        assertTrue(shown().contains("PROFITABILĂ"));
        assertTrue(shown().contains("Drop off: Centru - Universitate / Centrul Vechi"));
    }

    @Test
    public void screenWithoutOfferKeepsWaiting() {
        // Text with no price or trip lines leaves the service waiting.
        recognise("Picking up Ana\nNavigate\n4 min");
        assertEquals("Aștept ofertă...", Offers.diag().getString("last_status", ""));
    }

    @Test
    public void confirmAddsTheRideOnce() {
        ShiftStore.startShift(service, 120);
        recognise(Offers.UBER);
        assertTrue(confirm().startsWith("Cursă adăugată."));
        // Earnings of 45.0 equal the confirmed offer's price.
        assertEquals(45.0, ShiftStore.snapshot(service).earnings, 0.001);
        // A second confirm of the same offer is reported as a duplicate, and the ride count stays
        // at 1.
        assertEquals("Cursa asta pare deja adăugată.", confirm());
        assertEquals(1, ShiftStore.snapshot(service).confirmedCount);
    }

    @Test
    public void offerSeenIsLoggedInTrainingMode() {
        TrainingModeManager.setEnabled(service, true);
        recognise(Offers.UBER);
        assertTrue(TrainingModeManager.summary(service).contains("Oferte Uber analizate: 1\n"));
    }

    @Test
    public void recognitionFailureIsLogged() {
        Bitmap frame = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        // The pass is run directly instead of through the listener; the test expects a logged
        // failure and expects the pass to recycle the frame.
        new OcrFramePass(service, frame).run();
        assertTrue(PerformanceTraceLogger.tail(service, 1).contains("Recunoaștere eșuată"));
        assertTrue(frame.isRecycled());
    }

    @Test
    public void captureThatCannotBeHadStopsTheService() {
        // The intent carries only a result code and no other capture extras; the service is
        // expected to stop itself and log that capture is unavailable.
        controller.withIntent(new Intent(service, UberProfitOcrService.class).putExtra(UberProfitOcrService.EXTRA_RESULT_CODE, -1)).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(PerformanceTraceLogger.tail(service, 1).contains("Captură indisponibilă"));
    }
}
