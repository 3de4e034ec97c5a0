package ru.wellenor.vpn;

import ru.wellenor.vpn.ui.HomeScreenController;
import ru.wellenor.vpn.ui.NavTab;

/**
 * Обновляет интерфейс: есть ли обновление и его версию;
 * если открыт экран настроек, перерисовывает его.
 */
public final class UiUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final String status;
    public final String title;
    public final String message;
    public final String detail;

    public UiUpdateRunnable(MainActivity activity, boolean enabled, String status,
                     int unused, String title, String message, String detail) {
        this.activity = activity;
        this.enabled = enabled;
        this.status = status;
        this.title = title;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        HomeScreenController hh = a.uiHost;
        // With no host yet, the update is dropped, not queued.
        if (hh != null) {
            hh.updateAvailable = enabled;
            String s = status;
            hh.latestVersion = s;
            HomeScreenController hh2 = a.uiHost;
            // Both fields are set before this check, so a settings redraw already reads the new
            // update flag and version; other screens are not redrawn here.
            if (hh2.currentScreen == NavTab.SETTINGS) {
                hh2.renderScreen(false);
            }
        }
    }
}
