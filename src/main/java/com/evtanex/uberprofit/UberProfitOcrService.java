package com.evtanex.uberprofit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Reads ride offers off the screen: captures it through MediaProjection every 1.5 s and hands each
 * frame to OcrFramePass for text recognition. The offer, its score and a "Confirmă cursa" action
 * are shown in this service's notification.
 */
public class UberProfitOcrService extends Service {
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_DATA = "data";
    public static final String ACTION_CONFIRM = "com.evtanex.uberprofit.action.CONFIRM_RIDE";

    private static final String CHANNEL_ID = "uber_profit_ocr";
    private static final int NOTIFICATION_ID = 908;
    private static final long INTERVAL_MS = 1500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::capture;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private TextRecognizer recognizer;
    private UberOfferParser.Result lastOffer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONFIRM.equals(intent.getAction())) {
            // The offer stays, so a repeated confirm reaches the store's own duplicate check.
            showNotification(ShiftStore.addConfirmedRide(this, lastOffer).message, lastOffer != null);
            return START_NOT_STICKY;
        }
        if (projection != null || intent == null) return START_NOT_STICKY;
        try {
            // The projection may only be taken while a mediaProjection foreground service runs.
            Notification waiting = buildNotification("Aștept ofertă...", false);
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, waiting, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(NOTIFICATION_ID, waiting);
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), (Intent) intent.getParcelableExtra(EXTRA_DATA));
            if (projection == null) throw new IllegalStateException("MediaProjection refuzat");
            // From API 34 a callback must be registered before the virtual display is made.
            projection.registerCallback(new ProjectionStop(this), handler);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
            display = projection.createVirtualDisplay("smartdrive-ocr", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            handler.postDelayed(tick, INTERVAL_MS);
        } catch (Throwable error) {
            PerformanceTraceLogger.log(this, "OCR", "Captură indisponibilă: " + error.getClass().getSimpleName() + " " + error.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) projection.stop();
        if (recognizer != null) recognizer.close();
        super.onDestroy();
    }

    TextRecognizer recognizer() {
        if (recognizer == null) recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        return recognizer;
    }

    void showOffer(UberOfferParser.Result offer, String text) {
        lastOffer = offer;
        showNotification(text, true);
    }

    private void capture() {
        Bitmap frame = null;
        try (Image image = reader.acquireLatestImage()) {
            if (image != null) frame = toBitmap(image);
        } catch (Throwable error) {
            PerformanceTraceLogger.log(this, "OCR", "Cadru ilizibil: " + error.getClass().getSimpleName());
        }
        if (frame != null) new OcrFramePass(this, frame).run();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    private static Bitmap toBitmap(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded past the image width; the padding is cut off after the copy.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
        if (frame != padded) padded.recycle();
        return frame;
    }

    private void showNotification(String text, boolean confirmable) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(text, confirmable));
    }

    private Notification buildNotification(String text, boolean confirmable) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SmartDrive OCR", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Oferta citită de pe ecran și scorul ei.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, 9081, new Intent(this, MainActivity.class), flags);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("SmartDrive OCR")
                .setContentText(text.split("\n", 2)[0])
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (confirmable) {
            Intent confirm = new Intent(this, UberProfitOcrService.class).setAction(ACTION_CONFIRM);
            builder.addAction(android.R.drawable.ic_input_add, "Confirmă cursa", PendingIntent.getService(this, 9082, confirm, flags));
        }
        return builder.build();
    }

    /**
     * The user or the system ended the capture, so the service ends too.
     */
    private static final class ProjectionStop extends MediaProjection.Callback {
        private final UberProfitOcrService service;

        ProjectionStop(UberProfitOcrService service) {
            this.service = service;
        }

        @Override
        public void onStop() {
            service.stopSelf();
        }
    }
}
