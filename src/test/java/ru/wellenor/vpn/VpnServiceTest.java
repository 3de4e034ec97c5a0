/*
 * Exercises the VPN session end to end under Robolectric, with AndroidHost's shadows for
 * VpnService.Builder and LocalSocket. A subscription is imported through onboarding, and the
 * session is started from the mascot, the activity, a notification action, the quick-settings tile
 * or the boot receiver. Each test then checks UwUVpnService's static flags, the activity's
 * vpnActive and title, shared preferences and the vpn.log in the files directory. AndroidHost.run
 * and runUntilConnected advance the engine and looper. tearDown resets the host and clears both
 * static flags so each test starts from a stopped service.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import ru.wellenor.vpn.service.UwUQuickTileService;
import ru.wellenor.vpn.service.UwUVpnService;

/** Jobs 7–9: connect and disconnect through the engine, failure paths, the tile and boot restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowVpnBuilder.class, AndroidHost.ShadowLocalSocket.class})
public class VpnServiceTest {
    @After
    public void tearDown() {
        AndroidHost.reset();
        UwUVpnService.isServiceRunning = false;
        UwUVpnService.isServiceStarting = false;
    }

    // Serves the shared LINKS as Base64 at /sub/vpn and imports them; the tests below expect the
    // first connect to use Amsterdam NL and the switch to reach Frankfurt DE.
    private MainActivity imported() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/vpn", Base64.getEncoder().encodeToString(SubscriptionTest.LINKS.getBytes()), null);
        return SubscriptionTest.importThroughOnboarding("/sub/vpn");
    }

    private static String log(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "vpn.log");
        // A missing log reads as the empty string, so contains and matches checks fail instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void tapConnectsThroughTheEngineAndStopDisconnects() throws Exception {
        MainActivity activity = imported();
        // The first tap leads to the consent request that grantVpnConsent answers;
        // runUntilConnected then drives the engine until the session is up.
        activity.uiHost.mascotView.performClick();
        AndroidHost.grantVpnConsent(activity);
        AndroidHost.runUntilConnected();
        assertTrue(UwUVpnService.isServiceRunning);
        assertTrue(activity.vpnActive);
        assertEquals("Вы под защитой", activity.uiHost.titleText.getText().toString());
        assertTrue(AndroidHost.ShadowVpnBuilder.disallowed.contains(activity.getPackageName()));
        // The session notification is posted under id 7700 and must carry three actions; the
        // switch test fires the second.
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7700);
        assertEquals(3, n.actions.length);
        assertTrue(log(activity).contains("Connected: Amsterdam NL"));
        // (?s) lets .* span the log's lines; the engine must have logged a bracketed descriptor
        // starting with a digit.
        assertTrue(log(activity).matches("(?s).*Core: TUN received \\(fd \\[\\d.*"));
        // vpn_was_active is set while connected and must be false again after the second tap.
        assertTrue(SubscriptionTest.prefs().getBoolean("vpn_was_active", false));

        activity.uiHost.mascotView.performClick();
        AndroidHost.run(2);
        assertFalse(UwUVpnService.isServiceRunning);
        assertFalse(activity.vpnActive);
        assertEquals("Защита отключена", activity.uiHost.titleText.getText().toString());
        assertFalse(SubscriptionTest.prefs().getBoolean("vpn_was_active", true));
    }

    @Test
    public void notificationSwitchMovesTheSessionAndTheDashboardToTheNextServer() throws Exception {
        MainActivity activity = imported();
        // A null prepare result is VpnService's answer when consent is already held, so startVpn
        // goes straight to the service.
        ShadowVpnService.setPrepareResult(null);
        activity.startVpn();
        AndroidHost.runUntilConnected();
        // The notification's «Сменить сервер».
        shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7700).actions[1].actionIntent.send();
        AndroidHost.runUntilConnected();
        assertTrue(UwUVpnService.isServiceRunning);
        assertTrue(log(activity).contains("Connected: Frankfurt DE"));
        assertEquals("Frankfurt DE", SubscriptionTest.prefs().getString("selected_server_name", ""));
        // The dashboard follows, and the next connect uses that server.
        assertEquals("Frankfurt DE", activity.servers.get(activity.selectedIndex).getName());
        String dashboard = SubscriptionTest.texts(activity.uiHost.screenColumn);
        // The rendered text is the failure message; the old server's name must be gone from the
        // dashboard.
        assertTrue(dashboard, dashboard.contains("Frankfurt") && !dashboard.contains("Amsterdam"));
        activity.stopVpn();
        AndroidHost.run(2);
        activity.startVpn();
        AndroidHost.runUntilConnected();
        // endsWith on the trimmed log checks the newest line, so the reconnect after stop must
        // have used Frankfurt, not the first server.
        assertTrue(log(activity).trim().endsWith("Connected: Frankfurt DE"));
    }

    @Test
    public void csqttNodeConnectsWithTheTunHandedToTheEngine() throws Exception {
        // One ordinary node and one entry with a _csqtt block naming a host and port 3478, listed
        // under its Белый список remark.
        AndroidHost.serve("vpn-service.example", "/sub/csqtt", "[{\"remarks\":\"Riga LV\",\"outbounds\":[{\"protocol\":\"vless\"}]},"
                + "{\"remarks\":\"Белый список МСК\",\"_csqtt\":{\"host\":\"turn.vpn-service.example\",\"port\":3478}}]", null);
        MainActivity activity = SubscriptionTest.importThroughOnboarding("/sub/csqtt");
        ShadowVpnService.setPrepareResult(null);
        activity.uiHost.showScreen(ru.wellenor.vpn.ui.NavTab.SERVERS, false);
        // The labels are clicked in order with half a unit of host time between them, ending with
        // Подключиться; the TCP choice shows up later as "over tcp" in the log.
        for (String label : new String[] {"Белый список", "Настройка потоков", "TCP", "Подключиться"}) {
            SubscriptionTest.click(activity.uiHost.screenColumn, label);
            AndroidHost.run(0.5);
        }
        AndroidHost.runUntilConnected();
        assertEquals("Вы под защитой", activity.uiHost.titleText.getText().toString());
        // The engine names the descriptor it received.
        assertTrue(log(activity), log(activity).matches("(?s).*TUN received \\(fd \\[\\d.*"));
        assertTrue(log(activity).contains("over tcp"));
        // A destroyed service starts no new session when its engine's output ends.
        AndroidHost.reset();
        // Three units let any remaining engine output end; afterwards neither static flag may be
        // set.
        AndroidHost.run(3);
        assertFalse(UwUVpnService.isServiceRunning || UwUVpnService.isServiceStarting);
    }

    @Test
    public void engineThatCannotStartEndsTheSession() throws Exception {
        MainActivity activity = imported();
        ShadowVpnService.setPrepareResult(null);
        // The engine path is read from this system property; the finally block puts the previous
        // value back before the asserts run.
        String engine = System.getProperty("wellenor.engine");
        System.setProperty("wellenor.engine", "/nonexistent/engine");
        try {
            activity.startVpn();
            AndroidHost.run(2);
        } finally {
            System.setProperty("wellenor.engine", engine);
        }
        // With no engine to run, the service must stop itself and log "engine did not start".
        assertFalse(UwUVpnService.isServiceRunning);
        assertFalse(activity.vpnActive);
        assertTrue(log(activity).contains("engine did not start"));
    }

    @Test
    public void bootRestoresOnlyWhenAskedAndConsentIsHeld() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the receiver reads these values at once.
        SubscriptionTest.prefs().edit().putString("active_config_json", "{\"outbounds\":[]}").putBoolean("boot_auto_connect", false)
                .putBoolean("vpn_was_active", false).commit();
        // With boot_auto_connect and vpn_was_active both false, nothing may be started.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        SubscriptionTest.prefs().edit().putBoolean("boot_auto_connect", true).commit();
        // Any action other than BOOT_COMPLETED must be ignored even with auto connect on.
        new BootReceiver().onReceive(context, new Intent("android.intent.action.SOME_OTHER"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A non-null prepare result means consent is not held, so boot must start nothing.
        ShadowVpnService.setPrepareResult(new Intent());
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // vpn_was_active is still false here, so boot_auto_connect alone is enough; the stored
        // config is passed as extra_config.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        assertEquals("ru.wellenor.vpn.START", start.getAction());
        assertEquals("{\"outbounds\":[]}", start.getStringExtra("extra_config"));
        // A restore before the first unlock can start the service.
        assertTrue(context.getPackageManager().getServiceInfo(start.getComponent(), 0).directBootAware);
    }

    @Test
    public void tileStartsAndStopsAndFollowsTheState() throws Exception {
        MainActivity activity = imported();
        ShadowVpnService.setPrepareResult(null);
        // The tile is built apart from the activity but drives the same service; onStartListening
        // comes first, as the system calls it while the tile is shown.
        UwUQuickTileService tile = Robolectric.buildService(UwUQuickTileService.class).create().get();
        tile.onStartListening();
        tile.onClick();
        AndroidHost.runUntilConnected();
        assertTrue(UwUVpnService.isServiceRunning);
        // The tile follows the service: active while running, inactive after the second click
        // stops it.
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        AndroidHost.run(2);
        assertFalse(UwUVpnService.isServiceRunning);
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Stopping from the tile must also clear the activity's vpnActive.
        assertFalse(activity.vpnActive);
    }
}
