package com.evtanex.uberprofit;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/**
 * Carries the values captured when the OCR task started and hands them, with the recognised text,
 * back to owner.
 */
public final class OcrTextListener implements OnSuccessListener {
    public final UberProfitOcrService$10 owner;
    public final long startTime;
    public final int first;
    public final int second;
    public final Bitmap bitmap;
    public final Bitmap secondBitmap;

    public OcrTextListener(UberProfitOcrService$10 owner, long startTime, int first, int second, Bitmap bitmap, Bitmap secondBitmap) {
        this.owner = owner;
        this.startTime = startTime;
        this.first = first;
        this.second = second;
        this.bitmap = bitmap;
        this.secondBitmap = secondBitmap;
    }

    @Override
    public final void onSuccess(Object result) {
        this.owner._lambda$run$0$com_evtanex_uberprofit_UberProfitOcrService$10(this.startTime, this.first, this.second, this.bitmap, this.secondBitmap, (Text) result);
    }
}
