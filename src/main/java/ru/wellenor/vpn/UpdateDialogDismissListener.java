/*
 * When the update dialog is dismissed, this clears the activity's reference to it. If a download
 * is in progress, it also ends that download by cancelling its OkHttp call.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateDialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final Dialog dialog;
    public final okhttp3.Call call;

    public UpdateDialogDismissListener(TrackedDialog trackedDialog, okhttp3.Call call, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.dialog = trackedDialog;
        this.call = call;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        MainActivity activity = this.activity;
        Dialog $dialog = this.dialog;
        okhttp3.Call $call = this.call;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter($call, "$call");
        // The reference is cleared only if it still points at this dialog, so a newer dialog
        // stored in updateDialog is kept.
        if (activity.updateDialog == $dialog) {
            activity.updateDialog = null;
        }
        // The flag and updateCall are cleared before cancel is called, and any exception from
        // cancel is ignored.
        if (activity.updateInProgress) {
            activity.updateInProgress = false;
            activity.updateCall = null;
            try {
                $call.cancel();
            } catch (Exception ignore) {}
        }
    }
}
