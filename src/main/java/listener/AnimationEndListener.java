package listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import ru.wellenor.vpn.ui.MascotCube3DView;

/**
 * The app's own animator end listener; kind 8 (MascotCube3DView) settles the mascot at its normal
 * scale once the bounce ends or is cancelled, and drops the finished animator.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimationEndListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        MascotCube3DView view = (MascotCube3DView) this.target;
        view.pressScaleX = 1.0f;
        view.pressScaleY = 1.0f;
        if (view.animator == animation) {
            view.animator = null;
        }
        view.invalidate();
    }
}
