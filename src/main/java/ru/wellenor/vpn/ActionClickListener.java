package ru.wellenor.vpn;

import android.view.View;
import functions.NoArgFunction;
import intrinsics.IntrinsicChecks;

/**
 * Click handler that only runs the given callback. All three modes behave the same.
 */
public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final NoArgFunction onClick;

    public ActionClickListener(NoArgFunction onClick, int mode) {
        this.mode = mode;
        this.onClick = onClick;
    }

    @Override
    public final void onClick(View view) {
        NoArgFunction onClick = this.onClick;
        switch (mode) {
            case 0: {
                boolean flag = MainActivity.globalFlag;
                // A null callback throws here instead of being skipped.
                IntrinsicChecks.checkParameter("$onClick", onClick);
                onClick.invoke();
                break;
            }
            case 1: {
                IntrinsicChecks.checkParameter("$onClick", onClick);
                onClick.invoke();
                break;
            }
            default:
                IntrinsicChecks.checkParameter("$onClick", onClick);
                onClick.invoke();
        }
    }
}
