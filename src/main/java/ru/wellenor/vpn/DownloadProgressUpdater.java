/*
 * Applies one download progress snapshot to the update dialog's views. It is a Runnable that
 * carries a percent and two megabyte strings and writes them into a progress bar and three text
 * views when run. Each instance holds a single fixed snapshot, so every progress step needs a new
 * instance.
 */
package ru.wellenor.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadProgressUpdater implements Runnable {

    public final MainActivity activity;
    public final Dialog dialog;
    public final ProgressBar progressBar;
    /**
     * Passed to setProgress as it is, so it is read against the bar's own max.
     */
    public final int percent;
    public final TextView tvPercent;
    public final TextView tvBytes;
    public final String downloadedMb;
    public final String totalMb;
    public final TextView tvStatus;

    public DownloadProgressUpdater(MainActivity activity, Dialog dialog, ProgressBar progressBar, int percent, TextView tvPercent, TextView tvBytes, String downloadedMb, String totalMb, TextView tvStatus) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.percent = percent;
        this.tvPercent = tvPercent;
        this.tvBytes = tvBytes;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
        this.tvStatus = tvStatus;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        Dialog $dialog = this.dialog;
        ProgressBar $progressBar = this.progressBar;
        TextView $tvPercent = this.tvPercent;
        TextView $tvBytes = this.tvBytes;
        String $dlMbStr = this.downloadedMb;
        String $totalMbStr = this.totalMb;
        TextView $tvStatus = this.tvStatus;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter($progressBar, "$progressBar");
        Intrinsics.checkNotNullParameter($tvPercent, "$tvPercent");
        Intrinsics.checkNotNullParameter($tvBytes, "$tvBytes");
        Intrinsics.checkNotNullParameter($dlMbStr, "$dlMbStr");
        Intrinsics.checkNotNullParameter($totalMbStr, "$totalMbStr");
        Intrinsics.checkNotNullParameter($tvStatus, "$tvStatus");
        // The views are left untouched once the activity is finishing or destroyed or the dialog
        // is no longer showing, so a late snapshot never writes into a closed dialog.
        if (activity.isFinishing() || activity.isDestroyed() || !$dialog.isShowing()) {
            return;
        }
        $progressBar.setProgress(this.percent);
        // For example, percent 45 with downloadedMb "3.2" and totalMb "10.0" gives the label 45%
        // and a bytes line of 3.2 / 10.0 followed by a fixed unit suffix.
        $tvPercent.setText(this.percent + "%");
        $tvBytes.setText($dlMbStr + " / " + $totalMbStr + " \u041c\u0411");
        // The status line gets the same fixed text on every run.
        $tvStatus.setText("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u043e\u0432 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f...");
    }
}
