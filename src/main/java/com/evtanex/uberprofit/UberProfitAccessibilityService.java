/*
 * Runs as an accessibility service that asks for every event type, including unimportant views,
 * interactive windows and view ids, and draws a small draggable status box as an accessibility
 * overlay. The box is shown once on connect and removed on each incoming event. Its position is
 * saved to the shared "uber_profit_diag" preferences while dragging and reloaded whenever the box
 * is re-added. Helper methods gather text from a single event or from the node trees of all
 * windows, skipping this app's own package and any line that looks like the overlay's own output.
 * Status messages go to last_status, last_raw and last_update in the same preferences.
 */
package com.evtanex.uberprofit;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UberProfitAccessibilityService extends AccessibilityService {
    private static final String PREFS = "uber_profit_diag";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private LinearLayout overlayView;
    private TextView overlayText;
    private WindowManager.LayoutParams overlayParams;
    private long lastUpdateMs = 0L;
    /**
     * Holds the text last shown, used to skip redundant overlay updates while the box is attached.
     */
    private String lastOverlayText = "";
    private String lastEventText = "";

    /**
     * Drag state: the pointer and window position captured on ACTION_DOWN, used as the base for
     * each ACTION_MOVE.
     */
    private float dragStartX = 0f;
    private float dragStartY = 0f;
    private int initialX = 0;
    private int initialY = 0;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Must be set before showDiagnosticOverlay below, which does nothing while windowManager
        // is null.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                    | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                    | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            // Events of the same type are delivered at most once per 80 ms.
            info.notificationTimeout = 80;
            setServiceInfo(info);
        }

        showDiagnosticOverlay("UBER PROFIT ON\nAștept ofertă...", Color.rgb(85, 85, 85));
        saveDiagnostic("Service connected. Aștept ofertă Uber.", "");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The overlay is not drawn over other apps; remove it on every event.
        removeOverlay();
    }

    @Override
    public void onInterrupt() {
        saveDiagnostic("Service interrupted", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeOverlay();
        saveDiagnostic("Service destroyed", "");
    }

    private String readEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        try {
            CharSequence packageName = event.getPackageName();
            // Events from this app are dropped so the overlay's own text is never read back in.
            if (packageName != null && getPackageName().contentEquals(packageName)) return "";

            List<CharSequence> evText = event.getText();
            if (evText != null) {
                for (CharSequence cs : evText) appendLine(sb, cs);
            }
            appendLine(sb, event.getContentDescription());
            appendLine(sb, event.getClassName());
        } catch (Exception ignored) { }
        // Re-splits the joined text into trimmed non-empty lines, which drops blank lines inside
        // multi-line values and the final newline.
        return cleanOwnOverlayText(sb.toString());
    }

    /**
     * The active window is read first, then every window. The shared seen set stops text already
     * taken from the active window from being repeated.
     */
    private String readVisibleText() {
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new HashSet<>();

        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) {
                collectText(root, sb, 0, seen);
                // Each root node is recycled after its whole subtree has been walked.
                root.recycle();
            }
        } catch (Exception ignored) { }

        try {
            List<AccessibilityWindowInfo> windows = getWindows();
            if (windows != null) {
                for (AccessibilityWindowInfo win : windows) {
                    if (win == null) continue;
                    AccessibilityNodeInfo root = win.getRoot();
                    if (root != null) {
                        collectText(root, sb, 0, seen);
                        root.recycle();
                    }
                }
            }
        } catch (Exception ignored) { }

        return cleanOwnOverlayText(sb.toString());
    }

    private void collectText(AccessibilityNodeInfo node, StringBuilder sb, int depth, Set<String> seen) {
        // Depth is capped at 80 levels to bound recursion on very deep trees; deeper nodes are
        // silently skipped.
        if (node == null || depth > 80) return;
        try {
            CharSequence packageName = node.getPackageName();
            // A node from this app is skipped together with its whole subtree.
            if (packageName != null && getPackageName().contentEquals(packageName)) return;

            appendUniqueLine(sb, node.getText(), seen);
            appendUniqueLine(sb, node.getContentDescription(), seen);

            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    collectText(child, sb, depth + 1, seen);
                    // Each child is recycled once its own subtree is done, so only the nodes on
                    // the current path are held.
                    try { child.recycle(); } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
    }

    private void appendLine(StringBuilder sb, CharSequence value) {
        if (value == null) return;
        String s = value.toString().trim();
        if (s.length() == 0) return;
        if (isOwnOverlayLine(s)) return;
        sb.append(s).append('\n');
    }

    private void appendUniqueLine(StringBuilder sb, CharSequence value, Set<String> seen) {
        if (value == null) return;
        String s = value.toString().trim();
        if (s.length() == 0) return;
        if (isOwnOverlayLine(s)) return;
        // Deduplication ignores case, so "Pret" and "PRET" are kept once, in the form seen first.
        String key = s.toLowerCase();
        if (seen.contains(key)) return;
        seen.add(key);
        sb.append(s).append('\n');
    }

    /**
     * Matches substrings of the lowercased text, so any line containing a marker anywhere is
     * dropped, such as "Trip=5" or "UBER PROFIT ON".
     */
    private boolean isOwnOverlayLine(String value) {
        String lower = value.toLowerCase();
        return lower.contains("uber profit")
                || lower.contains("astept oferta")
                || lower.contains("aștept ofertă")
                || lower.contains("pret=")
                || lower.contains("min=")
                || lower.contains("away=")
                || lower.contains("trip=")
                || lower.contains("raw:");
    }

    private String cleanOwnOverlayText(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder();
        // Splits on \n or \r\n; a lone \r stays inside its line.
        String[] lines = input.split("\\r?\\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) continue;
            if (isOwnOverlayLine(trimmed)) continue;
            sb.append(trimmed).append('\n');
        }
        return sb.toString().trim();
    }

    private void showDiagnosticOverlay(String text, int bg) {
        if (windowManager == null) return;
        // Unchanged text on an attached view is a no-op. Once the view has been removed, the same
        // text re-adds it.
        if (text.equals(lastOverlayText) && overlayView != null && overlayView.getParent() != null) return;
        lastOverlayText = text;

        if (overlayView == null) {
            overlayView = new LinearLayout(this);
            overlayView.setOrientation(LinearLayout.VERTICAL);
            overlayView.setPadding(dp(10), dp(8), dp(10), dp(8));
            overlayView.setGravity(Gravity.CENTER);

            overlayText = new TextView(this);
            overlayText.setTextColor(Color.WHITE);
            overlayText.setTextSize(13.0f);
            overlayText.setGravity(Gravity.CENTER);
            overlayText.setTypeface(Typeface.DEFAULT_BOLD);
            overlayView.addView(overlayText);

            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touches are ignored until the view has been added and its params exist.
                    if (overlayParams == null || windowManager == null) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dragStartX = event.getRawX();
                            dragStartY = event.getRawY();
                            initialX = overlayParams.x;
                            initialY = overlayParams.y;
                            // Returning true on ACTION_DOWN is what makes the view receive the
                            // following MOVE and UP events.
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int dx = Math.round(event.getRawX() - dragStartX);
                            int dy = Math.round(event.getRawY() - dragStartY);
                            // The new position is the start position plus the finger's offset. A
                            // start of (28, 168) dragged by (40, -200) gives (68, 0), because y is
                            // kept at 0 or more; x is not bounded.
                            overlayParams.x = initialX + dx;
                            overlayParams.y = Math.max(0, initialY + dy);
                            try {
                                windowManager.updateViewLayout(overlayView, overlayParams);
                                // The position is saved on every move as well as on release.
                                saveOverlayPosition(overlayParams.x, overlayParams.y);
                            } catch (Exception ignored) { }
                            return true;
                        case MotionEvent.ACTION_UP:
                            saveOverlayPosition(overlayParams.x, overlayParams.y);
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }

        overlayText.setText(text);
        overlayView.setBackgroundColor(bg);

        // Fresh params are made each time the view is re-added, reading the last saved position,
        // so a removed box reappears where it was left.
        if (overlayView.getParent() == null) {
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            overlayParams.gravity = Gravity.TOP | Gravity.START;
            overlayParams.x = loadOverlayX();
            overlayParams.y = loadOverlayY();

            try {
                windowManager.addView(overlayView, overlayParams);
            } catch (Exception e) {
                // A failed add is recorded as the status rather than thrown.
                saveDiagnostic("Nu pot afișa overlay: " + e.getMessage(), "");
            }
        } else if (overlayParams != null) {
            try { windowManager.updateViewLayout(overlayView, overlayParams); } catch (Exception ignored) { }
        }
    }

    private void removeOverlay() {
        // Only detaches the view; overlayView and overlayText are kept and reused by the next
        // showDiagnosticOverlay.
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            try { windowManager.removeView(overlayView); } catch (Exception ignored) { }
        }
    }

    /**
     * Any verdict other than GREEN and YELLOW is shown red.
     */
    private int colorFor(UberOfferParser.Verdict v) {
        switch (v) {
            case GREEN: return Color.rgb(18, 140, 65);
            case YELLOW: return Color.rgb(210, 150, 0);
            default: return Color.rgb(190, 38, 38);
        }
    }

    /**
     * Writes all three keys in one edit, storing raw as given.
     */
    private void saveDiagnostic(String status, String raw) {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp.edit()
                    .putString("last_status", status)
                    .putString("last_raw", raw)
                    .putLong("last_update", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) { }
    }

    private String safeSnippet(String text) {
        if (text == null) return "";
        String t = text.replace('\r', '\n').trim();
        // Text is capped at 2200 characters plus a "\n..." marker. Because \r becomes \n, a \r\n
        // pair counts as two line breaks.
        if (t.length() <= 2200) return t;
        return t.substring(0, 2200) + "\n...";
    }

    private String oneLineSnippet(String text, int max) {
        if (text == null) return "";
        // Collapses all whitespace to single spaces, so "a\r\n  b" becomes "a b". Longer text
        // keeps the first max characters plus "...".
        String t = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return t.length() <= max ? t : t.substring(0, max) + "...";
    }

    private void saveOverlayPosition(int x, int y) {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp.edit().putInt("overlay_x", x).putInt("overlay_y", y).apply();
        } catch (Exception ignored) { }
    }

    private int loadOverlayX() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The default of 14 dp from the left, and 84 dp from the top below, applies until a
            // drag has saved a position.
            return sp.getInt("overlay_x", dp(14));
        } catch (Exception ignored) { return dp(14); }
    }

    private int loadOverlayY() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return sp.getInt("overlay_y", dp(84));
        } catch (Exception ignored) { return dp(84); }
    }

    private int dp(int value) {
        // Rounds to whole pixels: 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
