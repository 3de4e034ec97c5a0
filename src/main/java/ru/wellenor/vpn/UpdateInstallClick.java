/*
 * Install button of the update dialog. It closes the dialog, clears errorDialog on the activity,
 * and starts downloadUpdate with the download URL, new version and expected SHA-256 hash captured
 * at construction.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateInstallClick implements View.OnClickListener {

    public final Dialog dialog;
    public final MainActivity activity;
    public final String downloadUrl;
    public final String newVersion;
    public final String expectedSha256;

    public UpdateInstallClick(TrackedDialog trackedDialog, MainActivity mainActivity, String downloadUrl, String newVersion, String expectedSha256) {
        this.dialog = trackedDialog;
        this.activity = mainActivity;
        this.downloadUrl = downloadUrl;
        this.newVersion = newVersion;
        this.expectedSha256 = expectedSha256;
    }

    @Override
    public final void onClick(View view) {
        Dialog $dialog = this.dialog;
        MainActivity activity = this.activity;
        String $dlUrl = this.downloadUrl;
        String $newVer = this.newVersion;
        String $expectedSha256 = this.expectedSha256;
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter($dlUrl, "$dlUrl");
        Intrinsics.checkNotNullParameter($newVer, "$newVer");
        Intrinsics.checkNotNullParameter($expectedSha256, "$expectedSha256");
        $dialog.dismiss();
        // errorDialog is cleared as the dialog closes, in the same way the skip and close handlers
        // in ButtonActionClick and SubscriptionResetClick do.
        activity.errorDialog = null;
        // The three captured strings are passed unchanged, in the order URL, version, hash.
        activity.downloadUpdate($dlUrl, $newVer, $expectedSha256);
    }
}
