/*
 * Checks the app's Android surfaces: the manifest wiring of the launcher, the accessibility and
 * OCR services and the alarm receiver; the start screen that shows only an expiry notice when the
 * guard blocks; the main shift controls once that screen is bypassed; the zone map notice; the
 * pixels of the pin view; and the accessibility service's overlay and status lifecycle. Widgets
 * are found by walking the view tree depth-first for the first one of a type whose text contains a
 * string. The tests therefore depend on visible labels, not on view ids.
 */
package com.evtanex.uberprofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The message the guard is expected to give, both as block reason and as status.
     */
    private static final String EXPIRED = "Versiunea de test a expirat. Cere un APK nou.";
    private final Context context = Offers.context();

    /** The first view of that type whose text contains the given text, or null. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // The empty string matches any text, so find(root, Button.class, "") returns the first
        // Button of all.
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) return type.cast(view);
        // A leaf that does not match ends this branch with null.
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void manifestComponentsResolve() throws Exception {
        PackageManager pm = context.getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ServiceInfo a11y = pm.getServiceInfo(new ComponentName(context, UberProfitAccessibilityService.class), PackageManager.GET_META_DATA);
        // The accessibility service must be bound through the system permission.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, a11y.permission);
        // The service's metadata holds the id of its XML config resource.
        XmlResourceParser config = context.getResources().getXml(a11y.metaData.getInt("android.accessibilityservice"));
        config.next();
        // The two next() calls move the parser onto the root element.
        config.next();
        assertEquals("accessibility-service", config.getName());
        // notificationTimeout is read from the Android namespace; 0 comes back only if the
        // attribute is missing.
        assertEquals(80, config.getAttributeIntValue("http://schemas.android.com/apk/res/android", "notificationTimeout", 0));
        ServiceInfo ocr = pm.getServiceInfo(new ComponentName(context, UberProfitOcrService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, ocr.getForegroundServiceType());
        // The alarm receiver must not be exported.
        assertFalse(pm.getReceiverInfo(new ComponentName(context, ShiftAlarmReceiver.class), 0).exported);
    }

    @Test
    public void launchedTodayTheStartShowsOnlyTheExpiry() {
        assertEquals(EXPIRED, SecurityGuard.blockReason(context));
        assertEquals(EXPIRED, SecurityGuard.status(context));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The first child of the content frame is the view the activity set, and it is expected to
        // be a bare TextView.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(EXPIRED, ((TextView) content).getText().toString());
        // No Button of any label is present on the blocked screen.
        assertNull(find(activity.getWindow().getDecorView(), Button.class, ""));
    }

    @Test
    public void behindTheCheckTheControlsRunTheShift() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // showMainScreen is called directly to get past the blocked start screen.
        activity.showMainScreen();
        View root = activity.getWindow().getDecorView();
        // The first EditText takes the shift length in hours; "2" becomes a 120-minute shift.
        find(root, EditText.class, "").setText("2");
        find(root, Button.class, "Start").performClick();
        assertEquals(120, ShiftStore.snapshot(activity).durationMinutes);
        assertTrue(find(root, TextView.class, "TURĂ ACTIVĂ\n00:01 / 02:00") != null);

        find(root, Button.class, "Pauză / Reia").performClick();
        assertTrue(ShiftStore.snapshot(activity).paused);
        assertTrue(find(root, TextView.class, "TURĂ ÎN PAUZĂ") != null);
        find(root, Button.class, "Pauză / Reia").performClick();

        ShiftStore.addManualRide(activity, "Aeroport", 45, 20);
        find(root, Button.class, "↩").performClick();
        // A single tap on ↩ only asks for a second tap, so the ride count stays at 1.
        assertTrue(find(root, TextView.class, "Apasă ↩ încă o dată") != null);
        assertEquals(1, ShiftStore.snapshot(activity).confirmedCount);

        find(root, Button.class, "Hartă zone").performClick();
        // The map button starts GoogleZoneMapActivity, as recorded by the activity shadow.
        assertEquals(GoogleZoneMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zoneMapShowsItsNotice() {
        GoogleZoneMapActivity map = Robolectric.buildActivity(GoogleZoneMapActivity.class).setup().get();
        assertTrue(find(map.getWindow().getDecorView(), TextView.class, "Zonele se calculeaza local, fara API key.") != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pinIsDrawnYellowDownItsTail() {
        SmileyAnchorView pin = new SmileyAnchorView(context);
        pin.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        pin.layout(0, 0, 200, 240);
        // Drawn twice: a redraw must look like the first draw.
        for (int draw = 0; draw < 2; draw++) {
            Bitmap bitmap = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
            pin.draw(new Canvas(bitmap));
            // The sample point is the centre column, below the middle of the 240-pixel height; it
            // must be opaque with a strong red, fairly strong green and low blue.
            int tail = bitmap.getPixel(100, 150);
            assertEquals(255, Color.alpha(tail));
            assertTrue(Color.red(tail) > 200 && Color.green(tail) > 150 && Color.blue(tail) < 80);
        }
    }

    @Test
    public void accessibilityServiceShowsThenRemovesItsOverlay() {
        UberProfitAccessibilityService service = Robolectric.setupService(UberProfitAccessibilityService.class);
        // Connecting adds exactly one overlay window and sets the waiting status.
        service.onServiceConnected();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        assertEquals("Service connected. Aștept ofertă Uber.", Offers.diag().getString("last_status", ""));
        // A blank obtained event is enough to remove the overlay.
        service.onAccessibilityEvent(AccessibilityEvent.obtain());
        assertTrue(windows.getViews().isEmpty());
        service.onInterrupt();
        // onInterrupt and onDestroy each overwrite last_status.
        assertEquals("Service interrupted", Offers.diag().getString("last_status", ""));
        service.onDestroy();
        assertEquals("Service destroyed", Offers.diag().getString("last_status", ""));
    }
}
