/*
 * Draws a yellow map pin carrying a dark steering wheel, scaled to the view's size. Each onDraw
 * rebuilds the pin path and paints, in order, a blurred shadow, a vertical gradient fill, a thin
 * outline and a white sheen on the upper left. It then draws the wheel ring, arc, spokes and hub.
 * Paints and paths are fields reused across frames, so each draw resets the state it changes.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class SmileyAnchorView extends View {
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pinPath = new Path();
    private final Path highlightPath = new Path();
    private final RectF wheelArc = new RectF();

    public SmileyAnchorView(Context context) {
        super(context);
        // Software rendering is used so the setShadowLayer blur on the shadow paint is drawn under
        // the pin path.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        setElevation(dp(14));

        shadowPaint.setColor(Color.argb(120, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.FILL);
        // The shadow is a 120-alpha black fill whose blur adds a 10 dp spread, offset 4 dp down on
        // top of the 3 dp canvas shift in onDraw.
        shadowPaint.setShadowLayer(dp(10), 0, dp(4), Color.argb(150, 0, 0, 0));

        wheelPaint.setAntiAlias(true);
        wheelPaint.setColor(Color.rgb(28, 28, 30));
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeCap(Paint.Cap.ROUND);
        wheelPaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w * 0.50f;
        float baseCy = h * 0.39f;
        // Geometry is relative to the smaller side. In a 100 by 100 view, the head has radius 38
        // centred at y 39, reaching y 1 at the top, and the tail ends at y 94.
        float r = Math.min(w, h) * 0.38f;

        pinPath.reset();
        pinPath.addCircle(cx, baseCy, r, Path.Direction.CW);
        // The tail runs right to left, the circle's way round, so the non-zero fill keeps their
        // overlap filled. The tail tip sits at 94% of the height, so the pin fills the view
        // vertically.
        pinPath.moveTo(cx + r * 0.56f, baseCy + r * 0.54f);
        pinPath.quadTo(cx, h * 0.94f, cx - r * 0.56f, baseCy + r * 0.54f);
        pinPath.close();

        canvas.save();
        canvas.translate(0f, dp(3));
        canvas.drawPath(pinPath, shadowPaint);
        canvas.restore();

        pinPaint.setStyle(Paint.Style.FILL);
        // The outline below leaves its translucent colour on pinPaint, and that alpha would fade
        // the gradient on every later draw.
        pinPaint.setAlpha(255);
        pinPaint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{Color.rgb(255, 236, 0), Color.rgb(255, 206, 0), Color.rgb(232, 164, 0)},
                new float[]{0f, 0.58f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawPath(pinPath, pinPaint);
        // Clearing the shader lets the outline stroke below use its plain colour.
        pinPaint.setShader(null);

        pinPaint.setStyle(Paint.Style.STROKE);
        pinPaint.setStrokeWidth(dp(1));
        pinPaint.setColor(Color.argb(145, 120, 82, 0));
        canvas.drawPath(pinPath, pinPaint);

        highlightPath.reset();
        highlightPath.moveTo(cx - r * 0.52f, baseCy - r * 0.54f);
        highlightPath.quadTo(cx - r * 0.12f, baseCy - r * 0.86f, cx + r * 0.48f, baseCy - r * 0.45f);
        highlightPath.quadTo(cx + r * 0.22f, baseCy - r * 0.18f, cx - r * 0.28f, baseCy - r * 0.18f);
        highlightPath.quadTo(cx - r * 0.50f, baseCy - r * 0.28f, cx - r * 0.52f, baseCy - r * 0.54f);
        // The sheen fades from 90-alpha white at the top of the head to transparent at its centre
        // line.
        highlightPaint.setShader(new LinearGradient(
                0, baseCy - r, 0, baseCy,
                Color.argb(90, 255, 255, 255), Color.argb(0, 255, 255, 255),
                Shader.TileMode.CLAMP
        ));
        canvas.drawPath(highlightPath, highlightPaint);
        highlightPaint.setShader(null);

        // The ring radius is 53% of the head radius, and stroke widths have a dp floor. With r at
        // 38 px and density 2, the ring stroke is 8 px, since 18% of about 20 px is only 3.6.
        float wheelR = r * 0.53f;
        float wheelCy = baseCy + r * 0.02f;
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeWidth(Math.max(dp(4), wheelR * 0.18f));
        canvas.drawCircle(cx, wheelCy, wheelR, wheelPaint);

        wheelPaint.setStrokeWidth(Math.max(dp(3), wheelR * 0.13f));
        wheelArc.set(cx - wheelR * 0.78f, wheelCy - wheelR * 0.78f, cx + wheelR * 0.78f, wheelCy + wheelR * 0.78f);
        // Angles run clockwise from three o'clock, so the 140-degree sweep from 200 degrees spans
        // the wheel's upper part at 78% of its radius.
        canvas.drawArc(wheelArc, 200f, 140f, false, wheelPaint);
        // Three spokes leave the centre: one straight down and two angled down to the left and
        // right.
        canvas.drawLine(cx, wheelCy + wheelR * 0.05f, cx, wheelCy + wheelR * 0.68f, wheelPaint);
        canvas.drawLine(cx - wheelR * 0.08f, wheelCy + wheelR * 0.12f, cx - wheelR * 0.58f, wheelCy + wheelR * 0.50f, wheelPaint);
        canvas.drawLine(cx + wheelR * 0.08f, wheelCy + wheelR * 0.12f, cx + wheelR * 0.58f, wheelCy + wheelR * 0.50f, wheelPaint);

        fillPaint.setColor(Color.rgb(28, 28, 30));
        // The hub uses the ring's stroke width as its radius and sits 2% of the wheel radius below
        // the wheel centre.
        canvas.drawCircle(cx, wheelCy + wheelR * 0.02f, Math.max(dp(4), wheelR * 0.18f), fillPaint);
    }

    private int dp(int value) {
        // Converts dp to whole pixels through the display density, rounding to nearest, so dp(3)
        // at density 2.75 gives 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
