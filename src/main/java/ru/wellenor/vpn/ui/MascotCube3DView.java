/*
 * Draws a mascot as a pseudo-3D rounded cube and reacts to touch. onDraw builds the body from
 * thirty perspective-scaled rounded-square slices drawn back to front, then draws a camera-rotated
 * front face with eyes and a mouth, and adds floating letters while sleeping or a sparkle while
 * awake. The connection mode chooses the slice palettes, the face colour filter, the glow, the
 * pose and a default expression. Touch squashes and tilts the cube, a release starts a bounce and
 * may count as a tap, and a frame callback is posted only while the view is attached and
 * animationRunning is true. The phase field drives the hover, glow, wobble and drift.
 */
package ru.wellenor.vpn.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import animation.AnimationUpdateListener;
import listener.AnimationEndListener;
import ru.wellenor.vpn.R;

/**
 * Its state lives in public fields that onDraw reads on every frame; the mode and expression
 * setters and the touch handling change those fields and request redraws.
 */
public final class MascotCube3DView extends View {
    public static final int STABLE_FLAGS = 0;
    /**
     * Stays null until a draw decodes the face resource. Each draw that finds it null tries the
     * decode, and while it is null the face is filled with bodyGradient.
     */
    public Bitmap faceBitmap;
    /**
     * Both gradients span -half..half around the cube centre. onDraw rebuilds them when the half
     * size moves by 0.5 px or more, or when glossGradient is null.
     */
    public LinearGradient bodyGradient;
    public LinearGradient glossGradient;
    /**
     * Mode for which sideGradients were last built; it starts null, so the first updateGradients
     * call always builds them.
     */
    public PowerState appliedMode;
    /**
     * First in the face precedence, ahead of pendingExpression and expression, but ignored while
     * the mode is SLEEP.
     */
    public MoodState lockedExpression;
    public kotlin.jvm.functions.Function0 onMascotTap;
    /**
     * Second in the face precedence; onExpressionChanged clears it.
     */
    public MoodState pendingExpression;
    public long lastTimestamp;
    /**
     * Animation clock read by onDraw. Sines of multiples of it drive the hover, glow breathing,
     * tilt wobble, star pulse and letter drift.
     */
    public double phase;
    /**
     * Tilt angles in degrees, set by updateTilt from the touch point: tiltX lies within ±15 and
     * tiltY within ±17. They are added to the pose angles.
     */
    public float tiltX;
    public float tiltY;
    public boolean pressed;
    /**
     * Touch-down point, compared with the release point to decide whether the gesture was a tap.
     */
    public float downX;
    public float downY;
    public long frameTime;
    /**
     * Set when the view is attached and again on every switch to AWAKE, which also zeroes
     * idleTicks.
     */
    public long startTime;
    public int idleTicks;
    /**
     * The bounce currently running. It is cancelled before a new one starts and when the view is
     * detached.
     */
    public ValueAnimator animator;
    public PowerState connectionMode = PowerState.SLEEP;
    public MoodState expression = MoodState.SLEEP;
    // Wall-clock end of an expression set from outside (a tap); 0 when none is shown.
    public long expressionUntil;
    /**
     * Scale applied to the whole cube. A touch-down sets 1.07 by 0.91 and a cancel restores 1.
     */
    public float pressScaleX = 1.0f;
    public float pressScaleY = 1.0f;
    /**
     * Fixed five-entry sequence in which UWU appears twice.
     */
    public final MoodState[] expressions;
    /**
     * True by default, so attaching the view starts the frame callback.
     */
    public boolean animationRunning;
    /**
     * Reused on every draw instead of being allocated per frame.
     */
    public final Camera camera;
    public final Matrix cameraMatrix;
    public final Matrix localMatrix;
    /**
     * Created once in the constructor. onDraw changes their shaders, colours, alphas and stroke
     * widths on each frame, so any setting not rewritten carries over from the previous frame.
     */
    public final Paint glowPaint;
    public final Paint shadowPaint;
    public final Paint sidePaint;
    public final Paint strokePaint;
    public final Paint bitmapPaint;
    public final Paint fallbackPaint;
    public final Paint glossPaint;
    public final Paint edgePaint;
    /**
     * Despite its name, onDraw uses this stroke paint for the eye strokes first and then for the
     * mouth; eyePaint is the fill paint for dots and filled eyes.
     */
    public final Paint mouthPaint;
    public final Paint eyePaint;
    public final Paint sparklePaint;
    public final Paint textPaint;
    public final RectF sideRect;
    public final RectF faceRect;
    public final Path facePath;
    public final Path eyePathLeft;
    public final Path eyePathRight;
    public final Path mouthPath;
    public final Path sparklePath;
    /**
     * Starts at -1 so that the first draw builds bodyGradient and glossGradient.
     */
    public float cachedHalfSize;
    /**
     * Number of body slices (30). sideGradients has 31 entries and uses indexes 1..steps only,
     * matching the draw loop, which counts from steps down to 1.
     */
    public final int steps;
    public final LinearGradient[] sideGradients;
    /**
     * Scratch matrices that buildColorFilter resets and fills on each call.
     */
    public final ColorMatrix saturationMatrix;
    public final ColorMatrix scaleMatrix;
    /**
     * Face tints per mode (saturation, brightness): sleep 0.48 and 0.42, waking 0.94 and 0.84,
     * awake 1.02 and 0.96.
     */
    public final ColorMatrixColorFilter sleepColorFilter;
    public final ColorMatrixColorFilter wakingColorFilter;
    public final ColorMatrixColorFilter awakeColorFilter;
    public final MascotFrameRunnable frameRunnable;

