/*
 * Covers importing a subscription and what follows from it. Imports go through the onboarding
 * field, a link opened with the app, a scanned QR code or fetchSubscription directly, and the
 * tests cover the body formats and error messages each reports. Further tests check the URL rules,
 * the cabinet's hidden key and its QR, reset back to onboarding, and the expiry reminder stages
 * with the notification and alarm they produce. start, prefs, importThroughOnboarding, click, find
 * and texts are static, and the other test classes reuse them. tearDown resets AndroidHost after
 * each test.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.subscription.SubscriptionReminders;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import ru.wellenor.vpn.ui.NavTab;
import ru.wellenor.vpn.util.SubscriptionAlarmReceiver;

/** Jobs 2–5: import, its error paths, reset, the cabinet with its QR, and the expiry reminders. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Two vless links, one with reality and one with tls settings. The names after # are
     * URL-encoded.
     */
    static final String LINKS = "vless://11111111-2222-4333-8444-555555555555@nl1.vpn-service.example:443?security=reality&sni=www.example.com&pbk=k&sid=01#Amsterdam%20NL\n"
            + "vless://11111111-2222-4333-8444-555555555556@de1.vpn-service.example:443?security=tls&sni=de1.vpn-service.example#Frankfurt%20DE\n";

    /**
     * Holds one "ok:message" entry per fetch, in call order. Tests read entries by index.
     */
    private final List<String> results = new ArrayList<>();

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    /**
     * The 1.5 s run lets the splash finish before callers touch the onboarding views.
     */
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.run(1.5);
        return activity;
    }

    /**
     * This is the same preferences file the app uses; StartTest seeds the same name.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE);
    }

    /** Imports a served subscription through the onboarding screen; returns the activity on the dashboard. */
    static MainActivity importThroughOnboarding(String path) throws Exception {
        MainActivity activity = start();
        // The path is appended to the host that AndroidHost serves, so callers pass only the path
        // they served.
        activity.etOnboardUrl.setText("https://vpn-service.example" + path);
        activity.btnOnboardApply.performClick();
        AndroidHost.run(3);
        // A slow fetch is waited for, up to 20 s more.
        for (int i = 0; i < 40 && !prefs().contains("active_config_json"); i++) AndroidHost.run(0.5);
        return activity;
    }

    private void fetch(MainActivity activity, String url) throws Exception {
        // A null message is added as "null", which is why a success reads "true:null".
        activity.fetchSubscription(url, true, (ok, message) -> {
            results.add(ok + ":" + message);
            return kotlin.Unit.INSTANCE;
        });
        AndroidHost.run(2);
    }

    @Test
    public void onboardingImportFillsDashboardAndCachesUserinfo() throws Exception {
        // The Subscription-Userinfo header's expire and total values must be cached in
        // preferences.
        AndroidHost.serve("vpn-service.example", "/sub/links", Base64.getEncoder().encodeToString(LINKS.getBytes()),
                "Subscription-Userinfo: upload=100; download=200; total=5000; expire=1893456000\n");
        MainActivity activity = importThroughOnboarding("/sub/links");
        assertEquals(View.GONE, activity.viewOnboarding.getVisibility());
        assertEquals(2, activity.servers.size());
        assertTrue(activity.uiHost.serverNameText.getText().toString().contains("Amsterdam"));
        assertEquals(1893456000L, prefs().getLong("cached_sub_expire_unix", 0));
        assertEquals(5000L, prefs().getLong("cached_traffic_total", 0));
        assertTrue(prefs().getString("cached_servers_json", "").contains("Frankfurt"));
        assertEquals("https://vpn-service.example/sub/links", prefs().getString("sub_url", ""));
    }

    @Test
    public void linkOpenedWithTheAppIsImportedAfterAsking() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/link", Base64.getEncoder().encodeToString(LINKS.getBytes()), null);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("wellenor://vpn-service.example/sub/link"));
        // The manifest must resolve the wellenor scheme to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        AndroidHost.run(1);
        // The app asks before importing a link, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(3);
        // The wellenor: link is stored as the same address over https.
        assertEquals("https://vpn-service.example/sub/link", prefs().getString("sub_url", ""));
        assertTrue(controller.get().uiHost.serverNameText.getText().toString().contains("Amsterdam"));

        // A CSQTT node handed over later is imported, and the https key stays.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("csqtt://pw@turn.vpn-service.example:3478#MSK")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(3);
        assertTrue(controller.get().servers.get(controller.get().selectedIndex).isCsqtt());
        // Importing the single CSQTT node must leave the stored https subscription URL untouched.
        assertEquals("https://vpn-service.example/sub/link", prefs().getString("sub_url", ""));
    }

    @Test
    public void parsesTheThreeBodyFormatsAndReportsErrors() throws Exception {
        MainActivity activity = start();
        // A JSON array of two configs. The first has remarks and a vnext address; the second has
        // neither a name nor vnext.
        AndroidHost.serve("vpn-service.example", "/sub/array",
                "[{\"remarks\":\"Riga|LV\",\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"lv.example\",\"port\":8443}]}}]},"
                        + "{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"address\":\"b.example\",\"port\":443}}]}]", null);
        fetch(activity, "https://vpn-service.example/sub/array");
        assertEquals("true:null", results.get(0));
        assertEquals("Riga LV", activity.servers.get(0).getName());
        assertEquals(8443, activity.servers.get(0).getPort());
        // A config without remarks is named by its position, here the second.
        assertEquals("Сервер #2", activity.servers.get(1).getName());
        // The stored raw config gains "encryption":"none" even though the served body has no such
        // field.
        assertTrue(activity.servers.get(0).getRawConfigJson().contains("\"encryption\":\"none\""));

        AndroidHost.serve("vpn-service.example", "/sub/one", "{\"outbounds\":[{\"protocol\":\"vless\"}]}", null);
        fetch(activity, "https://vpn-service.example/sub/one");
        assertEquals(1, activity.servers.size());
        assertEquals("Основной сервер", activity.servers.get(0).getName());

        // A vless link is parsed directly, with no HTTP request.
        fetch(activity, "vless://11111111-2222-4333-8444-555555555555@x.example:443#Direct%20link");
        assertEquals("Direct link", activity.servers.get(0).getName());

        AndroidHost.serve("vpn-service.example", "/sub/empty", "", null);
        // Fetch order sets the result indexes: 3 is the empty body, 4 is /sub/missing, which was
        // never served and gets HTTP 404, and 5 is the JSON without outbounds.
        fetch(activity, "https://vpn-service.example/sub/empty");
        fetch(activity, "https://vpn-service.example/sub/missing");
        AndroidHost.serve("vpn-service.example", "/sub/junk", "{\"hello\":1}", null);
        fetch(activity, "https://vpn-service.example/sub/junk");
        assertTrue(results.get(3), results.get(3).startsWith("false:Пустой ответ"));
        assertEquals("false:Ошибка сервера [NET-02]: HTTP 404", results.get(4));
        assertEquals("false:Некорректный формат конфигурации", results.get(5));
        // subSyncing must be false again after the failed fetches.
        assertFalse(activity.subSyncing);
    }

    @Test
    public void onboardingRejectsUnsafeLinks() throws Exception {
        MainActivity activity = start();
        // Plain http to a loopback address is refused with the unsafe-link message.
        activity.etOnboardUrl.setText("http://127.0.0.1/sub");
        activity.btnOnboardApply.performClick();
        AndroidHost.run(0.5);
        assertTrue(activity.tvOnboardStatus.getText().toString().contains("Небезопасная"));
        activity.etOnboardUrl.setText("   ");
        // No run is needed here: the blank-input message is checked right after the click.
        activity.btnOnboardApply.performClick();
        assertTrue(activity.tvOnboardStatus.getText().toString().contains("вставьте ссылку"));
    }

    @Test
    public void scannedQrCodeImportsTheSubscription() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/qr", Base64.getEncoder().encodeToString(LINKS.getBytes()), null);
        MainActivity activity = start();
        // With the camera permission granted, the scan button starts the capture activity
        // directly, and the started intent can be read back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SubscriptionTest.find(activity.viewOnboarding, "Сканировать QR-код").performClick();
        android.content.Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera reads the code: the scanner stand-in answers with the text it is handed.
        android.app.Activity scanner = Robolectric.buildActivity(PortraitCaptureActivity.class,
                new android.content.Intent(scan).putExtra(android.content.Intent.EXTRA_TEXT, " wellenor://vpn-service.example/sub/qr ")).setup().get();
        // The scanner's result is delivered as the activity would receive it. The spaces are
        // trimmed and the wellenor: link becomes https.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AndroidHost.run(3);
        assertEquals("https://vpn-service.example/sub/qr", activity.etOnboardUrl.getText().toString());
        assertEquals(View.GONE, activity.viewOnboarding.getVisibility());
        assertEquals(2, activity.servers.size());
    }

    @Test
    public void urlRules() {
        assertEquals("https://sub.example/a", MainActivity.normalizeUrl("  wellenor://sub.example/a "));
        assertEquals("https://sub.example/a", MainActivity.normalizeUrl("sub.example/a"));
        assertTrue(MainActivity.isSafeUrl("https://vpn-service.example/sub"));
        assertTrue(MainActivity.isSafeUrl("csqtt://pw@relay.example:3478"));
        assertFalse(MainActivity.isSafeUrl("http://vpn-service.example/sub"));
        assertFalse(MainActivity.isSafeUrl("https://192.168.1.10/sub"));
        assertFalse(MainActivity.isSafeUrl("https://localhost/sub"));
        assertFalse(MainActivity.isPublicHost("100.64.0.1"));
        assertTrue(MainActivity.isPublicHost("8.8.8.8"));
    }

    @Test
    public void cabinetShowsKeyAndItsQrAndResetReturnsToOnboarding() throws Exception {
        AndroidHost.serve("vpn-service.example", "/sub/cab", Base64.getEncoder().encodeToString(LINKS.getBytes()),
                "Subscription-Userinfo: upload=0; download=1073741824; total=10737418240; expire=0\n");
        MainActivity activity = importThroughOnboarding("/sub/cab");
        activity.uiHost.showScreen(NavTab.CABINET, false);
        AndroidHost.run(0.5);
        View page = activity.uiHost.screenColumn;
        // The key is hidden until the "Показать" button is pressed.
        assertFalse(texts(page).contains("https://vpn-service.example/sub/cab"));
        find(page, "Показать").performClick();
        AndroidHost.run(0.5);
        assertTrue(texts(activity.uiHost.screenColumn).contains("https://vpn-service.example/sub/cab"));

        activity.uiHost.vpnController.showSubscriptionQr();
        // Two seconds give the QR bitmap time to be set on the dialog's image.
        AndroidHost.run(2);
        // findImage takes the first ImageView in depth-first order within the dialog.
        ImageView qr = findImage(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        ShadowDialog.getLatestDialog().dismiss();

        find(activity.uiHost.screenColumn, "Выйти").performClick();
        AndroidHost.run(0.5);
        // The exit asks for confirmation in a dialog, and "Да, выйти" confirms it.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Да, выйти").performClick();
        AndroidHost.run(1);
        assertEquals(View.VISIBLE, activity.viewOnboarding.getVisibility());
        // Reset removes the stored URL and the server cache, and the onboarding view shows again.
        assertFalse(prefs().contains("sub_url"));
        assertFalse(prefs().contains("cached_servers_json"));
    }

    @Test
    public void expiryStagesRemindersAndAlarmChain() {
        // There are 86400 seconds in a day. An expiry 8 days ahead gives no stage, 2 days gives
        // 3d, 600 s gives 15m and one second past gives expired.
        long now = 1_800_000_000L;
        assertNull(SubscriptionReminders.stageFor(now + 8 * 86400L, now));
        assertEquals("3d", SubscriptionReminders.stageFor(now + 2 * 86400L, now).key);
        assertEquals("15m", SubscriptionReminders.stageFor(now + 600L, now).key);
        assertEquals("expired", SubscriptionReminders.stageFor(now - 1L, now).key);

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The receiver is run with the current clock time, so the expiry is set two days past it,
        // which falls in the 3d stage.
        long expire = System.currentTimeMillis() / 1000L + 2 * 86400L;
        prefs().edit().putLong("cached_sub_expire_unix", expire).commit();
        // The receiver is called with a null intent and must still post a reminder and schedule
        // the next check.
        new SubscriptionAlarmReceiver().onReceive(context, null);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Exactly one notification, on the reminder channel, and an alarm carrying the
        // CHECK_SUB_EXPIRY action are expected.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("uwu_sub_reminders", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        AlarmManager am = context.getSystemService(AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals("ru.wellenor.vpn.CHECK_SUB_EXPIRY", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    /** Taps the view that shows text, or the clickable row that holds it. */
    static void click(View page, String text) {
        View v = find(page, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // The text must match exactly. The first match in depth-first child order wins, and
        // visibility is not checked.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // Adds every TextView, hidden ones included, as one line each in tree order.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static ImageView findImage(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
