/*
 * Checks the servers page after an import of four links. pingsSortsFiltersAndSelects waits for
 * pings and checks each server's result. It then reads the page's texts for order and filtering,
 * switches between the whitelist and main chips, and taps a server. The tap must select it, return
 * to the dashboard and store its name.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.wellenor.vpn.ui.NavTab;

/** Job 6: the servers page lists, pings, filters and selects servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Names come URL-decoded from the part after #. The Emergency host ends in .invalid, a
     * reserved name that never resolves, so its ping must fail.
     */
    static final String LINKS = "vless://11111111-2222-4333-8444-555555555555@nl1.vpn-service.example:443?security=tls#Zwolle%20NL\n"
            + "vless://11111111-2222-4333-8444-555555555556@de1.vpn-service.example:443?security=tls#Berlin%20DE\n"
            + "vless://11111111-2222-4333-8444-555555555557@nowhere.invalid:8443?security=tls#Emergency%20DE\n"
            + "vless://11111111-2222-4333-8444-555555555558@w.vpn-service.example:443?security=tls#Whitelist%20RU\n";

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    @Test
    public void pingsSortsFiltersAndSelects() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/servers", Base64.getEncoder().encodeToString(LINKS.getBytes()), null);
        MainActivity activity = SubscriptionTest.importThroughOnboarding("/sub/servers");
        // Four seconds give the pings of all four servers time to finish.
        AndroidHost.run(4);
        // Pinged against this machine (the probe setting); the unreachable one is offline.
        for (AndroidServer s : activity.servers) {
            if (s.getName().startsWith("Emergency")) assertTrue(s.isOffline());
            else assertTrue(s.getName() + " " + s.getPingMs(), s.getPingMs() > 0);
        }

        activity.uiHost.showScreen(NavTab.SERVERS, false);
        AndroidHost.run(0.5);
        // texts also collects hidden TextViews, so the absence of "Whitelist" means that row is
        // not in the tree at all.
        String page = SubscriptionTest.texts(activity.uiHost.screenColumn);
        // Germany before the Netherlands, whitelist servers only under their chip.
        assertTrue(page.indexOf("Berlin") < page.indexOf("Zwolle"));
        assertFalse(page.contains("Whitelist"));
        assertTrue(page.contains("Офлайн"));

        SubscriptionTest.find(activity.uiHost.screenColumn, "Белый список").performClick();
        AndroidHost.run(0.5);
        page = SubscriptionTest.texts(activity.uiHost.screenColumn);
        assertTrue(page.contains("Whitelist"));
        assertFalse(page.contains("Berlin"));

        // The main chip is restored first, since the whitelist filter hides Berlin.
        SubscriptionTest.find(activity.uiHost.screenColumn, "Основные").performClick();
        AndroidHost.run(0.5);
        // click climbs from the name text to its clickable row.
        SubscriptionTest.click(activity.uiHost.screenColumn, "Berlin");
        AndroidHost.run(1);
        // Selecting Berlin must update selectedIndex, go back to the dashboard, show the name and
        // store it under selected_server_name.
        assertEquals("Berlin DE", activity.servers.get(activity.selectedIndex).getName());
        assertEquals(NavTab.DASHBOARD, activity.uiHost.currentScreen);
        assertTrue(activity.uiHost.serverNameText.getText().toString().contains("Berlin"));
        assertEquals("Berlin DE", SubscriptionTest.prefs().getString("selected_server_name", ""));
    }
}
