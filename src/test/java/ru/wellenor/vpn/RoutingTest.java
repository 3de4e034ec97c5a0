/*
 * Checks that routing settings made through the UI or stored in preferences end up in what the VPN
 * start hands to the engine. The first test picks a mode on the routing page and saves three
 * custom rule lists. It starts the VPN and reads engine_config.json back through engineConfig. The
 * second test pulls smart rules with sync from a served rules file, checks the parsed result, and
 * then starts the VPN in app mode and in smart mode. tearDown resets the shared AndroidHost state
 * after each test, so served paths and shadow state do not leak between tests.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import ru.wellenor.vpn.ui.NavTab;
import ru.wellenor.vpn.util.RemoteSmartRulesManager;
import ru.wellenor.vpn.util.SmartRulesData;

/** Job 10: routing choices, custom rules, smart rules and per-app routing reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowVpnBuilder.class, AndroidHost.ShadowLocalSocket.class})
public class RoutingTest {
    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    private static JSONObject engineConfig(MainActivity activity) throws Exception {
        // Reads the engine config the app wrote into its files directory. This throws if no VPN
        // start has written it yet, so it is only called after startVpn and a run.
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "engine_config.json").toPath())));
    }

    private static void editTexts(View v, List<EditText> out) {
        // Collects depth-first in child order, so list indexes follow the layout order of the
        // fields on the page.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void choicesAndCustomRulesAreSavedAndReachTheEngine() throws Exception {
        // The subscription body is the Base64 of the shared vless links, so the import yields real
        // servers to route through.
        AndroidHost.serve("vpn-service.example", "/sub/route", Base64.getEncoder().encodeToString(SubscriptionTest.LINKS.getBytes()), null);
        MainActivity activity = SubscriptionTest.importThroughOnboarding("/sub/route");
        activity.uiHost.showScreen(NavTab.ROUTING, false);
        AndroidHost.run(0.5);
        SubscriptionTest.click(activity.uiHost.screenColumn, "Полный VPN");
        AndroidHost.run(0.5);
        assertEquals("global", SubscriptionTest.prefs().getString("routing_mode", ""));

        activity.uiHost.showScreen(NavTab.ROUTING_CUSTOM, false);
        AndroidHost.run(0.5);
        List<EditText> fields = new ArrayList<>();
        editTexts(activity.uiHost.screenColumn, fields);
        // The two trailing blank lines must not become rules. The assertion below expects the
        // direct rule's domain array to hold only domain:example.ru.
        fields.get(0).setText("example.ru\n\n");
        fields.get(1).setText("geosite:google");
        fields.get(2).setText("ads.example.com");
        SubscriptionTest.find(activity.uiHost.screenColumn, "Сохранить правила").performClick();
        AndroidHost.run(0.5);
        // Saving custom rules switches the mode to custom, replacing the global choice made just
        // before.
        assertEquals("custom", SubscriptionTest.prefs().getString("routing_mode", ""));
        assertEquals("ads.example.com", SubscriptionTest.prefs().getString("custom_block", ""));

        // With a null prepare result, VpnService.prepare returns null, so startVpn goes ahead as
        // if consent had already been given.
        ShadowVpnService.setPrepareResult(null);
        activity.startVpn();
        AndroidHost.run(3);
        // Rules are compared as serialized JSON text, so key order and the exact quoting of each
        // rule object must match.
        String rules = engineConfig(activity).getJSONObject("routing").getJSONArray("rules").toString();
        // A plain domain gets the domain: prefix and a geosite: entry passes as is. Fields 0, 1
        // and 2 map to the direct, proxy and block outbounds.
        assertTrue(rules, rules.contains("{\"type\":\"field\",\"domain\":[\"domain:example.ru\"],\"outboundTag\":\"direct\"}"));
        assertTrue(rules, rules.contains("[\"geosite:google\"],\"outboundTag\":\"proxy\""));
        assertTrue(rules, rules.contains("[\"domain:ads.example.com\"],\"outboundTag\":\"block\""));
    }

    /** One download of the smart rules; a call that meets another sync in flight is made again. */
    private static boolean sync(android.content.Context context) throws Exception {
        // Up to 50 tries. A false result that comes back within 50 ms (50_000_000 ns) is taken as
        // a refusal because another sync is running, so the call is retried after 200 ms. A true
        // result, or a false one after longer, is returned at once: false after 3 ms retries,
        // false after 80 ms returns false.
        for (int attempt = 0; attempt < 50; attempt++) {
            CountDownLatch done = new CountDownLatch(1);
            // A one-element array lets the callback, a lambda, write the result. It is read only
            // after the latch has opened or timed out.
            boolean[] updated = new boolean[1];
            long start = System.nanoTime();
            RemoteSmartRulesManager.INSTANCE.syncAsync(context, ok -> { updated[0] = ok; done.countDown(); return kotlin.Unit.INSTANCE; });
            // On a 10-second timeout updated stays false and the elapsed time is over 50 ms, so
            // the method returns false.
            done.await(10, TimeUnit.SECONDS);
            if (updated[0] || System.nanoTime() - start > 50_000_000L) return updated[0];
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    public void smartRulesDownloadAndPerAppRouting() throws Exception {
        AndroidHost.serve("rules.example", "/dl/smart_rules.json", "{\"version\":0,\"direct\":{\"domains\":[\"old.ru\"]}}", null);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The first file carries version 0, and that sync is expected to report no update.
        assertFalse(sync(context));
        // The "# note" entry must be dropped: the assertion below expects gosuslugi.ru alone among
        // the direct domains.
        AndroidHost.serve("rules.example", "/dl/smart_rules.json", "{\"version\":3,\"domain_strategy\":\"AsIs\","
                + "\"direct\":{\"domains\":[\"gosuslugi.ru\",\"# note\"],\"ips\":[\"10.0.0.0/8\"]},\"block\":{\"domains\":[\"full:ads.example\"]}}", null);
        // A sync that the app started (after a subscription fetch) may adopt it first: the rules are what counts.
        sync(context);
        SmartRulesData rules = RemoteSmartRulesManager.INSTANCE.getRules(context);
        assertEquals(3, rules.getVersion());
        assertEquals(List.of("gosuslugi.ru"), rules.getDirectDomains());
        assertEquals("domain:gosuslugi.ru", RemoteSmartRulesManager.INSTANCE.normalizeDomain("gosuslugi.ru"));
        assertEquals("full:ads.example", RemoteSmartRulesManager.INSTANCE.normalizeDomain("full:ads.example"));
        // normalizeDomain adds domain: only to plain names. A full: prefix and an IP range in CIDR
        // form come back unchanged.
        assertEquals("10.0.0.0/8", RemoteSmartRulesManager.INSTANCE.normalizeDomain("10.0.0.0/8"));

        AndroidHost.serve("vpn-service.example", "/sub/apps", Base64.getEncoder().encodeToString(SubscriptionTest.LINKS.getBytes()), null);
        MainActivity activity = SubscriptionTest.importThroughOnboarding("/sub/apps");
        Set<String> apps = new HashSet<>(List.of("org.example.browser"));
        // commit writes at once, so startVpn below sees app mode with only the one selected
        // package.
        SubscriptionTest.prefs().edit().putString("routing_mode", "apps").putString("app_routing_mode", "vpn_selected").putStringSet("app_routing_packages", apps).commit();
        // allowed is cleared so that only the packages from this start are compared, not those
        // from earlier starts.
        AndroidHost.ShadowVpnBuilder.allowed.clear();
        ShadowVpnService.setPrepareResult(null);
        activity.startVpn();
        AndroidHost.run(3);
        assertEquals(List.of("org.example.browser"), AndroidHost.ShadowVpnBuilder.allowed);

        SubscriptionTest.prefs().edit().putString("routing_mode", "smart").commit();
        // The VPN is stopped and started again so that a new engine config is written under smart
        // mode.
        activity.stopVpn();
        AndroidHost.run(1);
        activity.startVpn();
        AndroidHost.run(3);
        JSONObject config = engineConfig(activity);
        // The domain strategy comes from the rules file's domain_strategy field.
        assertEquals("AsIs", config.getJSONObject("routing").getString("domainStrategy"));
        String smart = config.getJSONObject("routing").getJSONArray("rules").toString();
        assertTrue(smart, smart.contains("[\"domain:gosuslugi.ru\"],\"outboundTag\":\"direct\""));
        assertTrue(smart, smart.contains("[\"full:ads.example\"],\"outboundTag\":\"block\""));
    }
}
