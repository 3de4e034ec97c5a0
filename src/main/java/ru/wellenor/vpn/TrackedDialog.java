/*
 * A Dialog that keeps itself in the activity's activeDialogs collection from just before showing
 * until it stops, and refuses to show on a finishing or destroyed activity.
 */
package ru.wellenor.vpn;

import android.app.Dialog;

// Registers itself with the activity while shown
public final class TrackedDialog extends Dialog {
    public final MainActivity activity;

    public TrackedDialog(MainActivity mainActivity) {
        super(mainActivity);
        this.activity = mainActivity;
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.activity.activeDialogs.remove(this);
    }

    @Override
    public final void show() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        // The dialog is added before super.show() and removed again if showing throws; that
        // exception is swallowed.
        mainActivity.activeDialogs.add(this);
        try {
            super.show();
        } catch (Exception e) {
            mainActivity.activeDialogs.remove(this);
        }
    }
}
