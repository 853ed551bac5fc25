package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

/**
 * One OCR pass over a captured frame. OcrTextListener hands the recognised text back to
 * onTextRecognized.
 */
public final class OcrFramePass implements Runnable {
    private static final String PREFS = "uber_profit_diag";

    final UberProfitOcrService service;
    final Bitmap frame;

    OcrFramePass(UberProfitOcrService service, Bitmap frame) {
        this.service = service;
        this.frame = frame;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // The offer card shows in the lower half of the screen, so only that half is read.
        int cropTop = frame.getHeight() / 2;
        int cropHeight = frame.getHeight() - cropTop;
        Bitmap crop = Bitmap.createBitmap(frame, 0, cropTop, frame.getWidth(), cropHeight);
        try {
            service.recognizer().process(InputImage.fromBitmap(crop, 0))
                    .addOnSuccessListener(new OcrTextListener(this, startTime, cropTop, cropHeight, frame, crop))
                    .addOnFailureListener(error -> fail(error, crop));
        } catch (Throwable error) {
            fail(error, crop);
        }
    }

    private void fail(Throwable error, Bitmap crop) {
        PerformanceTraceLogger.log(service, "OCR", "Recunoaștere eșuată: " + error.getClass().getSimpleName() + " " + error.getMessage());
        crop.recycle();
        frame.recycle();
    }

    public void onTextRecognized(long startTime, int cropTop, int cropHeight, Bitmap frame, Bitmap crop, Text text) {
        String raw = text == null ? "" : text.getText();
        try {
            UberOfferParser.Result parsed = SmartDriveOfferParser.parse(raw);
            if (parsed == null) {
                saveDiagnostic("Aștept ofertă...", raw);
                return;
            }
            UberOfferParser.Result offer = TimeAdjustmentManager.apply(service, parsed);
            ShiftStore.Impact impact = ShiftStore.computeImpact(service, offer);
            StringBuilder sb = new StringBuilder(offer.overlayText())
                    .append('\n').append(impact.arrow).append(' ').append(impact.label)
                    .append('\n').append(IntelligenceScoreManager.overlayText(service, offer,
                            OperatingZoneManager.evaluateDropoffLine(service, offer.dropoffAddress)));
            String home = HomeProximityManager.evaluate(service, offer.dropoffAddress).label;
            if (home.length() > 0) sb.append('\n').append(home);
            String north = NorthAvoidRules.evaluate(offer.pickupAddress, offer.dropoffAddress).label;
            if (north.length() > 0) sb.append('\n').append(north);
            service.showOffer(offer, sb.toString());
            saveDiagnostic(sb.toString(), raw);
            TrainingModeManager.logOfferSeen(service, offer, impact);
        } finally {
            PerformanceTraceLogger.log(service, "OCR", (System.currentTimeMillis() - startTime) + " ms · " + raw.length()
                    + " caractere · crop " + cropTop + "+" + cropHeight);
            frame.recycle();
            crop.recycle();
        }
    }

    private void saveDiagnostic(String status, String raw) {
        SharedPreferences sp = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
                .putString("last_status", status)
                .putString("last_raw", raw)
                .putLong("last_update", System.currentTimeMillis())
                .apply();
    }
}
