/*
 * Reacts to a dialog closing by updating the activity's dialog bookkeeping, with the mode picking
 * which. Modes 0 to 2 each remove the dialog from the activity's list of open dialogs; any other
 * mode clears errorDialog, but only if it still refers to this dialog.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Реакция на закрытие диалога: режимы 0–2 убирают диалог из списка открытых,
 * остальные сбрасывают {@code errorDialog}, если закрыт именно он.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public final Dialog dialog;

    public DialogDismissListener(int mode, Dialog dialog, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        MainActivity a = activity;
        switch (mode) {
            case 0: {
                Dialog d = dialog;
                a.activeDialogs.remove(d);
                return;
            }
            case 1: {
                Dialog d = dialog;
                a.activeDialogs.remove(d);
                return;
            }
            case 2: {
                Dialog d = dialog;
                a.activeDialogs.remove(d);
                return;
            }
            default: {
                // This is a reference check, so if another dialog has been stored in errorDialog
                // before this one is dismissed, that newer reference is kept.
                if (a.errorDialog == dialog) {
                    a.errorDialog = null;
                }
                return;
            }
        }
    }
}
