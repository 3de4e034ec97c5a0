/*
 * Paints two soft radial glows: a large one centred near the top and a smaller one at the
 * bottom-right corner. Both gradient shaders are cached in the two paints and rebuilt only when
 * the size or the dark flag changes, so an ordinary redraw costs just two circle draws.
 */
package ru.wellenor.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public final class GlowView extends View {
    /**
     * Chooses the top glow's colour stops. It is read only in onDraw, so a change shows at the
     * next redraw.
     */
    public boolean dark;
    public final Paint topGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bottomGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both start at -1, so the first draw with a real size always builds the shaders.
     */
    public float lastWidth = -1.0f;
    public float lastHeight = -1.0f;
    public boolean lastDark;

    public GlowView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = (float) getWidth();
        float height = (float) getHeight();
        // A view not yet laid out has zero size. Skipping the draw then also keeps RadialGradient
        // from being given a zero radius, which it rejects.
        if (!(width <= 0.0f) && !(height <= 0.0f)) {
            Paint paintBottom = this.bottomGlowPaint;
            Paint paintTop = this.topGlowPaint;
            // Shaders are rebuilt only when width, height or dark changes. Centres and radii here
            // must match the drawCircle calls, so each gradient fades out at its circle's edge.
            if (this.lastWidth != width || this.lastHeight != height || this.lastDark != this.dark) {
                this.lastWidth = width;
                this.lastHeight = height;
                this.lastDark = this.dark;
                // Example: a 1000×2000 px view gives the top glow centre (500, 480) and radius
                // 620, and the bottom glow centre (920, 1900) and radius 550, partly outside the
                // view.
                float radiusTop = width * 0.62f;
                float centerX = width * 0.5f;
                float centerY = height * 0.24f;
                int[] colorsTop = new int[]{this.dark ? 646667510 : 211067832, this.dark ? 272335606 : 0, 0};
                paintTop.setShader(new RadialGradient(centerX, centerY, radiusTop, colorsTop, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
                // With no position array, the two colours spread evenly from centre to edge. This
                // gradient doesn't depend on dark but is rebuilt together with the top one.
                paintBottom.setShader(new RadialGradient(width * 0.92f, height * 0.95f, width * 0.55f, new int[]{507216630, 0}, null, Shader.TileMode.CLAMP));
            }
            canvas.drawCircle(width * 0.5f, height * 0.24f, width * 0.62f, paintTop);
            canvas.drawCircle(width * 0.92f, height * 0.95f, width * 0.55f, paintBottom);
        }
    }
}
