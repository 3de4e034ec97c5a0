package ru.wellenor.vpn.ui;

/**
 * The mascot's frame callback; kind 10 is the one MascotCube3DView uses.
 * It advances the animation clock, eases the tilt back once the finger is lifted, ends a tap
 * expression after its deadline, steps the idle expressions while awake, and posts itself again
 * while the view's animation runs.
 */
public final class MascotFrameRunnable implements Runnable {
    // One idle expression lasts this long while the mascot is awake.
    private static final long IDLE_STEP_MS = 3500L;

    public final int kind;
    public final Object target;

    public MascotFrameRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        MascotCube3DView view = (MascotCube3DView) this.target;
        long now = System.currentTimeMillis();
        long last = view.frameTime;
        view.frameTime = now;
        // phase counts seconds; a long gap (first frame, a stall) advances it by one frame only.
        if (last != 0L) {
            long delta = now - last;
            view.phase += (delta > 0L && delta < 100L ? delta : 16L) / 1000.0d;
        }
        if (!view.pressed) {
            view.tiltX *= 0.86f;
            view.tiltY *= 0.86f;
        }
        if (view.expressionUntil != 0L && now >= view.expressionUntil) {
            view.expressionUntil = 0L;
            PowerState mode = view.connectionMode;
            view.expression = mode == PowerState.AWAKE ? MoodState.UWU : mode == PowerState.WAKING ? MoodState.WOW : MoodState.SLEEP;
        }
        if (view.connectionMode != PowerState.AWAKE || view.expressionUntil != 0L) {
            view.pendingExpression = null;
        } else {
            // startTime and idleTicks are reset on entering AWAKE, so the cycle starts from its
            // first face each time.
            long step = (now - view.startTime) / IDLE_STEP_MS;
            if (step != view.idleTicks) {
                view.idleTicks = (int) step;
                MoodState[] expressions = view.expressions;
                view.pendingExpression = expressions[(int) (step % expressions.length)];
            }
        }
        view.invalidate();
        // The next frame is asked for 10 ms on, which still lands on the next vsync at 60 Hz, so
        // a clock that does not move between frames cannot spin here.
        if (view.animationRunning && view.isAttachedToWindow()) {
            view.postOnAnimationDelayed(this, 10L);
        }
    }
}
