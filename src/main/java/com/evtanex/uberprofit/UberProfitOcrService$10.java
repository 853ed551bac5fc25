package com.evtanex.uberprofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

/**
 * One OCR pass over a captured frame. OcrTextListener hands the recognised text back to the
 * lambda method below, whose name it calls.
 */
public final class UberProfitOcrService$10 implements Runnable {
    private static final String PREFS = "uber_profit_diag";

    final UberProfitOcrService service;
    final Bitmap bitmap;

    UberProfitOcrService$10(UberProfitOcrService service, Bitmap bitmap) {
        this.service = service;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // The offer card shows in the lower half of the screen, so only that half is read.
        int first = bitmap.getHeight() / 2;
        int second = bitmap.getHeight() - first;
        Bitmap crop = Bitmap.createBitmap(bitmap, 0, first, bitmap.getWidth(), second);
        try {
            service.recognizer().process(InputImage.fromBitmap(crop, 0))
                    .addOnSuccessListener(new OcrTextListener(this, startTime, first, second, bitmap, crop))
                    .addOnFailureListener(error -> fail(error, crop));
        } catch (Throwable error) {
            fail(error, crop);
        }
    }

    private void fail(Throwable error, Bitmap crop) {
        PerformanceTraceLogger.log(service, "OCR", "Recunoaștere eșuată: " + error.getClass().getSimpleName() + " " + error.getMessage());
        crop.recycle();
        bitmap.recycle();
    }

    public void _lambda$run$0$com_evtanex_uberprofit_UberProfitOcrService$10(long startTime, int first, int second, Bitmap bitmap, Bitmap secondBitmap, Text text) {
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
                    + " caractere · crop " + first + "+" + second);
            bitmap.recycle();
            secondBitmap.recycle();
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
