/*
 * Dismisses a custom toast view with a slide-down fade. When the animation ends, it runs
 * MultiTaskRunnable with code 3 on the root view, the toast and the activity.
 */
package ru.wellenor.vpn;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import kotlin.jvm.internal.Intrinsics;

public final class ToastSlideOut implements Runnable {

    public final MainActivity activity;
    public final LinearLayout toastLayout;
    public final float density;
    public final ViewGroup rootView;

    public ToastSlideOut(MainActivity activity, LinearLayout toastLayout, float density, ViewGroup rootView) {
        this.activity = activity;
        this.toastLayout = toastLayout;
        this.density = density;
        this.rootView = rootView;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        View $toastLayout = this.toastLayout;
        ViewGroup $rootView = this.rootView;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter($toastLayout, "$toastLayout");
        Intrinsics.checkNotNullParameter($rootView, "$rootView");
        // Skipped when the activity is going away or overlayView no longer refers to this toast,
        // so an older task never animates away a newer toast.
        if (activity.isFinishing() || activity.isDestroyed() || !Intrinsics.areEqual(activity.overlayView, $toastLayout)) {
            return;
        }
        // The drop is 30 dp converted with density. At density 2.75, the toast moves 82.5 px down
        // while fading out over 220 ms at an accelerating speed.
        $toastLayout.animate().alpha(0.0f).translationY(this.density * 30.0F).setDuration(220L).setInterpolator(new AccelerateInterpolator()).withEndAction(new MultiTaskRunnable($rootView, $toastLayout, activity, 3)).start();
    }
}
