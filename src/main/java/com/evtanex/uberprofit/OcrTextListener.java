/*
 * Adapts an ML Kit text-recognition success callback into a call on OcrFramePass. It carries the
 * start time, crop offset and height, and both bitmaps that were captured when recognition
 * started, because the callback itself receives only the recognized Text.
 */
package com.evtanex.uberprofit;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

public final class OcrTextListener implements OnSuccessListener<Text> {
    public final OcrFramePass owner;
    public final long startTime;
    public final int cropTop;
    public final int cropHeight;
    public final Bitmap frame;
    public final Bitmap crop;

    public OcrTextListener(OcrFramePass owner, long startTime, int cropTop, int cropHeight, Bitmap frame, Bitmap crop) {
        this.owner = owner;
        this.startTime = startTime;
        this.cropTop = cropTop;
        this.cropHeight = cropHeight;
        this.frame = frame;
        this.crop = crop;
    }

    @Override
    public final void onSuccess(Text result) {
        this.owner.onTextRecognized(this.startTime, this.cropTop, this.cropHeight, this.frame, this.crop, result);
    }
}
