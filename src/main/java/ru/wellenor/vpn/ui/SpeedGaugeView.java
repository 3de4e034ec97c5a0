/*
 * Draws a half-circle speed gauge: a track arc, a gradient progress arc swept by value over
 * maxMbps, and the value with one decimal above a unit label. setValue clamps the input and either
 * jumps to it or starts a 250 ms animator. Text and stroke sizes are recomputed from dp on every
 * draw, while the progress gradient is rebuilt only when the width changes.
 */
package ru.wellenor.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import java.util.Arrays;
import java.util.Locale;
import animation.AnimationUpdateListener;

public final class SpeedGaugeView extends View {
    public static final int MIN_VALUE;
    public float value;
    public float maxMbps = 140.0f;
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint valuePaint;
    public final Paint unitPaint;
    public final RectF arcBounds = new RectF();
    /**
     * Width the cached progress gradient was built for; -1 forces a build on the first draw.
     */
    public float lastWidth;
    /**
     * Last animator started by setValue, kept so that the next call or a detach can cancel it.
     */
    public ValueAnimator animator;

    public SpeedGaugeView(Context context) {
        super(context, null, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        this.lastWidth = -1.0f;
        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(352321535);
        this.trackPaint = trackPaint;
        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.progressPaint = progressPaint;
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(-1);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        this.valuePaint = valuePaint;
        Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(-7035976);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.unitPaint = unitPaint;
    }

    public final void setValue(float v, boolean animate) {
        // Allows 5% headroom above full scale: with maxMbps 140 the cap is 147, so the text can
        // read up to 147.0 while the arc stops at 180°. Negative input becomes 0.
        float next = RangesKt.coerceIn(v, 0.0f, this.maxMbps * 1.05f);
        ValueAnimator runningAnimator;
        if (!animate) {
            runningAnimator = this.animator;
            if (runningAnimator != null) {
                runningAnimator.cancel();
            }
            this.value = next;
            invalidate();
            return;
        }
        runningAnimator = this.animator;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        // Animates from the current field value to the clamped target over 250 ms, slowing near
        // the end. Any previous animator was cancelled just above, so two never run at once.
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{this.value, next});
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new AnimationUpdateListener(2, this));
        animator.start();
        this.animator = animator;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = (float) getWidth();
        float height = (float) getHeight();
        // Views 10 px or smaller in either direction are not drawn.
        if (!(width <= 10.0f) && !(height <= 10.0f)) {
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            // The radius is the smaller of 42% of the width and the height left after 1.4 strokes.
            // Example at 3 px/dp: the stroke is 39 px, so a 400×200 view gives min(168, 145.4) =
            // 145.4.
            float stroke = UiFactory.dpToPxFloat(context, 13.0f);
            float maxByW = width * 0.42f;
            float maxByH = height - (stroke * 1.4f);
            float radius = Math.min(maxByW, maxByH);
            float cx = width * 0.5f;
            Context context2 = getContext();
            Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
            float cy = height - UiFactory.dpToPxFloat(context2, 14.0f);
            Paint paint = this.trackPaint;
            paint.setStrokeWidth(stroke);
            this.progressPaint.setStrokeWidth(stroke);
            RectF r = this.arcBounds;
            r.set(cx - radius, cy - radius, cx + radius, cy + radius);
            if (this.lastWidth != width) {
                this.lastWidth = width;
                this.progressPaint.setShader(new LinearGradient(r.left, cy, r.right, cy, new int[]{-5745161, -10262799, -13058568}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
            }
            // Start angle 180° is the left end, and a positive sweep runs clockwise over the top
            // toward the right end.
            canvas.drawArc(r, 180.0f, 180.0f, false, paint);
            // Example: value 70 with maxMbps 140 gives fraction 0.5 and a 90° sweep up to the top.
            // Readings above full scale are clamped to 1.
            float fraction = RangesKt.coerceIn(this.value / this.maxMbps, 0.0f, 1.0f);
            // Sweeps under 0.72° are skipped (0.56 Mbps at full scale 140), since the round caps
            // would draw little more than a dot.
            if (fraction > 0.004f) {
                canvas.drawArc(r, 180.0f, 180.0f * fraction, false, this.progressPaint);
            }
            float floatValue = this.value;
            // Locale.US fixes the decimal point, so 12.345 shows as "12.3" whatever the device
            // locale.
            String text = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Float.valueOf(floatValue)}, 1));
            Intrinsics.checkNotNullExpressionValue(text, "format(...)");
            Paint valuePaint = this.valuePaint;
            Context context3 = getContext();
            Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
            valuePaint.setTextSize(UiFactory.dpToPxFloat(context3, 34.0f));
            Paint unitPaint2 = this.unitPaint;
            Context context4 = getContext();
            Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
            unitPaint2.setTextSize(UiFactory.dpToPxFloat(context4, 11.0f));
            float valueY = cy;
            Context context5 = getContext();
            Intrinsics.checkNotNullExpressionValue(context5, "getContext(...)");
            // The number's baseline sits 16 dp above the circle's centre line and the unit's
            // baseline 2 dp below it.
            valueY -= UiFactory.dpToPxFloat(context5, 16.0f);
            canvas.drawText(text, cx, valueY, valuePaint);
            float unitX = cx;
            float unitY = cy;
            Context context6 = getContext();
            Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
            unitY += UiFactory.dpToPxFloat(context6, 2.0f);
            canvas.drawText("Мбит/с", unitX, unitY, unitPaint2);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the animation so it doesn't keep running for a view that has left the window.
        ValueAnimator va = this.animator;
        if (va != null) {
            va.cancel();
        }
        super.onDetachedFromWindow();
    }

    public final float getMaxMbps() {
        return this.maxMbps;
    }

    /**
     * Only stores the new scale. It takes effect at the next setValue clamp and the next draw.
     */
    public final void setMaxMbps(float maxMbps) {
        this.maxMbps = maxMbps;
    }

    static {
        MIN_VALUE = 0;
    }
}