    /**
     * Passes mask 4. Since 4 & 2 is 0, the full constructor keeps the given attributeSet.
     */
    public MascotCube3DView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 4);
    }

    /**
     * Interpolates each RGB channel linearly and clamps it to 0..255, giving an opaque colour;
     * both arrays need at least three entries. Example: from {68,52,118} to {22,18,44} at t = 0.5
     * gives 68 - 23 = 45, 52 - 17 = 35 and 118 - 37 = 81. The int cast truncates fractions toward
     * zero.
     */
    public static int blendColors(int[] from, int[] to, float t) {
        int fromRed = from[0];
        int red = kotlin.ranges.RangesKt.coerceIn((int) ((to[0] - fromRed) * t + fromRed), 0, 255);
        int fromGreen = from[1];
        int green = kotlin.ranges.RangesKt.coerceIn((int) ((to[1] - fromGreen) * t + fromGreen), 0, 255);
        int fromBlue = from[2];
        return Color.rgb(red, green, kotlin.ranges.RangesKt.coerceIn((int) ((to[2] - fromBlue) * t + fromBlue), 0, 255));
    }

    /**
     * Turns a percentage into a length. Example: 4.8 of a 200 px face is 9.6 px.
     */
    public static float percentOf(float value, float max) {
        return (value / 100f) * max;
    }

    /**
     * Turns a percentage of the face into a coordinate around the face centre, because the canvas
     * origin sits there during face drawing. Example: 12.2 on a 200 px face gives (0.122 - 0.5) ×
     * 200 = -75.6. Values 0 and 100 map to -100 and +100.
     */
    public static float centeredX(float value, float max) {
        return ((value / 100f) - 0.5f) * max;
    }

    /**
     * Same mapping as centeredX; y grows downward, so 36.8 lies above 53.2.
     */
    public static float centeredY(float value, float max) {
        return ((value / 100f) - 0.5f) * max;
    }

    /**
     * Saturation is applied first, and postConcat then scales R, G and B by brightness with alpha
     * left at 1. Both scratch matrices are reset first, so earlier calls leave nothing behind.
     */
    public final ColorMatrixColorFilter buildColorFilter(float saturation, float brightness) {
        ColorMatrix saturationMatrix = this.saturationMatrix;
        saturationMatrix.reset();
        saturationMatrix.setSaturation(saturation);
        ColorMatrix scaleMatrix = this.scaleMatrix;
        scaleMatrix.reset();
        scaleMatrix.setScale(brightness, brightness, brightness, 1.0f);
        saturationMatrix.postConcat(scaleMatrix);
        return new ColorMatrixColorFilter(saturationMatrix);
    }

    /**
     * Rebuilds the side gradients only when the mode has changed or the gradients were never
     * built, so calling this on every draw costs little. Each mode gives three near colours
     * (start, middle, end) and three darker counterparts.
     */
    public final void updateGradients() {
        if (this.appliedMode != this.connectionMode || this.sideGradients[1] == null) {
            this.appliedMode = this.connectionMode;
            int[] startPalette;
            int[] middlePalette;
            int[] endPalette;
            int[] startEnd;
            int[] middleEnd;
            int[] endEnd;
            switch (this.connectionMode) {
                case SLEEP:
                    startPalette = new int[]{68, 52, 118};
                    middlePalette = new int[]{45, 48, 102};
                    endPalette = new int[]{30, 40, 84};
                    startEnd = new int[]{22, 18, 44};
                    middleEnd = new int[]{16, 20, 44};
                    endEnd = new int[]{10, 14, 32};
                    break;
                case WAKING:
                    startPalette = new int[]{168, 42, 200};
                    middlePalette = new int[]{100, 54, 214};
                    endPalette = new int[]{36, 88, 212};
                    startEnd = new int[]{62, 18, 112};
                    middleEnd = new int[]{32, 28, 98};
                    endEnd = new int[]{16, 32, 94};
                    break;
                case AWAKE:
                    startPalette = new int[]{198, 52, 232};
                    middlePalette = new int[]{118, 66, 242};
                    endPalette = new int[]{44, 108, 240};
                    startEnd = new int[]{76, 22, 132};
                    middleEnd = new int[]{40, 34, 118};
                    endEnd = new int[]{18, 40, 114};
                    break;
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }
            // Slices further back blend towards the darker palette.
            int index = 1;
            // Fills indexes 1..steps and returns after the last one; if steps were below 1,
            // nothing is built. The exponent 0.85 makes t rise fast at first: index 1 gives about
            // (1/30)^0.85 ≈ 0.056, and index 30 gives 1, which is the full dark palette.
            int i = this.steps;
            if (1 <= i) {
                while (true) {
                    float t = (float) Math.pow((float) index / i, 0.85d);
                    // Defined on the unit square -1..1. onDraw later scales it by each slice's
                    // half size and moves it onto the slice with a local matrix.
                    LinearGradient gradient = new LinearGradient(-1.0f, -1.0f, 1.0f, 1.0f, new int[]{blendColors(startPalette, startEnd, t), blendColors(middlePalette, middleEnd, t), blendColors(endPalette, endEnd, t)}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
                    this.sideGradients[index] = gradient;
                    if (index != i) {
                        index++;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Cancels any running bounce first, so only one animator is active. The value runs from 0 to 1
     * over 460 ms, and the overshoot interpolator (tension 1.9) carries it past 1 before it
     * settles.
     */
    public final void startBounceAnimation() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator bounce = ValueAnimator.ofFloat(0.0f, 1.0f);
        bounce.setDuration(460L);
        bounce.setInterpolator(new OvershootInterpolator(1.9f));
        bounce.addUpdateListener(new AnimationUpdateListener(1, this));
        bounce.addListener(new AnimationEndListener(8, this));
        this.animator = bounce;
        bounce.start();
    }

    public final kotlin.jvm.functions.Function0 getOnMascotTap() {
        return this.onMascotTap;
    }

    /**
     * Maps the touch point to -1..1 on each axis. Width and height are clamped to at least 1 so an
     * unlaid-out view never divides by zero. Example: a touch at the right edge gives xNorm 1, so
     * tiltY is 16. A drag to 1.5 × width gives 32, clamped to 17. A touch at the top gives yNorm
     * -1, so tiltX is +14.
     */
    public final void updateTilt(float touchX, float touchY) {
        int width = getWidth();
        if (width < 1) {
            width = 1;
        }
        int height = getHeight();
        if (height < 1) {
            height = 1;
        }
        float xNorm = ((touchX / width) - 0.5f) * 2.0f;
        float yNorm = ((touchY / height) - 0.5f) * 2.0f;
        this.tiltY = kotlin.ranges.RangesKt.coerceIn(xNorm * 16.0f, -17.0f, 17.0f);
        this.tiltX = kotlin.ranges.RangesKt.coerceIn(yNorm * (-14.0f), -15.0f, 15.0f);
    }

    /**
     * Removing the callback before posting keeps a single frame callback queued even after
     * repeated attaches.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.frameTime = 0L;
        this.startTime = System.currentTimeMillis();
        removeCallbacks(this.frameRunnable);
        if (this.animationRunning) {
            postOnAnimation(this.frameRunnable);
        }
    }

    /**
     * Stops both animation sources before the superclass detaches, so neither keeps running for a
     * detached view.
     */
    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(this.frameRunnable);
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.animator = null;
        super.onDetachedFromWindow();
    }

    /**
     * Draws in this order: glow (not while sleeping), ground shadow, body slices, face, features,
     * then the mode decoration. Every size comes from cubeScale, so the mascot scales with the
     * view.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Views of 4 px or less on either side draw nothing.
        if (width <= 4.0f || height <= 4.0f) {
            return;
        }
        float centerX = width * 0.5f;
        // Example: a 400 × 500 view gives cubeScale min(272, 330) = 272 and centerY 230.
        float cubeScale = Math.min(0.68f * width, height * 0.66f);
        float centerY = 0.46f * height;
        boolean isSleeping = this.connectionMode == PowerState.SLEEP;
        boolean isWaking = this.connectionMode == PowerState.WAKING;
        // Sleeping: the cube sits 0.035 × scale lower and bobs by ±0.012 × scale, which is
        // 6.3..12.8 px at scale 272. Otherwise it bobs ±0.024 × scale around centre, ±6.5 px at
        // scale 272.
        float hoverOffset = isSleeping ? cubeScale * 0.012f * ((float) Math.sin(this.phase * 1.15d)) + (0.035f * cubeScale) : ((float) Math.sin(this.phase * 1.4d)) * (0.024f * cubeScale);
        if (!isSleeping) {
            // The glow radius breathes between 0.88 and 1.00 of 0.96 × cubeScale, and its inner
            // colour differs between WAKING and AWAKE.
            float auraRadius = cubeScale * 0.96f * (0.94f + (((float) Math.sin(this.phase * 1.4d)) * 0.06f));
            Paint paintGlow = this.glowPaint;
            RadialGradient shaderGlow = new RadialGradient(centerX, centerY + hoverOffset, auraRadius, new int[]{isWaking ? 950556151 : 797662454, 339444470, 0}, new float[]{0.1f, 0.54f, 1.0f}, Shader.TileMode.CLAMP);
            paintGlow.setShader(shaderGlow);
            canvas.drawCircle(centerX, centerY + hoverOffset, auraRadius, paintGlow);
        }
        // Sleeping uses a fixed 1.05. Otherwise, at scale 272 a hover of -6.5 px gives 0.94 +
        // 0.053 = 0.993 and a hover of +6.5 px gives 0.887, both inside the 0.84..1.04 clamp.
        float shadowSquash = isSleeping ? 1.05f : kotlin.ranges.RangesKt.coerceIn(0.94f - (hoverOffset / (cubeScale * 0.45f)), 0.84f, 1.04f);
        float shadowY = (cubeScale * 0.69f) + centerY;
        float shadowRadiusX = cubeScale * 0.52f * shadowSquash;
        float shadowRadiusY = cubeScale * 0.095f * shadowSquash;
        Paint paintShadow = this.shadowPaint;
        RadialGradient shaderShadow = new RadialGradient(centerX, shadowY, shadowRadiusX, new int[]{isSleeping ? -1207959552 : 1432577777, 0}, new float[]{0.16f, 1.0f}, Shader.TileMode.CLAMP);
        paintShadow.setShader(shaderShadow);
        canvas.save();
        // The circle of radius rx is squashed vertically by ry/rx (0.095/0.52 ≈ 0.18) about its
        // centre, which makes the shadow and its gradient an ellipse. restore removes the squash
        // before the cube is drawn.
        float shadowScaleY = shadowRadiusY / shadowRadiusX;
        canvas.scale(1.0f, shadowScaleY, centerX, shadowY);
        canvas.drawCircle(centerX, shadowY, shadowRadiusX, paintShadow);
        canvas.restore();
        float baseTilt;
        // Sleeping holds a fixed -5.2°. Awake, the pitch wobbles between -4.7° and -2.9°.
        if (isSleeping) {
            baseTilt = -5.2f;
        } else {
            baseTilt = -3.8f + (((float) Math.cos(this.phase * 1.4d)) * 0.9f);
        }
        float angleY = 0.0f + this.tiltY;
        float angleX = baseTilt + this.tiltX;
        float sleepSquash = isSleeping ? 0.91f : 1.0f;
        // Cube proportions as fractions of cubeScale: half-side 0.5, corner radius 0.27, depth
        // 0.58, viewer distance 3.55, and a vanishing height of -0.38 that farther slices drift
        // toward.
        float half = cubeScale * 0.5f;
        float radius = cubeScale * 0.27f;
        float depth = cubeScale * 0.58f;
        float distance = cubeScale * 3.55f;
        float groundY = (-cubeScale) * 0.38f;
        float widthScale = isSleeping ? 1.05f : 1.0f;
        double yRad = Math.toRadians(angleY);
        // Offsets the stack so that slice z runs from -0.46 × depth to +0.54 × depth around the
        // rotation pivot.
        float midDepth = 0.46f * depth;
        double xRad = Math.toRadians(angleX);
        float sinY = (float) Math.sin(yRad);
        float cosY = (float) Math.cos(yRad);
        float sinX = (float) Math.sin(xRad);
        float cosX = (float) Math.cos(xRad);
        if (!(Math.abs(this.cachedHalfSize - half) < 0.5f) || this.glossGradient == null) {
            this.cachedHalfSize = half;
            this.bodyGradient = new LinearGradient(-half, -half, half, half, new int[]{-3787544, -9026830, -13865744}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
            this.glossGradient = new LinearGradient(-half * 0.85f, -half * 0.95f, half * 0.75f, half * 0.95f, new int[]{687865855, 117440511, 16777215, 638523178}, new float[]{0.0f, 0.34f, 0.58f, 1.0f}, Shader.TileMode.CLAMP);
        }
        updateGradients();
        canvas.save();
        // From here on, coordinates are relative to the hovering cube centre until the last
        // restore.
        canvas.translate(centerX, centerY + hoverOffset);
        // The squash from a press (pressScaleX/pressScaleY) and the wider, flatter sleeping pose
        // multiply together.
        canvas.scale(this.pressScaleX * widthScale, this.pressScaleY * sleepSquash);
        // Depth is faked by drawing perspective-scaled slices from back to front.
        int stepCount = this.steps;
        // Each pass rotates the slice centre (0, 0, z) by the two angles and projects it with
        // scale = distance / (z' + distance). Example with no rotation: the rearmost slice has z'
        // = 0.58S, so scale = 3.55 / 4.13 ≈ 0.86. It shrinks and rises by (1 - 0.86) × 0.38S ≈
        // 0.053S, which shows the top of the stack.
        for (int step = stepCount; step > 0; step--) {
            float progress = (float) step / stepCount;
            float z = (progress * depth) - midDepth;
            float rotatedX = -z * sinY;
            float rotatedY = z * sinX * cosY;
            float rotatedZ = z * cosX * cosY + midDepth;
            float minZ = -distance * 0.4f;
            // Keeps the denominator at least 0.6 × distance, so the scale never exceeds about
            // 1.67, never divides by zero and never changes sign.
            if (rotatedZ < minZ) {
                rotatedZ = minZ;
            }
            float scale = distance / (rotatedZ + distance);
            float sliceX = rotatedX * scale;
            float sliceY = rotatedY * scale + (1.0f - scale) * groundY;
            float bevel;
            // Only slices with progress above 0.78, the rearmost 22%, are inset, by up to 8.5%. At
            // progress 1 the term is 1, so inset is 0.915.
            if (progress > 0.78f) {
                bevel = (float) Math.pow((progress - 0.78f) / 0.22f, 1.65d) * 0.085f;
            } else {
                bevel = 0.0f;
            }
            float inset = 1.0f - bevel;
            float sliceHalf = half * scale * inset;
            float sliceRadius = radius * scale * inset;
            Shader baseGradient = this.sideGradients[step];
            Paint paintSide = this.sidePaint;
            // A slice whose gradient is null keeps the shader left on sidePaint by the previous
            // slice.
            if (baseGradient != null) {
                Matrix localMatrix = this.localMatrix;
                localMatrix.reset();
                localMatrix.setScale(sliceHalf, sliceHalf);
                localMatrix.postTranslate(sliceX, sliceY);
                baseGradient.setLocalMatrix(localMatrix);
                paintSide.setShader(baseGradient);
            }
            RectF rect = this.sideRect;
            rect.set(sliceX - sliceHalf, sliceY - sliceHalf, sliceX + sliceHalf, sliceY + sliceHalf);
            canvas.drawRoundRect(rect, sliceRadius, sliceRadius, paintSide);
            // With 30 steps, slices 30, 24, 18, 12 and 6 get an outline.
            if (step % 6 == 0 || step == stepCount) {
                Paint paintStroke = this.strokePaint;
                Context context = getContext();
                // The width is 0.8dp converted to pixels.
                paintStroke.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.8f, context.getResources().getDisplayMetrics()));
                paintStroke.setColor(isSleeping ? 385875967 : 654311423);
                canvas.drawRoundRect(rect, sliceRadius, sliceRadius, paintStroke);
            }
        }
        // The face sits at z = -midDepth, the front plane, and is projected with the same formula
        // as the slices. With no rotation its scale is 1, so faceHalf equals half.
        float backZ = -midDepth;
        float backRotatedZ = backZ * cosX * cosY + midDepth;
        float minDistance = -distance * 0.4f;
        float cameraScale = distance / ((backRotatedZ < minDistance ? minDistance : backRotatedZ) + distance);
        float faceHalf = half * cameraScale;
        float faceRadius = radius * cameraScale;
        canvas.translate(-backZ * sinY * cameraScale, backZ * sinX * cosY * cameraScale + (1.0f - cameraScale) * groundY);
        Matrix cameraMatrix = this.cameraMatrix;
        cameraMatrix.reset();
        Camera camera = this.camera;
        camera.save();
        // Rotates the face by 55% of the body angles. The camera z is distance/72 clamped to
        // 4..18; at cubeScale 272 the distance is 965.6, giving 13.4. save and restore keep the
        // rotations from building up across frames.
        camera.setLocation(0.0f, 0.0f, -kotlin.ranges.RangesKt.coerceIn(distance / 72.0f, 4.0f, 18.0f));
        camera.rotateX(angleX * 0.55f);
        camera.rotateY(0.55f * angleY);
        camera.getMatrix(cameraMatrix);
        camera.restore();
        canvas.concat(cameraMatrix);
        RectF rect2 = this.faceRect;
        float faceMin = -faceHalf;
        rect2.set(faceMin, faceMin, faceHalf, faceHalf);
        Path path = this.facePath;
        path.reset();
        // The same rounded square later clips the bitmap.
        path.addRoundRect(rect2, faceRadius, faceRadius, Path.Direction.CW);
        if (this.faceBitmap == null) {
            Bitmap decoded = null;
            try {
                decoded = BitmapFactory.decodeResource(getResources(), R.drawable.mascot_cube_face);
            } catch (Throwable th) {
                // Without the face image the gradient fallback is drawn.
            }
            this.faceBitmap = decoded;
        }
        Bitmap bitmap = this.faceBitmap;
        if (bitmap != null) {
            canvas.save();
            // The bitmap is stretched into the square and clipped to the rounded corners, then
            // tinted by the colour filter of the current mode.
            canvas.clipPath(path);
            Paint paintBitmap = this.bitmapPaint;
            ColorMatrixColorFilter filter;
            switch (this.connectionMode) {
                case SLEEP:
                    filter = this.sleepColorFilter;
                    break;
                case WAKING:
                    filter = this.wakingColorFilter;
                    break;
                case AWAKE:
                    filter = this.awakeColorFilter;
                    break;
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }
            paintBitmap.setColorFilter(filter);
            canvas.drawBitmap(bitmap, null, rect2, paintBitmap);
            canvas.restore();
        } else {
            Paint paintFallback = this.fallbackPaint;
            paintFallback.setShader(this.bodyGradient);
            canvas.drawRoundRect(rect2, faceRadius, faceRadius, paintFallback);
        }
        // Gloss and edge are drawn over both the bitmap and the fallback fill. While sleeping the
        // edge is thinner (1.1 dp instead of 1.5 dp) and uses a different colour.
        Paint paintGloss = this.glossPaint;
        paintGloss.setShader(this.glossGradient);
        canvas.drawRoundRect(rect2, faceRadius, faceRadius, paintGloss);
        Paint paintEdge = this.edgePaint;
        Context context2 = getContext();
        paintEdge.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isSleeping ? 1.1f : 1.5f, context2.getResources().getDisplayMetrics()));
        paintEdge.setColor(isSleeping ? 580166584 : 1392508927);
        canvas.drawRoundRect(rect2, faceRadius, faceRadius, paintEdge);
        MoodState displayMood = this.lockedExpression;
        if (displayMood == null) {
            displayMood = this.pendingExpression;
            if (displayMood == null) {
                displayMood = this.expression;
            }
        }
        // Shifts the features slightly toward the tilt, by up to 0.036 × cubeScale × sin(angle).
        // For example, tiltY at 17° moves them about 0.0105 × cubeScale sideways.
        float faceShiftX = sinY * cubeScale * 0.036f;
        float faceShiftY = -sinX * cubeScale * 0.036f;
        canvas.save();
        canvas.translate(faceShiftX, faceShiftY);
        float faceSize = faceHalf * 2.0f;
        int eyeColor;
        if (isSleeping) {
            eyeColor = -8752994;
        } else if (this.connectionMode == PowerState.WAKING) {
            eyeColor = -658433;
        } else {
            eyeColor = -1;
        }
        int mouthColor = -1;
        if (isSleeping) {
            mouthColor = -9476460;
        } else if (this.connectionMode == PowerState.WAKING) {
            mouthColor = -1185282;
        }
        float alphaFactor;
        if (isSleeping) {
            alphaFactor = 0.84f;
        } else if (this.connectionMode == PowerState.WAKING) {
            alphaFactor = 0.94f;
        } else {
            alphaFactor = 1.0f;
        }
        Paint featureStroke = this.mouthPaint;
        featureStroke.setColor(eyeColor);
        // 0.84, 0.94 and 1.0 give alpha 214, 239 and 255 after truncation. setColor replaces the
        // alpha, so setAlpha must follow each setColor.
        int alpha = (int) (255 * alphaFactor);
        featureStroke.setAlpha(alpha);
        Paint featureFill = this.eyePaint;
        featureFill.setColor(eyeColor);
        featureFill.setAlpha(alpha);
        Path eyePathLeft = this.eyePathLeft;
        eyePathLeft.reset();
        Path eyePathRight = this.eyePathRight;
        eyePathRight.reset();
        // While sleeping, the face always shows SLEEP, even if an expression is locked.
        MoodState moodState = isSleeping ? MoodState.SLEEP : displayMood;
        // Face coordinates are percentages of the face size. GRIN has chevron eyes, BRUH dots,
        // COZY flat lines.
        switch (moodState) {
            case SLEEP:
                featureStroke.setStrokeWidth(percentOf(4.8f, faceSize));
                eyePathLeft.moveTo(centeredX(12.2f, faceSize), centeredY(48.2f, faceSize));
                eyePathLeft.quadTo(centeredX(22.7f, faceSize), centeredY(57.2f, faceSize), centeredX(33.2f, faceSize), centeredY(48.2f, faceSize));
                eyePathRight.moveTo(centeredX(67.2f, faceSize), centeredY(48.2f, faceSize));
                eyePathRight.quadTo(centeredX(77.8f, faceSize), centeredY(57.2f, faceSize), centeredX(88.4f, faceSize), centeredY(48.2f, faceSize));
                canvas.drawPath(eyePathLeft, featureStroke);
                canvas.drawPath(eyePathRight, featureStroke);
                break;
            case GRIN:
                featureStroke.setStrokeWidth(percentOf(6.2f, faceSize));
                eyePathLeft.moveTo(centeredX(15.2f, faceSize), centeredY(39.5f, faceSize));
                eyePathLeft.lineTo(centeredX(30.5f, faceSize), centeredY(48.8f, faceSize));
                eyePathLeft.lineTo(centeredX(15.2f, faceSize), centeredY(58.0f, faceSize));
                eyePathRight.moveTo(centeredX(85.2f, faceSize), centeredY(39.5f, faceSize));
                eyePathRight.lineTo(centeredX(69.8f, faceSize), centeredY(48.8f, faceSize));
                eyePathRight.lineTo(centeredX(85.2f, faceSize), centeredY(58.0f, faceSize));
                canvas.drawPath(eyePathLeft, featureStroke);
                canvas.drawPath(eyePathRight, featureStroke);
                break;
            case HAPPY:
                featureStroke.setStrokeWidth(percentOf(6.2f, faceSize));
                eyePathLeft.moveTo(centeredX(12.2f, faceSize), centeredY(53.2f, faceSize));
                eyePathLeft.quadTo(centeredX(22.7f, faceSize), centeredY(36.8f, faceSize), centeredX(33.2f, faceSize), centeredY(53.2f, faceSize));
                eyePathRight.moveTo(centeredX(67.2f, faceSize), centeredY(53.2f, faceSize));
                eyePathRight.quadTo(centeredX(77.8f, faceSize), centeredY(36.8f, faceSize), centeredX(88.2f, faceSize), centeredY(53.2f, faceSize));
                canvas.drawPath(eyePathLeft, featureStroke);
                canvas.drawPath(eyePathRight, featureStroke);
                break;
            case WOW:
                featureStroke.setStrokeWidth(percentOf(5.6f, faceSize));
                canvas.drawOval(centeredX(13.1f, faceSize), centeredY(35.9f, faceSize), centeredX(32.300003f, faceSize), centeredY(61.1f, faceSize), featureStroke);
                canvas.drawCircle(centeredX(19.8f, faceSize), centeredY(43.5f, faceSize), percentOf(2.6f, faceSize), featureFill);
                canvas.drawOval(centeredX(68.200005f, faceSize), centeredY(35.9f, faceSize), centeredX(87.4f, faceSize), centeredY(61.1f, faceSize), featureStroke);
                canvas.drawCircle(centeredX(74.9f, faceSize), centeredY(43.5f, faceSize), percentOf(2.6f, faceSize), featureFill);
                break;
            case BRUH:
                canvas.drawCircle(centeredX(22.7f, faceSize), centeredY(50.5f, faceSize), percentOf(5.0f, faceSize), featureFill);
                canvas.drawCircle(centeredX(77.8f, faceSize), centeredY(50.5f, faceSize), percentOf(5.0f, faceSize), featureFill);
                break;
            case COZY:
                featureStroke.setStrokeWidth(percentOf(5.8f, faceSize));
                canvas.drawLine(centeredX(13.2f, faceSize), centeredY(48.8f, faceSize), centeredX(32.2f, faceSize), centeredY(48.8f, faceSize), featureStroke);
                canvas.drawLine(centeredX(68.2f, faceSize), centeredY(48.8f, faceSize), centeredX(87.4f, faceSize), centeredY(48.8f, faceSize), featureStroke);
                break;
            case UWU:
                eyePathLeft.moveTo(centeredX(9.6f, faceSize), centeredY(37.8f, faceSize));
                eyePathLeft.cubicTo(centeredX(9.6f, faceSize), centeredY(34.8f, faceSize), centeredX(18.6f, faceSize), centeredY(34.8f, faceSize), centeredX(18.6f, faceSize), centeredY(37.8f, faceSize));
                eyePathLeft.lineTo(centeredX(18.6f, faceSize), centeredY(48.5f, faceSize));
                eyePathLeft.cubicTo(centeredX(18.6f, faceSize), centeredY(52.2f, faceSize), centeredX(27.0f, faceSize), centeredY(52.2f, faceSize), centeredX(27.0f, faceSize), centeredY(48.5f, faceSize));
                eyePathLeft.lineTo(centeredX(27.0f, faceSize), centeredY(37.8f, faceSize));
                eyePathLeft.cubicTo(centeredX(27.0f, faceSize), centeredY(34.8f, faceSize), centeredX(35.8f, faceSize), centeredY(34.8f, faceSize), centeredX(35.8f, faceSize), centeredY(37.8f, faceSize));
                eyePathLeft.lineTo(centeredX(35.8f, faceSize), centeredY(49.5f, faceSize));
                eyePathLeft.cubicTo(centeredX(35.8f, faceSize), centeredY(58.2f, faceSize), centeredX(30.2f, faceSize), centeredY(61.2f, faceSize), centeredX(22.7f, faceSize), centeredY(61.2f, faceSize));
                eyePathLeft.cubicTo(centeredX(15.2f, faceSize), centeredY(61.2f, faceSize), centeredX(9.6f, faceSize), centeredY(58.2f, faceSize), centeredX(9.6f, faceSize), centeredY(49.5f, faceSize));
                eyePathLeft.close();
                eyePathRight.moveTo(centeredX(65.2f, faceSize), centeredY(37.8f, faceSize));
                eyePathRight.cubicTo(centeredX(65.2f, faceSize), centeredY(34.8f, faceSize), centeredX(73.8f, faceSize), centeredY(34.8f, faceSize), centeredX(73.8f, faceSize), centeredY(37.8f, faceSize));
                eyePathRight.lineTo(centeredX(73.8f, faceSize), centeredY(48.5f, faceSize));
                eyePathRight.cubicTo(centeredX(73.8f, faceSize), centeredY(52.2f, faceSize), centeredX(81.8f, faceSize), centeredY(52.2f, faceSize), centeredX(81.8f, faceSize), centeredY(48.5f, faceSize));
                eyePathRight.lineTo(centeredX(81.8f, faceSize), centeredY(37.8f, faceSize));
                eyePathRight.cubicTo(centeredX(81.8f, faceSize), centeredY(34.8f, faceSize), centeredX(90.6f, faceSize), centeredY(34.8f, faceSize), centeredX(90.6f, faceSize), centeredY(37.8f, faceSize));
                eyePathRight.lineTo(centeredX(90.6f, faceSize), centeredY(49.5f, faceSize));
                eyePathRight.cubicTo(centeredX(90.6f, faceSize), centeredY(58.2f, faceSize), centeredX(85.0f, faceSize), centeredY(61.2f, faceSize), centeredX(77.8f, faceSize), centeredY(61.2f, faceSize));
                eyePathRight.cubicTo(centeredX(70.6f, faceSize), centeredY(61.2f, faceSize), centeredX(65.2f, faceSize), centeredY(58.2f, faceSize), centeredX(65.2f, faceSize), centeredY(49.5f, faceSize));
                eyePathRight.close();
                canvas.drawPath(eyePathLeft, featureFill);
                canvas.drawPath(eyePathRight, featureFill);
                break;
            default:
                break;
        }
        // The mouth reuses the eye stroke paint with the mouth colour and the same alpha.
        featureStroke.setColor(mouthColor);
        featureStroke.setAlpha(alpha);
        Path mouthPath = this.mouthPath;
        mouthPath.reset();
        switch (moodState) {
            case HAPPY:
                featureStroke.setStrokeWidth(percentOf(5.2f, faceSize));
                mouthPath.moveTo(centeredX(44.2f, faceSize), centeredY(51.2f, faceSize));
                mouthPath.quadTo(centeredX(50.4f, faceSize), centeredY(55.2f, faceSize), centeredX(56.6f, faceSize), centeredY(51.2f, faceSize));
                break;
            case BRUH:
                featureStroke.setStrokeWidth(percentOf(5.4f, faceSize));
                mouthPath.moveTo(centeredX(41.8f, faceSize), centeredY(55.0f, faceSize));
                mouthPath.lineTo(centeredX(58.8f, faceSize), centeredY(55.0f, faceSize));
                break;
            // Every mood other than HAPPY and BRUH, SLEEP included, gets a two-lobed curve running
            // from 40.6 to 60.2 across the face. It dips to 57.8 on each side and rises to 48.0 at
            // the centre.
            default:
                featureStroke.setStrokeWidth(percentOf(5.6f, faceSize));
                mouthPath.moveTo(centeredX(40.6f, faceSize), centeredY(47.4f, faceSize));
                mouthPath.quadTo(centeredX(43.8f, faceSize), centeredY(57.8f, faceSize), centeredX(47.0f, faceSize), centeredY(53.4f, faceSize));
                mouthPath.quadTo(centeredX(49.1f, faceSize), centeredY(50.5f, faceSize), centeredX(50.4f, faceSize), centeredY(48.0f, faceSize));
                mouthPath.quadTo(centeredX(51.7f, faceSize), centeredY(50.5f, faceSize), centeredX(53.8f, faceSize), centeredY(53.4f, faceSize));
                mouthPath.quadTo(centeredX(57.0f, faceSize), centeredY(57.8f, faceSize), centeredX(60.2f, faceSize), centeredY(47.4f, faceSize));
                break;
        }
        canvas.drawPath(mouthPath, featureStroke);
        // Undoes only the feature shift; the letters and sparkle are placed in the unshifted face
        // space.
        canvas.restore();
        if (isSleeping) {
            // Two floating letters, half a cycle apart.
            float zPhase = (float) ((this.phase * 0.34d) % 1.0d);
            int zAlpha = kotlin.ranges.RangesKt.coerceIn((int) (((float) Math.sin(3.1415927f * zPhase)) * 210.0f), 0, 210);
            Paint paintZ = this.textPaint;
            paintZ.setTextSize(0.25f * faceHalf);
            paintZ.setColor(Color.argb(zAlpha, 167, 139, 250));
            float zShift = zPhase * faceHalf;
            canvas.drawText("z", 0.08f * zShift + 0.72f * faceHalf, faceMin * 0.68f - zShift * 0.28f, paintZ);
            float bigZPhase = (float) (((this.phase * 0.34d) + 0.5d) % 1.0d);
            int bigZAlpha = kotlin.ranges.RangesKt.coerceIn((int) (((float) Math.sin(3.1415927f * bigZPhase)) * 175.0f), 0, 175);
            paintZ.setTextSize(0.2f * faceHalf);
            paintZ.setColor(Color.argb(bigZAlpha, 129, 140, 248));
            float bigZShift = bigZPhase * faceHalf;
            canvas.drawText("Z", 0.1f * bigZShift + faceHalf * 0.9f, faceMin * 0.86f - bigZShift * 0.34f, paintZ);
        } else if (this.connectionMode == PowerState.AWAKE) {
            Paint paintSparkle = this.sparklePaint;
            paintSparkle.setColor(-756427265);
            canvas.drawCircle(faceMin * 0.84f, 0.68f * faceMin, 0.042f * faceHalf, paintSparkle);
            float starX = faceHalf * 0.8f;
            float starY = faceMin * 0.81f;
            // The outer radius pulses between 0.72 and 1.04 of 0.135 × faceHalf, and the inner
            // points sit at 28% of it. The path runs top, inner NE, right, inner SE, bottom, inner
            // SW, left, inner NW.
            float starOuter = (((float) Math.sin(this.phase * 2.2d)) * 0.16f + 0.88f) * (faceHalf * 0.135f);
            float starInner = 0.28f * starOuter;
            Path path2 = this.sparklePath;
            path2.reset();
            path2.moveTo(starX, starY - starOuter);
            float innerRight = starX + starInner;
            float innerTop = starY - starInner;
            path2.lineTo(innerRight, innerTop);
            path2.lineTo(starX + starOuter, starY);
            float innerBottom = starY + starInner;
            path2.lineTo(innerRight, innerBottom);
            path2.lineTo(starX, starY + starOuter);
            float innerLeft = starX - starInner;
            path2.lineTo(innerLeft, innerBottom);
            path2.lineTo(starX - starOuter, starY);
            path2.lineTo(innerLeft, innerTop);
            path2.close();
            paintSparkle.setColor(-529602633);
            canvas.drawPath(path2, paintSparkle);
        }
        // Matches the save made before the cube translation.
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.pressed = true;
                this.downX = event.getX();
                this.downY = event.getY();
                this.pressScaleX = 1.07f;
                this.pressScaleY = 0.91f;
                updateTilt(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                this.pressed = false;
                // Every release starts the bounce. A tap also needs the Manhattan distance from
                // the down point to stay under 22% of the width: on a 400 px view, moving 50 + 30
                // = 80 px is under 88, so it counts.
                startBounceAnimation();
                float tapDistance = Math.abs(event.getX() - this.downX) + Math.abs(event.getY() - this.downY);
                if (tapDistance < getWidth() * 0.22f) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                updateTilt(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel restores the scale at once, with no bounce and no click.
                this.pressed = false;
                this.pressScaleX = 1.0f;
                this.pressScaleY = 1.0f;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public final boolean performClick() {
        // The superclass call runs the standard click handling, such as a registered
        // OnClickListener, before the tap callback runs.
        super.performClick();
        kotlin.jvm.functions.Function0 tapCallback = this.onMascotTap;
        if (tapCallback != null) {
            tapCallback.invoke();
        }
        return true;
    }

    public final void setAnimationRunning(boolean value) {
        // Repeating the current value does nothing. Otherwise any queued frame is removed, and a
        // new one is posted only while attached; a detached view starts when onAttachedToWindow
        // runs.
        if (this.animationRunning == value) {
            return;
        }
        this.animationRunning = value;
        removeCallbacks(this.frameRunnable);
        if (value && isAttachedToWindow()) {
            this.frameTime = 0L;
            postOnAnimation(this.frameRunnable);
        }
    }

    /**
     * Repeating the current mode does nothing. A switch rebuilds the side gradients at once and
     * bounces only on WAKING or AWAKE. It then sets the base expression: SLEEP, WOW or UWU.
     * lockedExpression and pendingExpression are left unchanged.
     */
    public final void setConnectionMode(PowerState value) {
        if (this.connectionMode == value) {
            return;
        }
        this.connectionMode = value;
        updateGradients();
        if (value == PowerState.WAKING || value == PowerState.AWAKE) {
            startBounceAnimation();
        }
        switch (this.connectionMode) {
            case SLEEP:
                this.expression = MoodState.SLEEP;
                invalidate();
                return;
            case WAKING:
                this.expression = MoodState.WOW;
                invalidate();
                return;
            case AWAKE:
                this.startTime = System.currentTimeMillis();
                this.idleTicks = 0;
                this.expression = MoodState.UWU;
                invalidate();
                return;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    /**
     * A new expression was set from outside: it is shown at once, in place of the idle cycle, and
     * the frame callback returns to the mode's own face after expressionUntil.
     */
    public final void onExpressionChanged() {
        // Clearing it lets lockedExpression or expression decide the face. No redraw is requested
        // here, so the change appears at the next draw.
        this.pendingExpression = null;
    }

    /**
     * Null removes the lock. While the mode is SLEEP the lock has no visible effect.
     */
    public final void setLockedExpression(MoodState value) {
        this.lockedExpression = value;
        invalidate();
    }

    public final void setOnMascotTap(kotlin.jvm.functions.Function0 tapCallback) {
        this.onMascotTap = tapCallback;
    }

    public MascotCube3DView(Context context, AttributeSet attributeSet, int defaultMask) {
        // Bit 2 of the mask drops attributeSet; the default style attribute is 0.
        super(context, (defaultMask & 2) != 0 ? null : attributeSet, 0);
        // Field initializers have already run, so connectionMode and expression are SLEEP before
        // this body starts.
        this.expressions = new MoodState[]{MoodState.UWU, MoodState.COZY, MoodState.HAPPY, MoodState.UWU, MoodState.GRIN};
        this.animationRunning = true;
        this.camera = new Camera();
        this.cameraMatrix = new Matrix();
        this.localMatrix = new Matrix();
        // The bitmap paint also filters, for smooth scaling.
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.sidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.sidePaint.setStyle(Paint.Style.FILL);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fallbackPaint.setStyle(Paint.Style.FILL);
        this.glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.glossPaint.setStyle(Paint.Style.FILL);
        this.edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.edgePaint.setStyle(Paint.Style.STROKE);
        this.mouthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mouthPaint.setStyle(Paint.Style.STROKE);
        this.mouthPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mouthPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.eyePaint.setStyle(Paint.Style.FILL);
        this.sparklePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.sparklePaint.setStyle(Paint.Style.FILL);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.sideRect = new RectF();
        this.faceRect = new RectF();
        this.facePath = new Path();
        this.eyePathLeft = new Path();
        this.eyePathRight = new Path();
        this.mouthPath = new Path();
        this.sparklePath = new Path();
        // -1 can never be within 0.5 of a real half size, which forces the first draw to build the
        // body and gloss gradients.
        this.cachedHalfSize = -1.0f;
        this.steps = 30;
        // Sized steps + 1 so that indexes 1..30 are valid.
        this.sideGradients = new LinearGradient[31];
        this.saturationMatrix = new ColorMatrix();
        this.scaleMatrix = new ColorMatrix();
        // Must come after the two scratch matrices are created, because buildColorFilter writes
        // into them.
        this.sleepColorFilter = buildColorFilter(0.48f, 0.42f);
        this.wakingColorFilter = buildColorFilter(0.94f, 0.84f);
        this.awakeColorFilter = buildColorFilter(1.02f, 0.96f);
        // Builds the sleep palette now, which requires steps and sideGradients to be assigned
        // first; appliedMode is still null, so the build always happens.
        updateGradients();
        this.frameRunnable = new MascotFrameRunnable(10, this);
    }

    public final PowerState getConnectionMode() {
        return this.connectionMode;
    }

    public final MoodState getLockedExpression() {
        return this.lockedExpression;
    }
}
