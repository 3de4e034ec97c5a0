/*
 * Draws a small lamp of three horizontal colour bands inside a rounded rectangle inset by 1 dp,
 * with a diagonal shine gradient over the bands and a thin border around them. The band colours
 * come from one of two sets, chosen by the dark flag fixed at construction. The shine shader is
 * cached and rebuilt only when the width changes.
 */
package ru.wellenor.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

public final class StatusLightView extends View {
    public final boolean dark;
    public final Paint bandPaint;
    public final Paint shinePaint;
    public final Paint borderPaint;
    public final RectF bounds;
    public final Path clipPath;
    /**
     * -1 makes the first draw build the shine shader.
     */
    public float lastWidth;

    public StatusLightView(Context context, boolean darkMode) {
        super(context);
        this.dark = darkMode;
        this.bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.clipPath = new Path();
        this.bounds = new RectF();
        this.lastWidth = -1.0f;
        Paint borderPaint = this.borderPaint;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(704643071);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = (float) getWidth();
        float height = (float) getHeight();
        if (!(width <= 2.0f) && !(height <= 2.0f)) {
            Paint paint;
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            // A 1 dp inset on every side keeps the 1 dp border, whose stroke is centred on the
            // lamp's edge, inside the view.
            float chrome = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
            Context context2 = getContext();
            Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
            float maskBorderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, context2.getResources().getDisplayMetrics());
            RectF lamp = this.bounds;
            lamp.set(chrome, chrome, width - chrome, height - chrome);
            paint = this.shinePaint;
            if (this.lastWidth != width) {
                this.lastWidth = width;
                paint.setShader(new LinearGradient(0.0f, 0.0f, width, height, new int[]{1207959551, 100663295, 771751936}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
            }
            // The save and restore around the bands and shine give them rounded corners, while the
            // border drawn after restore is not clipped.
            canvas.save();
            Path path = this.clipPath;
            path.reset();
            path.addRoundRect(lamp, maskBorderRadius, maskBorderRadius, Path.Direction.CW);
            canvas.clipPath(path);
            // Example: a 90 px view at 3 px/dp has lamp rows 3 to 87 and a third of 28, giving
            // bands 3–32, 31–60 and 59–87. The extra pixel on the top two bands makes neighbours
            // overlap, so no gap shows between them.
            float third = lamp.height() / 3.0f;
            Paint paint2;
            if (this.dark) {
                paint2 = this.bandPaint;
                paint2.setColor(-2349530);
                float topBandLeft = lamp.left;
                float topBandTop = lamp.top;
                canvas.drawRect(topBandLeft, topBandTop, lamp.right, topBandTop + third + 1.0f, paint2);
                paint2.setColor(-460036);
                float middleBandLeft = lamp.left;
                float middleBandTop = lamp.top;
                canvas.drawRect(middleBandLeft, third + middleBandTop, lamp.right, (middleBandTop + (2.0f * third)) + 1.0f, paint2);
                paint2.setColor(-14326805);
                canvas.drawRect(lamp.left, lamp.top + (third * 2.0f), lamp.right, lamp.bottom, paint2);
            } else {
                paint2 = this.bandPaint;
                paint2.setColor(-15198181);
                float topBandLeft = lamp.left;
                float topBandTop = lamp.top;
                canvas.drawRect(topBandLeft, topBandTop, lamp.right, topBandTop + third + 1.0f, paint2);
                paint2.setColor(-2349530);
                float middleBandLeft = lamp.left;
                float middleBandTop = lamp.top;
                canvas.drawRect(middleBandLeft, third + middleBandTop, lamp.right, (middleBandTop + (2.0f * third)) + 1.0f, paint2);
                paint2.setColor(-1395960);
                canvas.drawRect(lamp.left, lamp.top + (third * 2.0f), lamp.right, lamp.bottom, paint2);
            }
            // The shine is drawn last inside the clip, over all three bands.
            canvas.drawRect(lamp, paint);
            canvas.restore();
            paint = this.borderPaint;
            Context context3 = getContext();
            Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
            // The stroke width is reapplied on every draw from the current display metrics.
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context3.getResources().getDisplayMetrics()));
            canvas.drawRoundRect(lamp, maskBorderRadius, maskBorderRadius, paint);
        }
    }
}
