package tasks;

import okhttp3.Response;
import ru.wellenor.vpn.MainActivity;

/**
 * Runs on the UI thread when the update server answers a user-started check with an HTTP error
 * (kind 5): an error dialog names the status code.
 */
public final class ActivityResponseTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final Response response;

    public ActivityResponseTask(MainActivity activity, int kind, Response response) {
        this.activity = activity;
        this.kind = kind;
        this.response = response;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.showErrorDialog("Ошибка сервера обновлений [NET-02]: HTTP " + this.response.code());
    }
}
