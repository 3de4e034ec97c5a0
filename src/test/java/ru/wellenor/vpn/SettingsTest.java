/*
 * Exercises settings pages on an activity with an imported subscription: back navigation through
 * nested pages, the autostart toggle, the log page, the speed test and the exit IP shown before
 * and after connecting. Each test gets its activity from imported, and tearDown resets AndroidHost
 * after each one. Pages are opened with uiHost.showScreen and driven through SubscriptionTest's
 * click and find helpers.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import ru.wellenor.vpn.ui.NavTab;

/** Jobs 11–13: settings, the logs page, the speed test and the exit IP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowVpnBuilder.class, AndroidHost.ShadowLocalSocket.class})
public class SettingsTest {
    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    // Each test imports the same served subscription at /sub/set and starts on the dashboard.
    private MainActivity imported() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/set", Base64.getEncoder().encodeToString(SubscriptionTest.LINKS.getBytes()), null);
        return SubscriptionTest.importThroughOnboarding("/sub/set");
    }

    @Test
    public void backLeavesNestedPagesBeforeTheApp() throws Exception {
        MainActivity activity = imported();
        // Opening settings and then the cabinet nests them, so each back press leaves one level.
        activity.uiHost.showScreen(NavTab.SETTINGS, false);
        activity.uiHost.showScreen(NavTab.CABINET, false);
        activity.onBackPressed();
        assertEquals(NavTab.SETTINGS, activity.uiHost.currentScreen);
        activity.onBackPressed();
        assertEquals(NavTab.DASHBOARD, activity.uiHost.currentScreen);
        // The dashboard is the last level. Only the third back press finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autostartToggleAndLogsPage() throws Exception {
        MainActivity activity = imported();
        activity.uiHost.showScreen(NavTab.SETTINGS, false);
        AndroidHost.run(0.5);
        // Each click on the row flips the preference. The second check uses a default of true, so
        // it passes only if false was actually stored.
        SubscriptionTest.click(activity.uiHost.screenColumn, "Автозапуск и фон");
        assertTrue(SubscriptionTest.prefs().getBoolean("boot_auto_connect", false));
        SubscriptionTest.click(activity.uiHost.screenColumn, "Автозапуск и фон");
        assertFalse(SubscriptionTest.prefs().getBoolean("boot_auto_connect", true));

        File log = new File(activity.getFilesDir(), "vpn.log");
        // A line is written straight into vpn.log before the log page opens, and the page must
        // show it.
        Files.write(log.toPath(), "[t] Connected: Test node\n".getBytes());
        SubscriptionTest.click(activity.uiHost.screenColumn, "Журнал работы");
        AndroidHost.run(0.5);
        assertEquals(NavTab.LOGS, activity.uiHost.currentScreen);
        assertTrue(SubscriptionTest.texts(activity.uiHost.screenColumn).contains("Connected: Test node"));
        SubscriptionTest.click(activity.uiHost.screenColumn, "Очистить");
        AndroidHost.run(0.5);
        // length() is 0 both for an emptied file and for a removed one, so either way of clearing
        // passes.
        assertEquals(0, log.length());
    }

    @Test
    public void speedTestMeasuresAgainstTheServer() throws Exception {
        MainActivity activity = imported();
        activity.uiHost.showScreen(NavTab.SPEEDTEST, false);
        AndroidHost.run(0.5);
        SubscriptionTest.click(activity.uiHost.screenColumn, "Запустить тест");
        // Polls for up to 60 × 0.5 s = 30 s and stops early once speedTestDone is set.
        for (int i = 0; i < 60 && !activity.uiHost.speedTestDone; i++) AndroidHost.run(0.5);
        assertTrue(activity.uiHost.speedTestDone);
        assertTrue(activity.uiHost.speedTestMbps > 0);
        assertTrue(activity.uiHost.uploadMbps > 0);
        assertFalse(activity.uiHost.testRunning);
    }

    @Test
    public void exitIpShowsTheRealAddressOffAndFallsBackWhenOn() throws Exception {
        MainActivity activity = imported();
        AndroidHost.run(1);
        // Before connecting, the exit IP lookup reports this machine's loopback address. It is
        // also stored as the last real IP seen while disconnected.
        assertEquals("127.0.0.1", activity.uiHost.ipAddress.toString());
        assertEquals("127.0.0.1", SubscriptionTest.prefs().getString("last_disconnected_real_ip", ""));
        ShadowVpnService.setPrepareResult(null);
        activity.startVpn();
        // Polls for up to 40 × 0.5 s = 20 s until the fallback label shows.
        for (int i = 0; i < 40 && !"Защищено".contentEquals(activity.uiHost.ipAddress); i++) AndroidHost.run(0.5);
        // Through the tunnel the lookups still see this machine, the real address: the per-server fallback shows.
        assertEquals("Защищено", activity.uiHost.ipAddress.toString());
        assertTrue(activity.uiHost.locationKnown);
    }
}
