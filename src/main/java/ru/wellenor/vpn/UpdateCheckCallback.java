/*
 * OkHttp callback that reads update JSON, compares the offered version code with 108 and posts the
 * result to the UI thread. A parsed response always posts a state update. It then either shows the
 * up-to-date dialog for a user-started check or prompts for the update. userInitiated decides
 * whether failures and no-update results give visible feedback, and whether a skipped version is
 * honoured. The activity's download state and dialog fields are read from the callback thread. The
 * response is closed before onResponse returns or throws.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

import ru.wellenor.vpn.util.StorageUtils;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import tasks.ActivityResponseTask;

public final class UpdateCheckCallback implements okhttp3.Callback {

    /** True when the user started the check and expects feedback. */
    public final boolean userInitiated;

    /**
     * Receives the posted UI tasks and holds the download state checked before prompting.
     */
    public final MainActivity activity;

    public UpdateCheckCallback(MainActivity activity, boolean userInitiated) {
        this.userInitiated = userInitiated;
        this.activity = activity;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        Intrinsics.checkNotNullParameter(call, "call");
        boolean userInitiated = this.userInitiated;
        MainActivity activity = this.activity;
        if (userInitiated) {
            // A network failure posts action 12, and only for a user-started check. Automatic
            // checks fail silently.
            activity.runOnUiThread(new MainActivityActionTask(activity, 12));
        }
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) {
        boolean userInitiated = this.userInitiated;
        MainActivity activity = this.activity;
        try {
            // Each break out of this block skips ahead to the response close at the end.
            handle: {
                // When isSuccessful() is false, an error is shown only for a user-started check.
                if (!response.isSuccessful()) {
                    if (userInitiated) {
                        activity.runOnUiThread(new ActivityResponseTask(activity, 5, response));
                    }
                    break handle;
                }
                try {
                    okhttp3.ResponseBody body = response.body();
                    if (body == null) {
                        break handle;
                    }
                    // Reads the whole body as one string. The body can be consumed only once.
                    String json = body.string();
                    if (json == null) {
                        break handle;
                    }
                    JSONObject root = new JSONObject(json);
                    JSONObject androidSection = root.optJSONObject("android");
                    // A missing version_code gives 0, which is never greater than 108, so it
                    // counts as no update.
                    int versionCode = androidSection != null ? androidSection.optInt("version_code", 0)
                            : root.optInt("version_code", 0);
                    // Values from the "android" section win; empty ones fall back to the top-level keys
                    String versionName = androidSection != null ? androidSection.optString("version", "") : null;
                    if (versionName == null || versionName.length() == 0) {
                        // For example, a version of "" in the android section falls back to
                        // version_name, or to "?" when that key is also absent.
                        versionName = root.optString("version_name", "?");
                    }
                    String downloadUrl = androidSection != null ? androidSection.optString("download_url", "") : null;
                    if (downloadUrl == null || downloadUrl.length() == 0) {
                        downloadUrl = root.optString("android_url", "https://updates.example/dl/client.apk");
                    }
                    String changelog = androidSection != null ? androidSection.optString("changelog", "") : null;
                    if (changelog == null || changelog.length() == 0) {
                        changelog = root.optString("changelog_short", "Улучшения и исправления ошибок");
                    }
                    String sha256 = androidSection != null ? androidSection.optString("sha256", "") : null;
                    if (sha256 == null || sha256.length() == 0) {
                        sha256 = root.optString("android_sha256", "");
                    }
                    SharedPreferences safePrefs = StorageUtils.INSTANCE.getSafePrefs(activity);
                    // 0 when the user has not skipped any version.
                    int skippedVersionCode = safePrefs.getInt("skipped_version_code", 0);
                    // 108 is the version code of this build
                    boolean hasUpdate = versionCode > 108;
                    // Posted for every parsed response, whether or not an update exists.
                    activity.runOnUiThread(new UiUpdateRunnable(activity, hasUpdate, versionName, versionCode, downloadUrl, changelog, sha256));
                    // The && binds first, so this means no update, or an automatic check whose
                    // offered version equals the skipped one. For example, an automatic check
                    // offering 110 with 110 skipped ends here silently. A user check offering 110
                    // continues to the prompt.
                    if (!hasUpdate || !userInitiated && versionCode == skippedVersionCode) {
                        if (userInitiated) {
                            // On a user check this shows the up-to-date dialog, with the server's
                            // changelog.
                            activity.runOnUiThread(new ChangelogDialogTask(activity, changelog, downloadUrl, sha256, 0));
                        }
                        break handle;
                    }
                    // A prompt needs no running download, no pending APK and no update dialog on
                    // screen. A showing dialog ends handling silently.
                    if (!activity.updateInProgress && activity.pendingApk == null) {
                        Dialog dialog = activity.updateDialog;
                        if (dialog != null && dialog.isShowing()) {
                            break handle;
                        }
                        // A user check of the skipped version clears the skip, so later automatic
                        // checks prompt for it again.
                        if (userInitiated && skippedVersionCode == versionCode) {
                            try {
                                safePrefs.edit().remove("skipped_version_code").apply();
                            } catch (Exception e) {
                            }
                        }
                        Intrinsics.checkNotNull(versionName);
                        Intrinsics.checkNotNull(changelog);
                        // Called on the callback thread before the update dialog task is posted.
                        MainActivity.notifyUpdateAvailable(activity, versionName, versionCode, changelog);
                        activity.runOnUiThread(new UpdateDialogRunnable(activity, versionName, versionCode, downloadUrl, changelog, sha256));
                        break handle;
                    }
                    // Reached when a download is running or an APK is pending.
                    if (userInitiated) {
                        activity.runOnUiThread(new MainActivityActionTask(activity, 13));
                    }
                } catch (Exception e) {
                    // Catches JSON parse errors and failures while reading the body. Only user
                    // checks see action 14.
                    if (userInitiated) {
                        activity.runOnUiThread(new MainActivityActionTask(activity, 14));
                    }
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Closes the response with the thrown error as cause, then rethrows.
                CloseableKt.closeFinally(response, e);
            }
        }
        CloseableKt.closeFinally(response, null);
    }
}
