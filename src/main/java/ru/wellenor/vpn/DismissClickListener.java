/*
 * Builds a click listener that closes one dialog. The constructor stores the TrackedDialog as a
 * plain Dialog, together with the which value it was given. onClick checks that dialog for null
 * and then dismisses it.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dismisses the dialog on a click; every which value that a caller passes does the same.
 */
public final class DismissClickListener implements View.OnClickListener {
    /**
     * Chooses a branch in onClick. No branch uses the value, so it never changes what a click
     * does.
     */
    public final int which;
    /**
     * The dialog this listener closes, fixed at construction. A TrackedDialog is kept under its
     * Dialog type.
     */
    public final Dialog dialog;

    public DismissClickListener(TrackedDialog trackedDialog, int which) {
        this.which = which;
        this.dialog = trackedDialog;
    }

    @Override
    public final void onClick(View view) {
        // All branches behave identically, so adding a new value still just dismisses.
        int i = this.which;
        Dialog dialog = this.dialog;
        switch (i) {
            case 0:
                // Intrinsics.checkNotNullParameter throws NullPointerException when dialog is
                // null, so dismiss is reached only with a real dialog.
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            case 1:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            case 2:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            case 3:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            case 4:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            case 5:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
            default:
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                dialog.dismiss();
                break;
        }
    }
}
