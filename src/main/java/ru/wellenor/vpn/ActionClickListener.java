/*
 * Adapts a Kotlin no-argument callback to a View click listener, so each click runs the stored
 * callback once and ignores the clicked view.
 */
package ru.wellenor.vpn;

import android.view.View;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final Function0 onClick;

    public ActionClickListener(Function0 onClick, int mode) {
        this.mode = mode;
        this.onClick = onClick;
    }

    @Override
    public final void onClick(View view) {
        Function0 onClick = this.onClick;
        // Every mode value takes the same path, whether 0, 1 or any other: a null check, then one
        // invoke. The mode value therefore does not change what a click does.
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                break;
            }
            default:
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
        }
    }
}
