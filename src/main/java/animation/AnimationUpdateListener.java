package animation;

import android.animation.ValueAnimator;

import ru.wellenor.vpn.ui.MascotCube3DView;
import ru.wellenor.vpn.ui.SpeedGaugeView;

/**
 * The app's animator update listener for the mascot and the speed gauge; kind picks the body.
 * 1 (MascotCube3DView): the bounce after a press, from the squashed 1.07 × 0.91 back to 1 × 1 (the
 * overshoot interpolator carries the value past 1, so the cube wobbles the other way first).
 * 2 (SpeedGaugeView): the gauge value slides to the animated value.
 */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimationUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        switch (this.kind) {
            case 1: {
                MascotCube3DView view = (MascotCube3DView) this.target;
                view.pressScaleX = 1.07f + (1.0f - 1.07f) * value;
                view.pressScaleY = 0.91f + (1.0f - 0.91f) * value;
                view.invalidate();
                return;
            }
            default: {
                SpeedGaugeView gauge = (SpeedGaugeView) this.target;
                gauge.value = value;
                gauge.invalidate();
                return;
            }
        }
    }
}
