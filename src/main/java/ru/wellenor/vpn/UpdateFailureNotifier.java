/*
 * Reports a failed update download on MainActivity. The Runnable closes the progress dialog if it
 * is still showing, then opens an error dialog that includes the given code. The two modes differ
 * only in message text: 0 reports a download or save failure, and any other value reports a
 * download failure with a hint to check the network.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateFailureNotifier implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final Dialog dialog;
    public final String errorCode;

    public UpdateFailureNotifier(MainActivity activity, Dialog dialog, String errorCode, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                Dialog $dialog = this.dialog;
                String $errCode = this.errorCode;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter($dialog, "$dialog");
                Intrinsics.checkNotNullParameter($errCode, "$errCode");
                // Nothing is done once the activity is finishing or destroyed, so no dialog is
                // opened on an activity that is going away.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                } else {
                    if ($dialog.isShowing()) {
                        $dialog.dismiss();
                    }
                    // The code sits between the fixed text and a closing period; for example, code
                    // 404 makes the message end in " 404.".
                    activity.showErrorDialog("Ошибка загрузки или сохранения обновления " + $errCode + ".");
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;
                Dialog $dialog = this.dialog;
                String $code = this.errorCode;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter($dialog, "$dialog");
                Intrinsics.checkNotNullParameter($code, "$code");
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                } else {
                    if ($dialog.isShowing()) {
                        $dialog.dismiss();
                    }
                    activity.showErrorDialog("Не удалось скачать обновление " + $code + ". Проверьте подключение к сети.");
                }
            }
        }
    }
}
