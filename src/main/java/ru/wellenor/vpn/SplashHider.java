/*
 * Dismisses the splash in two stages on the activity. Mode 0 fades the splash view to transparent
 * over 360 ms and, when the fade ends, runs a new mode 1 instance with the same preferences and
 * activity. The second stage hides the view entirely and may then ask for the notification
 * permission. A flag kept in the preferences limits that request to one attempt across launches.
 */
package ru.wellenor.vpn;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;

public final class SplashHider implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public SplashHider(int mode, SharedPreferences prefs, MainActivity mainActivity) {
        this.mode = mode;
        this.activity = mainActivity;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        int i = this.mode;
        SharedPreferences prefs = this.prefs;
        MainActivity activity = this.activity;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(prefs, "$prefs");
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                View view = activity.viewSplash;
                if (view != null) {
                    // withEndAction runs only when the fade ends normally, so a cancelled fade
                    // leaves the splash transparent but not GONE.
                    view.animate().alpha(0.0f).setDuration(360L).withEndAction(new SplashHider(1, prefs, activity)).start();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("viewSplash");
                    throw null;
                }
            default:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(prefs, "$prefs");
                View view2 = activity.viewSplash;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewSplash");
                    throw null;
                }
                // GONE is set even on a finishing activity; only the permission step is skipped in
                // that case.
                view2.setVisibility(View.GONE);
                // Ask for the notification permission only once, after the splash is gone
                if (!activity.isFinishing() && !activity.isDestroyed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    if (!prefs.getBoolean("notif_perm_requested", false)) {
                        // The flag is saved before launching, so a denial still counts as the one
                        // request. apply() updates the in-memory preferences at once and writes to
                        // disk later.
                        prefs.edit().putBoolean("notif_perm_requested", true).apply();
                        activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
