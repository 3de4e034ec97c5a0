package tasks;

import android.app.Dialog;

import ru.wellenor.vpn.MainActivity;

/**
 * Runs on the UI thread when the downloaded update fails its SHA-256 check (kind 6): the progress
 * dialog closes and an error dialog says the file was rejected. The file is already deleted.
 */
public final class ActivityDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final Dialog dialog;

    public ActivityDialogRunnable(MainActivity activity, int kind, Dialog dialog) {
        this.activity = activity;
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        activity.showErrorDialog("Контрольная сумма обновления не совпадает [SEC-01]. Файл удалён.");
    }
}
