package ru.wellenor.vpn.ui;

import android.view.View;

import functions.NoArgFunction;

public final class LongClickAdapter implements View.OnLongClickListener {
    public final NoArgFunction callback;

    public LongClickAdapter(NoArgFunction noArgFunction) {
        this.callback = noArgFunction;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.callback.invoke();
        return true;
    }
}
