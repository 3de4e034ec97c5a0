package tasks;

import ru.wellenor.vpn.MainActivity;

/**
 * Runs on the UI thread when a subscription fetch fails on the network. A fetch the user asked to
 * hear about (notifyResult) gets an error banner; a quiet background refresh gets none.
 */
public final class SyncFailureTask implements Runnable {
    public final MainActivity activity;
    public final boolean notifyResult;

    public SyncFailureTask(MainActivity activity, boolean notifyResult) {
        this.activity = activity;
        this.notifyResult = notifyResult;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!this.notifyResult || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        MainActivity.showStatus(activity, "Не удалось обновить серверы [NET-01]", false);
    }
}
