/*
 * Runs a no-argument Kotlin function when the view is long-pressed.
 */
package ru.wellenor.vpn.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class LongClickAdapter implements View.OnLongClickListener {
    public final Function0 callback;

    public LongClickAdapter(Function0 noArgFunction) {
        this.callback = noArgFunction;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.callback.invoke();
        // Returning true marks the long press as handled, so Android does not also deliver a
        // normal click for it.
        return true;
    }
}
