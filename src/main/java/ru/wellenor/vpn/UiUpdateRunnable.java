package ru.wellenor.vpn;

import ru.wellenor.vpn.ui.HomeScreenController;
import ru.wellenor.vpn.ui.NavTab;

/**
 * Обновляет интерфейс: есть ли обновление и его версию;
 * если открыт экран настроек, перерисовывает его.
 */
public final class UiUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean updateAvailable;
    public final String versionName;
    public final String downloadUrl;
    public final String changelog;
    public final String sha256;

    public UiUpdateRunnable(MainActivity activity, boolean updateAvailable, String versionName,
                     int versionCode, String downloadUrl, String changelog, String sha256) {
        this.activity = activity;
        this.updateAvailable = updateAvailable;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.changelog = changelog;
        this.sha256 = sha256;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        HomeScreenController host = a.uiHost;
        // With no host yet, the update is dropped, not queued.
        if (host != null) {
            host.updateAvailable = updateAvailable;
            host.latestVersion = versionName;
            HomeScreenController hh2 = a.uiHost;
            // Both fields are set before this check, so a settings redraw already reads the new
            // update flag and version; other screens are not redrawn here.
            if (hh2.currentScreen == NavTab.SETTINGS) {
                hh2.renderScreen(false);
            }
        }
    }
}
