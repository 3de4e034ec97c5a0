/*
 * Runs the app's one screen and owns the state that pages, tasks and callbacks share. onCreate
 * restores the key, the cached servers and the selection from preferences, stacks the home,
 * onboarding and splash layers in one FrameLayout, and chooses which layer shows. Subscription
 * links are normalized, checked, fetched with OkHttp, parsed into AndroidServer entries and cached
 * back. Each write of key values is mirrored to device-protected storage. The VPN service is
 * driven with START, SWITCH_SERVER and STOP intents and reports back through a state broadcast.
 * Background work runs on an eight-thread pool and comes back to the main thread through
 * runOnUiThread or mainHandler.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.NotificationChannel;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.wellenor.vpn.service.UwUVpnService;
import ru.wellenor.vpn.ui.HomeScreenController;
import ru.wellenor.vpn.ui.NavTab;
import ru.wellenor.vpn.util.StorageUtils;

/**
 * The launcher activity: splash, onboarding (subscription key entry), and the home pages that
 * HomeScreenController builds. It holds the app state that the pages, tasks and callbacks share.
 */
public class MainActivity extends ComponentActivity {
    /** Shared HTTP client for the subscription fetch, exit-IP lookups and the speed test. */
    public static final OkHttpClient httpClient = HttpClientProvider.INSTANCE.invoke();

    /**
     * Version manifest fetched by checkForUpdate, through a derived client that adds
     * UrlAllowlistInterceptor.
     */
    public static final String UPDATE_URL = "https://api.nimbusvpn.example/android/version.json";
    /**
     * Opened with ACTION_VIEW by openTelegramBot. When no app can handle it, a banner reports
     * that.
     */
    public static final String TELEGRAM_BOT_URL = "https://t.me/example_bot";
    /**
     * notifyUpdateAvailable creates this channel each time it posts; creating a channel with an
     * existing id updates it instead of adding a second one.
     */
    public static final String UPDATE_CHANNEL_ID = "uwu_updates";

    /**
     * onDestroy dismisses every entry. It walks a copy of the list, so a change to the list during
     * the loop does not throw ConcurrentModificationException.
     */
    public final List<Dialog> activeDialogs = new ArrayList<>();
    public Dialog errorDialog;
    public Dialog updateDialog;
    /**
     * Set by downloadUpdate. While it is true, a second download request only shows a banner.
     */
    public boolean updateInProgress;
    /**
     * The running APK download. The progress dialog's dismiss listener receives it.
     */
    public Call updateCall;
    /**
     * Non-null only while installApk starts the installer; the finally block clears it.
     */
    public File pendingApk;

    public View overlayView;
    /**
     * The three stacked layers of the root. Splash is added last, so it covers the other two until
     * SplashHider acts on it.
     */
    public View viewSplash;
    public View viewOnboarding;
    public View viewHome;
    /**
     * Onboarding input and apply button. applyOnboardingUrl disables and dims the button while a
     * key is being checked.
     */
    public EditText etOnboardUrl;
    public View btnOnboardApply;
    public TextView tvOnboardStatus;

    /**
     * All four launchers are registered in onCreate, because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<String> cameraPermissionLauncher;
    public ActivityResultLauncher<Intent> vpnConsentLauncher;
    public ActivityResultLauncher<ScanOptions> scanLauncher;

    public HomeScreenController uiHost;
    public SharedPreferences prefs;

    /**
     * The stored subscription link, or empty. At start, hasValidKey needs both this link and a
     * non-empty server list.
     */
    public String subUrl = "";
    public boolean hasValidKey;
    /**
     * Engine config JSON of the selected server. startVpn uses it when servers has no entry at
     * selectedIndex.
     */
    public String activeConfig;
    /**
     * A position in servers, not AndroidServer.getIndex(). Preferences store the latter as
     * selected_server_index.
     */
    public int selectedIndex;
    /**
     * A synchronized list locks single calls only. Loops, and index checks followed by get, take
     * synchronized (servers) themselves, as the methods below do.
     */
    public final List<AndroidServer> servers = Collections.synchronizedList(new ArrayList<>());

    /**
     * vpnActive follows the service's reported state. connecting and pendingVpnStart are set by
     * startVpn and cleared as state reports arrive.
     */
    public boolean vpnActive;
    public boolean connecting;
    public boolean pendingVpnStart;
    public boolean switchInProgress;
    /**
     * Request tokens: each new request takes incrementAndGet and passes the value on.
     * switchServer, for example, gives ServerSwitchCheckTask its token, so a check can tell
     * whether a newer request has replaced its own.
     */
    public final AtomicInteger switchSeq = new AtomicInteger();
    public final AtomicInteger locationRequestSeq = new AtomicInteger();
    public final AtomicInteger locationAttempts = new AtomicInteger();
    public final AtomicInteger ipCheckSeq = new AtomicInteger();
    /**
     * Failed real-IP lookups. fetchExitIp schedules a retry only for counts 1, 2 and 3, so a
     * fourth failure in a row stops the retries.
     */
    public final AtomicInteger retryCount = new AtomicInteger();
    /**
     * Speed-test state. cancelPendingRequests moves the generation on, clears the running flag and
     * cancels the call held here.
     */
    public final AtomicInteger speedTestGeneration = new AtomicInteger();
    public final AtomicBoolean speedTestRunning = new AtomicBoolean();
    public final AtomicReference<Call> pendingCall = new AtomicReference<>();
    /**
     * Guard that lets startBackgroundTask queue only one ping-all task at a time.
     */
    public final AtomicBoolean pingAllRunning = new AtomicBoolean();
    /**
     * Eight worker threads for the network and parsing work started from this activity.
     */
    public final Executor executor = Executors.newFixedThreadPool(8);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by setLastSyncTime for the subscription callback.
     */
    public long lastSyncTime;
    /**
     * Volatile, because the flag is set on the main thread and cleared through clearSubSyncing by
     * callbacks that may run on other threads.
     */
    public volatile boolean subSyncing;

    /**
     * Receives UwUVpnService.ACTION_STATE. It first re-selects the server that the service stored,
     * then updates the connection state.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The values handled here are connecting, connected and auto_failover; any other
            // value, null included, counts as down.
            String state = intent.getStringExtra("extra_state");
            // The service may have moved to another server (switch, failover): the dashboard follows its stored selection.
            int stored = prefs.getInt("selected_server_index", -1);
            // Looks for the server whose getIndex() equals the stored index, skipping the current
            // position. Example: indices 0, 1, 2, selectedIndex 0, stored 2 picks servers[2]. When
            // stored matches the current selection, running stays null and selectServer returns at
            // once.
            AndroidServer running = null;
            synchronized (servers) {
                for (int i = 0; i < servers.size(); i++) if (i != selectedIndex && servers.get(i).getIndex() == stored) running = servers.get(i);
            }
            selectServer(running);
            // While connecting, the dashboard shows a pending state rather than on or off.
            if ("connecting".equals(state)) {
                connecting = true;
                if (uiHost != null) uiHost.setConnectionState(false, true, "Настройка защищённого канала");
            } else {
                // Connected and auto_failover both count as up. Any other state, such as idle, is
                // applied as down.
                applyVpnState("connected".equals(state) || "auto_failover".equals(state));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the previous default handler, so CrashLogHandler sees every uncaught exception
        // before that handler does.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
        prefs = StorageUtils.INSTANCE.getSafePrefs(this);
        // The result of the notification permission request is not used.
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });
        // ActivityResultHandler kind 1 takes the camera permission result, kind 2 the VPN consent
        // and kind 0 the QR scan.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 1));
        vpnConsentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));
        scanLauncher = registerForActivityResult(new ScanContract(), new ActivityResultHandler(this, 0));

        subUrl = prefs.getString("sub_url", "");
        // The cache is loaded before hasValidKey is worked out, because the key counts only when
        // servers is not empty.
        loadServerCache();
        hasValidKey = subUrl.length() > 0 && !servers.isEmpty();
        activeConfig = prefs.getString("active_config_json", null);
        // Read from the service's static flag, so a VPN started earlier shows as active straight
        // away.
        vpnActive = UwUVpnService.isServiceRunning;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0B12);
        FrameLayout home = new FrameLayout(this);
        viewHome = home;
        // Children added later are drawn on top, so the z-order is home, then onboarding, then
        // splash.
        root.addView(home, new FrameLayout.LayoutParams(-1, -1));
        // Created before completeOnboarding and handleIntent, which both use uiHost.
        uiHost = new HomeScreenController(this, home);
        viewOnboarding = buildOnboarding();
        root.addView(viewOnboarding, new FrameLayout.LayoutParams(-1, -1));
        viewSplash = buildSplash();
        root.addView(viewSplash, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The two dp values go to WindowInsetsListener as its base spacing.
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsListener(this, dp(24), dp(16)));

        // With a key, this shows home and starts fetchExitIp; without one, the onboarding layer
        // shows.
        completeOnboarding(hasValidKey);
        // The splash stays for 900 ms, then SplashHider handles it.
        mainHandler.postDelayed(new SplashHider(0, prefs, this), 900L);

        IntentFilter filter = new IntentFilter(UwUVpnService.ACTION_STATE);
        // The flag form exists from API 33. RECEIVER_NOT_EXPORTED means only this app's own
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
        // With a key: show the known state, refresh the subscription quietly (no banner, no
        // callback) and ping the servers.
        if (hasValidKey) {
            uiHost.setConnectionState(vpnActive, UwUVpnService.isServiceStarting, null);
            fetchSubscription(subUrl, false, null);
            startBackgroundTask();
            if (subUrl.startsWith("https://")) {
                // The server's Date header tells whether the device clock is off (VpnController warns).
                httpClient.newCall(new Request.Builder().url(subUrl).head().build()).enqueue(uiHost.vpnController);
            }
        }
        // Runs after the layers, uiHost and hasValidKey are ready, because handleIntent uses all
        // three.
        handleIntent(getIntent());
        // A quiet check: nothing is shown unless an update is found.
        checkForUpdate(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Back leaves a nested page or tab first; only on the dashboard does it leave the app. */
    @Override
    public void onBackPressed() {
        // navigateBack returns false when there is nothing to go back to, and only then does the
        // system handle Back.
        if (uiHost == null || !uiHost.navigateBack()) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onDestroy going.
            unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        for (Dialog d : new ArrayList<>(activeDialogs)) d.dismiss();
        super.onDestroy();
    }

    /** A link opened with the app is offered for import; the reminder notification opens the cabinet, the VPN notification the settings. */
    private void handleIntent(Intent intent) {
        // A link opened with the app is offered for import even without a key, since that is how a
        // first key can arrive.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
            offerImport(normalizeUrl(intent.getDataString()));
        }
        // The notification extras need the home pages, so they are ignored while onboarding shows.
        if (intent == null || !hasValidKey) return;
        if (intent.getBooleanExtra("open_cabinet", false)) {
            uiHost.showScreen(NavTab.CABINET, false);
        } else if (intent.getBooleanExtra("open_settings", false)) {
            uiHost.showScreen(NavTab.SETTINGS, false);
        }
    }

    /** Asks before importing a link; ButtonClickListener imports it as a subscription (0), a server key (1) or a CSQTT node beside the https subscription (2). */
    private void offerImport(String candidate) {
        // A link that fails isSafeUrl is dropped without any message.
        if (!isSafeUrl(candidate)) return;
        String lower = candidate.toLowerCase(Locale.ROOT);
        boolean csqtt = lower.startsWith("csqtt://");
        boolean serverLink = csqtt || lower.startsWith("vless://");
        // A csqtt link with an https subscription already stored gives 2. A csqtt link without
        // one, or any vless link, gives 1. Everything else gives 0.
        int mode = csqtt && subUrl.startsWith("https://") ? 2 : serverLink ? 1 : 0;
        new android.app.AlertDialog.Builder(this)
                .setTitle(serverLink ? "Импортировать ключ?" : "Импортировать подписку?")
                .setMessage(candidate)
                .setPositiveButton("Импортировать", new ButtonClickListener(this, candidate, mode))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Rounds to the nearest pixel, not down. At density 1.5, dp(17) is 25.5 + 0.5 = 26 instead of
     * 25.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private View buildSplash() {
        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(0xFF0B0B12);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_brand);
        splash.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(22f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setPadding(0, dp(16), 0, 0);
        splash.addView(name);
        // Clickable so that touches on the splash do not reach the layers below it.
        splash.setClickable(true);
        return splash;
    }

    /**
     * action 0 pastes, 1 scans, 2 opens the bot and 3 applies. The Button is returned as its
     * TextView supertype.
     */
    private TextView onboardButton(LinearLayout parent, String text, int background, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(background);
        button.setOnClickListener(new OnboardClickListener(this, action));
        // -1 is MATCH_PARENT, so every button spans the column at a fixed 52 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.topMargin = dp(12);
        parent.addView(button, lp);
        return button;
    }

    private View buildOnboarding() {
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the column to the screen height when its content is shorter.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF0B0B12);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(16), dp(24), dp(16));
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_brand);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        logoLp.topMargin = dp(32);
        col.addView(logo, logoLp);
        TextView title = new TextView(this);
        title.setText("Добро пожаловать");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(6));
        col.addView(title);
        TextView hint = new TextView(this);
        hint.setText("Вставьте ссылку на подписку или отсканируйте QR-код");
        hint.setTextColor(getColor(R.color.text_secondary));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(20));
        col.addView(hint);
        EditText input = new EditText(this);
        input.setHint("https://…");
        input.setHintTextColor(0xFF64748B);
        input.setTextColor(Color.WHITE);
        input.setSingleLine(true);
        // The URI variation asks the keyboard for a layout suited to links.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setBackgroundResource(R.drawable.bg_card_sleek);
        input.setPadding(dp(14), 0, dp(14), 0);
        col.addView(input, new LinearLayout.LayoutParams(-1, dp(52)));
        etOnboardUrl = input;
        onboardButton(col, "Вставить из буфера", R.drawable.bg_btn_secondary, 0);
        onboardButton(col, "Сканировать QR-код", R.drawable.bg_btn_secondary, 1);
        onboardButton(col, "Получить ключ в Telegram-боте", R.drawable.bg_btn_secondary, 2);
        // Kept so applyOnboardingUrl can disable it while a key is checked.
        btnOnboardApply = onboardButton(col, "Активировать и войти", R.drawable.bg_btn_primary, 3);
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(14), 0, 0);
        // Hidden until showOnboardStatus first writes to it.
        status.setVisibility(View.GONE);
        col.addView(status);
        tvOnboardStatus = status;
        return scroll;
    }

    // ---- status messages ----

    /** A bottom banner with an icon; success picks the colours. */
    public void showStatus(String msg, String icon, boolean success) {
        // Posted through runOnUiThread, so any thread may call this.
        runOnUiThread(new NotificationBanner(this, success, icon, msg));
    }

    public void showStatus(String msg, boolean success) {
        // A success banner gets a check mark, a failure a warning sign.
        showStatus(msg, success ? "✓" : "⚠", success);
    }

    /** The dark rounded column that the activity's own dialogs are built in. */
    private LinearLayout dialogBox(int bottomPadding) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_dialog_obsidian);
        // The bottom padding varies per dialog; the other sides are 20 dp.
        box.setPadding(dp(20), dp(20), dp(20), bottomPadding);
        return box;
    }

    public void showErrorDialog(String message) {
        // Showing a dialog on a finishing activity would throw a window token error, so nothing is
        // shown then.
        if (isFinishing() || isDestroyed()) return;
        TrackedDialog dialog = new TrackedDialog(this);
        LinearLayout box = dialogBox(dp(16));
        TextView title = new TextView(this);
        title.setText("Ошибка");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(getColor(R.color.text_secondary));
        text.setPadding(0, dp(10), 0, dp(14));
        box.addView(text);
        Button ok = new Button(this);
        ok.setText("Понятно");
        ok.setAllCaps(false);
        ok.setTextColor(Color.WHITE);
        ok.setBackgroundResource(R.drawable.bg_btn_primary);
        // Only closes the dialog; the error needs no further action.
        ok.setOnClickListener(v -> dialog.dismiss());
        box.addView(ok, new LinearLayout.LayoutParams(-1, dp(48)));
        dialog.setContentView(box);
        // The transparent window background lets the box's rounded drawable show as the dialog's
        // shape.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    public void showOnboardStatus(boolean isError, String text) {
        // Touches views directly, so it must run on the main thread.
        tvOnboardStatus.setText(text);
        tvOnboardStatus.setTextColor(getColor(isError ? R.color.red : R.color.emerald));
        tvOnboardStatus.setVisibility(View.VISIBLE);
    }

    /** A two-column row of the update dialogs: label on the left, value on the right. */
    public static void addInfoRow(MainActivity activity, LinearLayout parent, String label, String value, boolean highlight) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, activity.dp(6), 0, activity.dp(6));
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(activity.getColor(R.color.text_secondary));
        // Width 0 with weight 1 gives the label the free space, which pushes the value to the
        // right edge.
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = new TextView(activity);
        valueView.setText(value);
        valueView.setTextColor(highlight ? activity.getColor(R.color.emerald) : Color.WHITE);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(valueView);
        parent.addView(row);
    }

    // ---- onboarding ----

    /** Shows the home pages when a key is active, the onboarding screen otherwise. */
    public void completeOnboarding(boolean done) {
        viewOnboarding.setVisibility(done ? View.GONE : View.VISIBLE);
        viewHome.setVisibility(done ? View.VISIBLE : View.GONE);
        // Home becomes visible, so the exit IP on its dashboard is refreshed.
        if (done) fetchExitIp();
    }

    public void setDashboardVisible(boolean visible) {
        completeOnboarding(visible);
        if (visible) refreshMainScreen();
    }

    public void refreshMainScreen() {
        if (uiHost != null) uiHost.renderScreen(false);
    }

    public void forceOpenSubscriptionTab(boolean animate) {
        // Without a key there is no cabinet tab, so the user is sent back to key entry.
        if (hasValidKey) {
            uiHost.showScreen(NavTab.CABINET, animate);
        } else {
            completeOnboarding(false);
        }
    }

    public void applyOnboardingUrl(String url) {
        if (!isSafeUrl(url)) {
            showOnboardStatus(true, "Небезопасная ссылка (HTTPS, VLESS или CSQTT)");
            return;
        }
        // Disabled and dimmed while the check runs. SubscriptionResultCallback receives the
        // outcome.
        btnOnboardApply.setEnabled(false);
        btnOnboardApply.setAlpha(0.6f);
        showOnboardStatus(false, "Проверка ключа...");
        // notifyResult is true here, unlike the quiet refresh in onCreate.
        fetchSubscription(url, true, new SubscriptionResultCallback(this, url));
    }

    public void scanQrCode() {
        ScanOptions options = new ScanOptions();
        options.setPrompt("Наведите камеру на QR-код подписки");
        options.setBeepEnabled(false);
        options.setOrientationLocked(true);
        // PortraitCaptureActivity is used together with the locked orientation, so the scanner
        // stays upright.
        options.setCaptureActivity(PortraitCaptureActivity.class);
        scanLauncher.launch(options);
    }

    public void openTelegramBot() {
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the link; the
            // catch turns that into a banner.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_BOT_URL)));
        } catch (Exception e) {
            showStatus("Telegram не найден", "⚠", false);
        }
    }

    public void setUiState(String state) {
        connecting = false;
        // idle shows the VPN as off without changing vpnActive; other states show the stored flag.
        if (uiHost != null) uiHost.setConnectionState(vpnActive && !"idle".equals(state), false, null);
    }

    // ---- subscription URL rules ----

    /** Trims the link and turns the app's own wellenor:// scheme, or a bare host, into https://. */
    public static String normalizeUrl(String raw) {
        String s = raw.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("wellenor://")) return "https://" + s.substring("wellenor://".length());
        // Known schemes come back as given. An http link is not rewritten, and isSafeUrl later
        // rejects it.
        if (lower.startsWith("https://") || lower.startsWith("vless://") || lower.startsWith("csqtt://") || lower.startsWith("http://")) return s;
        if (!s.isEmpty() && !s.contains("://")) return "https://" + s;
        return s;
    }

    /** HTTPS to a public host, or a server link (vless://, csqtt://). */
    public static boolean isSafeUrl(String url) {
        String lower = url.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith("vless://") || lower.startsWith("csqtt://")) return lower.length() > 8;
        if (!lower.startsWith("https://")) return false;
        try {
            // URI.getHost() is null when the authority cannot be parsed as a host, and that counts
            // as unsafe.
            String host = new URI(url.trim()).getHost();
            return host != null && isPublicHost(host);
        } catch (Exception e) {
            return false;
        }
    }

    /** False for loopback, private, link-local and other non-public addresses and names. */
    public static boolean isPublicHost(String host) {
        // IDN.toASCII turns a Unicode name into its ASCII form first, so the suffix checks see the
        // encoded name.
        String h = IDN.toASCII(host.trim()).toLowerCase(Locale.ROOT);
        // Brackets around an IPv6 literal are removed, so InetAddress receives the bare address.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.isEmpty() || h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal")) return false;
        // Only digit-and-dot or colon hosts are treated as literal addresses; names are judged
        // only by their form below.
        if (h.matches("[0-9.]+") || h.contains(":")) {
            try {
                InetAddress address = InetAddress.getByName(h);
                byte[] bytes = address.getAddress();
                boolean cgnat = bytes.length == 4 && (bytes[0] & 0xFF) == 100 && (bytes[1] & 0xC0) == 64;
                // fc00::/7 unique-local IPv6: the first byte with its lowest bit cleared is 0xFC.
                boolean ula = bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC;
                return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress() || address.isMulticastAddress() || cgnat || ula);
            } catch (Exception e) {
                return false;
            }
        }
        // A name with no dot, such as a bare intranet host, is rejected.
        return h.contains(".");
    }

    /** "Amsterdam NL" → "Amsterdam": drops a trailing country code and its separators. */
    public static String stripCountrySuffix(String name) {
        // The separator may be │, | or -, and the code must stand as a whole word at the end.
        // Berlin-DE gives Berlin, and Frankfurt GER gives Frankfurt.
        String s = name.replaceAll("\\s*[│|\\-]?\\s*\\b(DE|NL|GER|NLD)\\s*$", "").trim();
        // When stripping leaves nothing, as for NL on its own, the trimmed original is returned.
        return s.isEmpty() ? name.trim() : s;
    }

    // ---- subscription ----

    /**
     * Loads the subscription: an https link is fetched; a vless:// or csqtt:// link is the list
     * itself and goes through the same parser as a fetched body of links.
     */
    public void fetchSubscription(String url, boolean notifyResult, Function2<? super Boolean, ? super String, Unit> onResult) {
        // Cleared by the callback through clearSubSyncing, or by the catch below when the request
        // cannot be built.
        subSyncing = true;
        SubscriptionCallback callback = new SubscriptionCallback(this, onResult, notifyResult, url);
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("vless://") || lower.startsWith("csqtt://")) {
            // The request points at a placeholder and is never sent; it only gives the fake
            // Response its required request.
            Request request = new Request.Builder().url("https://localhost/").build();
            Call call = httpClient.newCall(request);
            // The link is Base64-encoded (NO_WRAP) as the body of a 200 text/plain response, and
            // the callback is run on the executor. A pasted link thus reaches the callback off the
            // main thread, just like a real fetch.
            String body = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
            Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(body, MediaType.get("text/plain"))).build();
            executor.execute(() -> callback.onResponse(call, response));
            return;
        }
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, which the
            // catch reports as an invalid link.
            Request request = new Request.Builder().url(url).header("User-Agent", "WellenorVPN/1.0.108 (Android)").build();
            httpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            subSyncing = false;
            if (onResult != null) onResult.invoke(false, "Некорректная ссылка");
        }
    }

    /**
     * Static accessors for the callbacks and tasks that hold this activity.
     */
    public static void setLastSyncTime(MainActivity activity, long time) {
        activity.lastSyncTime = time;
    }

    public static void clearSubSyncing(MainActivity activity) {
        activity.subSyncing = false;
    }

    public static List<AndroidServer> getServers(MainActivity activity) {
        return activity.servers;
    }

    public static int getSelectedIndex(MainActivity activity) {
        return activity.selectedIndex;
    }

    public static void setSelectedIndex(MainActivity activity, int index) {
        activity.selectedIndex = index;
    }

    public static void setActiveConfig(MainActivity activity, String config) {
        activity.activeConfig = config;
    }

    public static void markHasValidKey(MainActivity activity) {
        activity.hasValidKey = true;
    }

    public static void saveServersOf(MainActivity activity, List<AndroidServer> list) {
        activity.saveServerCache(list);
    }

    /** "upload=1; download=2; total=3; expire=4" → the cached traffic and expiry. */
    public static void updateSubscriptionInfo(MainActivity activity, String header) {
        long up = 0, down = 0, total = 0, expire = 0;
        // Parts without =, with an unknown key or with a non-numeric value are skipped. Key case
        // does not matter.
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length != 2) continue;
            long v;
            try {
                // Parsed as a double, then truncated. For upload=10; download=20.5; total=;
                // expire=0 this gives 10, 20, 0 (the empty value is skipped) and 0.
                v = (long) Double.parseDouble(kv[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            switch (kv[0].trim().toLowerCase(Locale.ROOT)) {
                case "upload": up = v; break;
                case "download": down = v; break;
                case "total": total = v; break;
                case "expire": expire = v; break;
                default: break;
            }
        }
        // The values are wrapped in Ref.LongRef holders, which SaveSubscriptionCacheTask takes.
        kotlin.jvm.internal.Ref.LongRef expireRef = new kotlin.jvm.internal.Ref.LongRef();
        kotlin.jvm.internal.Ref.LongRef upRef = new kotlin.jvm.internal.Ref.LongRef();
        kotlin.jvm.internal.Ref.LongRef downRef = new kotlin.jvm.internal.Ref.LongRef();
        kotlin.jvm.internal.Ref.LongRef totalRef = new kotlin.jvm.internal.Ref.LongRef();
        expireRef.element = expire;
        upRef.element = up;
        downRef.element = down;
        totalRef.element = total;
        // expire is in seconds, so it is multiplied by 1000 for Date. A value of 0 or below means
        // no end date. The date is formatted in the device's time zone.
        String badge = expire > 0 ? "до " + new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new java.util.Date(expire * 1000L)) : "Бессрочно";
        // The cache and banner are updated on the UI thread.
        activity.runOnUiThread(new SaveSubscriptionCacheTask(activity, expireRef, "Подписка", badge, upRef, downRef, totalRef));
    }

    /** Parses vless:// and csqtt:// links, one per line, into servers with their engine configs. */
    public static List<AndroidServer> parseServersOf(MainActivity activity, String text) {
        List<AndroidServer> out = new ArrayList<>();
        // Both \n and \r\n line endings split correctly.
        for (String line : text.split("\\r?\\n")) {
            String link = line.trim();
            try {
                String lower = link.toLowerCase(Locale.ROOT);
                // Blank lines and lines with other schemes are skipped without being counted.
                if (!lower.startsWith("vless://") && !lower.startsWith("csqtt://")) continue;
                URI uri = new URI(link);
                // The fragment is URL-decoded to give the name, so %20 and + both become spaces.
                String name = uri.getRawFragment() != null ? URLDecoder.decode(uri.getRawFragment(), "UTF-8").trim() : "";
                // The fallback number is the list position plus one: the third kept link with no
                // name becomes Сервер #3.
                if (name.isEmpty()) name = "Сервер #" + (out.size() + 1);
                // getPort() is -1 when the link has no port; 443 is used then.
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                JSONObject query = new JSONObject();
                if (uri.getRawQuery() != null) {
                    for (String p : uri.getRawQuery().split("&")) {
                        String[] kv = p.split("=", 2);
                        // A parameter without = maps to an empty string. For repeated keys the
                        // last one wins, because put replaces the earlier value.
                        query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                JSONObject config = new JSONObject().put("remarks", name);
                if (lower.startsWith("csqtt://")) {
                    JSONObject csqtt = new JSONObject().put("host", uri.getHost()).put("port", port)
                            .put("password", uri.getUserInfo() != null ? uri.getUserInfo() : "");
                    if (query.has("hashes")) csqtt.put("hashes", new JSONArray(java.util.Arrays.asList(query.getString("hashes").split(","))));
                    // getInt throws for a non-numeric power. The catch below then drops this whole
                    // link.
                    if (query.has("power")) csqtt.put("power", query.getInt("power"));
                    config.put("_csqtt", csqtt);
                } else {
                    JSONObject user = new JSONObject().put("id", uri.getUserInfo()).put("encryption", query.optString("encryption", "none"));
                    if (query.has("flow")) user.put("flow", query.getString("flow"));
                    JSONObject vnext = new JSONObject().put("address", uri.getHost()).put("port", port).put("users", new JSONArray().put(user));
                    // Security defaults to none. Only reality and tls add settings blocks, and
                    // both default the fingerprint to chrome.
                    String security = query.optString("security", "none");
                    JSONObject stream = new JSONObject().put("network", query.optString("type", "tcp")).put("security", security);
                    if (security.equals("reality")) {
                        stream.put("realitySettings", new JSONObject().put("serverName", query.optString("sni")).put("publicKey", query.optString("pbk"))
                                .put("shortId", query.optString("sid")).put("fingerprint", query.optString("fp", "chrome")));
                    } else if (security.equals("tls")) {
                        stream.put("tlsSettings", new JSONObject().put("serverName", query.optString("sni")).put("fingerprint", query.optString("fp", "chrome")));
                    }
                    // The outbound is tagged proxy, and the protocol is fixed to vless for this
                    // branch.
                    JSONObject outbound = new JSONObject().put("protocol", "vless").put("tag", "proxy")
                            .put("settings", new JSONObject().put("vnext", new JSONArray().put(vnext))).put("streamSettings", stream);
                    config.put("outbounds", new JSONArray().put(outbound));
                }
                // The index is the count of links kept so far, so indices run 0, 1, 2 without
                // gaps, even when bad lines were skipped. Ping starts at 0.
                out.add(new AndroidServer(out.size(), name, uri.getHost(), port, config.toString(), 0L));
            } catch (Exception ignored) {
                // A malformed link is skipped; the rest of the list still loads.
            }
        }
        return out;
    }

    /** Writes the list as cached_servers_json, which the start and BootReceiver read back. */
    public void saveServerCache(List<AndroidServer> list) {
        JSONArray arr = new JSONArray();
        try {
            // Iterates a snapshot of the list, so it can run while other threads change it.
            for (AndroidServer s : new ArrayList<>(list)) {
                arr.put(new JSONObject().put("index", s.getIndex()).put("name", s.getName()).put("address", s.getAddress())
                        .put("port", s.getPort()).put("rawConfigJson", s.getRawConfigJson()).put("pingMs", s.getPingMs()));
            }
        } catch (Exception ignored) {
        }
        // has_valid_key is written together with the list, so a saved list always marks the key as
        // valid.
        prefs.edit().putString("cached_servers_json", arr.toString()).putBoolean("has_valid_key", true).apply();
        StorageUtils.INSTANCE.syncEssentialKeysToDeviceProtectedStorage(this, true);
    }

    private void loadServerCache() {
        try {
            // A missing cache parses as an empty array and leaves servers empty.
            JSONArray arr = new JSONArray(prefs.getString("cached_servers_json", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // index, name and rawConfigJson are required. A bad entry stops the loop, and the
                // entries read before it are kept.
                servers.add(new AndroidServer(o.getInt("index"), o.getString("name"), o.optString("address"), o.optInt("port"),
                        o.getString("rawConfigJson"), o.optLong("pingMs")));
            }
        } catch (Exception ignored) {
        }
        // Maps the stored index to a list position. For stored 5 and indices 3, 5, selectedIndex
        // becomes 1; when nothing matches, it stays 0.
        int stored = prefs.getInt("selected_server_index", 0);
        selectedIndex = 0;
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getIndex() == stored) selectedIndex = i;
        }
    }

    /** Pings every server in the background, once at a time. */
    public void startBackgroundTask() {
        // compareAndSet lets only one caller in while the flag is set; later calls do nothing.
        if (pingAllRunning.compareAndSet(false, true)) {
            executor.execute(new MainActivityActionTask(this, 2));
        }
    }

    // ---- servers and the VPN ----

    /** Makes the server the selected one: state, prefs and the dashboard card. */
    public void selectServer(AndroidServer server) {
        if (server == null) return;
        synchronized (servers) {
            // indexOf compares with equals. If the server is not in the list, selectedIndex stays
            // as it is, but its config is still saved below.
            int pos = servers.indexOf(server);
            if (pos >= 0) selectedIndex = pos;
        }
        activeConfig = server.getRawConfigJson();
        prefs.edit().putString("active_config_json", activeConfig).putInt("selected_server_index", server.getIndex())
                .putString("selected_server_name", server.getName()).putString("selected_server_address", server.getAddress()).apply();
        // Mirrored to device-protected storage, so code that runs before unlock sees the same
        // selection.
        StorageUtils.INSTANCE.syncEssentialKeysToDeviceProtectedStorage(this, true);
        if (uiHost != null) uiHost.renderScreen(false);
    }

    /** Hands the running service another server; ServerSwitchCheckTask checks the outcome after 6 s. */
    public void switchServer(AndroidServer server, int index) {
        selectServer(server);
        // With no VPN active or running there is nothing to switch, so the VPN is started with the
        // new selection.
        if (!vpnActive && !UwUVpnService.isServiceRunning) {
            startVpn();
            return;
        }
        switchInProgress = true;
        // The token from this call goes to ServerSwitchCheckTask, which compares it with
        // switchSeq.
        int token = switchSeq.incrementAndGet();
        Intent intent = new Intent(this, UwUVpnService.class).setAction("ru.wellenor.vpn.SWITCH_SERVER")
                .putExtra("extra_config", server.getRawConfigJson())
                .putExtra("extra_server_name", server.getName())
                .putExtra("extra_server_index", index);
        startService(intent);
        // A zero delay still posts the task, so ServerSwitchTask runs after the current message
        // ends.
        mainHandler.postDelayed(new ServerSwitchTask(this, server, 2), 0L);
        mainHandler.postDelayed(new ServerSwitchCheckTask(this, token, 0), 6000L);
    }

    /** Asks for the VPN consent if needed, then starts the service with the selected server. */
    public void startVpn() {
        // VpnService.prepare returns an Intent when consent is still needed. The launcher's result
        // goes to ActivityResultHandler kind 2.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            vpnConsentLauncher.launch(consent);
            return;
        }
        AndroidServer server = null;
        synchronized (servers) {
            // Bounds-checked under the list lock, because an out-of-range index would throw.
            if (selectedIndex >= 0 && selectedIndex < servers.size()) server = servers.get(selectedIndex);
        }
        // Falls back to the stored active config when the list has no entry at that position, for
        // example before any fetch.
        String config = server != null ? server.getRawConfigJson() : activeConfig;
        if (config == null || config.isEmpty()) {
            showStatus("Сначала выберите сервер", "⚠", false);
            return;
        }
        connecting = true;
        // Cleared by applyVpnState(true) or stopVpn. ConnectStatusHandler.retryPending relies on
        // it.
        pendingVpnStart = true;
        Intent intent = new Intent(this, UwUVpnService.class).setAction("ru.wellenor.vpn.START")
                .putExtra("extra_config", config)
                .putExtra("extra_server_name", server != null ? server.getName() : prefs.getString("selected_server_name", ""))
                .putExtra("extra_server_index", server != null ? server.getIndex() : 0);
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
        if (uiHost != null) uiHost.setConnectionState(false, true, "Настройка защищённого канала");
        // Action task 3 runs after 25 s to check how the start ended.
        mainHandler.postDelayed(new MainActivityActionTask(this, 3), 25000L);
    }

    public void stopVpn() {
        pendingVpnStart = false;
        startService(new Intent(this, UwUVpnService.class).setAction("ru.wellenor.vpn.STOP"));
        // The state is applied right away, without waiting for the service's broadcast.
        applyVpnState(false);
    }

    /** The service's state reached the activity: update flags, prefs and the dashboard. */
    public void applyVpnState(boolean active) {
        vpnActive = active;
        connecting = false;
        // A false state does not clear pendingVpnStart, so a pending start stays pending.
        if (active) pendingVpnStart = false;
        if (uiHost != null) uiHost.setConnectionState(active, false, null);
        // Every state change refreshes the shown exit IP.
        fetchExitIp();
    }

    /** Looks up the exit IP on a background thread; ExitIpRefresher drops stale answers. */
    public void fetchExitIp() {
        // Later calls make this seq stale; DispatchTask and ExitIpRefresher get it and can ignore
        // older answers.
        int seq = ipCheckSeq.incrementAndGet();
        AndroidServer server;
        synchronized (servers) {
            server = selectedIndex >= 0 && selectedIndex < servers.size() ? servers.get(selectedIndex) : null;
        }
        if (!vpnActive) {
            // Off: the real address, straight from the network (DispatchTask kind 2 shows it).
            executor.execute(() -> {
                // try-with-resources closes the response, and with it the body's connection, on
                // every path.
                try (Response r = httpClient.newCall(new Request.Builder().url("https://api.ipify.org?format=json").build()).execute()) {
                    kotlin.jvm.internal.Ref.ObjectRef<String> ip = new kotlin.jvm.internal.Ref.ObjectRef<>();
                    ip.element = new JSONObject(r.body().string()).getString("ip");
                    runOnUiThread(new dispatch.DispatchTask(seq, 2, this, ip));
                } catch (Exception e) {
                    // Retries through action task 5 after 2 s, for at most three failures.
                    if (retryCount.incrementAndGet() <= 3) mainHandler.postDelayed(new MainActivityActionTask(this, 5), 2000L);
                }
            });
            return;
        }
        ExitIpRefresher task = new ExitIpRefresher(seq, this, selectedIndex, server, prefs);
        // Runs on the executor, because the refresher does network work.
        executor.execute(task::invoke);
    }

    /** Shows the exit IP; while the VPN is off it is the real one, kept so that ExitIpRefresher can tell them apart. */
    public void updateIpInfo(String ip, String location) {
        // Saved only while the VPN is off and the text is made only of hex digits, dots and
        // colons, so the value is always a bare address.
        if (!vpnActive && ip.matches("[0-9a-fA-F.:]+")) prefs.edit().putString("last_disconnected_real_ip", ip).apply();
        if (uiHost != null) uiHost.updateIpInfo(ip, location);
    }

    /** Stops a running speed test: its generation is over and its pending request is cancelled. */
    public void cancelPendingRequests() {
        speedTestGeneration.incrementAndGet();
        speedTestRunning.set(false);
        // getAndSet takes the call atomically, so two racing cancels cannot both cancel the same
        // call.
        Call call = pendingCall.getAndSet(null);
        if (call != null) call.cancel();
    }

    /** A settings card: tinted icon, title, status line and a switch; a tap flips the switch and calls onToggle. */
    public View createToggleCard(int icon, int tint, int iconBg, String title, String subtitle, boolean enabled,
                                 kotlin.jvm.functions.Function1 labelProvider, kotlin.jvm.functions.Function1 onToggle) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_sleek);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        FrameLayout iconBox = new FrameLayout(this);
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(12));
        box.setColor(iconBg);
        iconBox.setBackground(box);
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icon);
        iconView.setColorFilter(tint);
        // A 22 dp icon centred in a 40 dp rounded box, tinted with tint.
        iconBox.addView(iconView, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        card.addView(iconBox, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, dp(8), 0);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(tvTitle);
        TextView tvSub = new TextView(this);
        tvSub.setText(subtitle);
        tvSub.setTextColor(getColor(R.color.text_secondary));
        tvSub.setTextSize(12f);
        texts.addView(tvSub);
        // Weight 1 lets the texts fill the space between icon and switch.
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        common.ToggleSwitch toggle = new common.ToggleSwitch(this);
        toggle.setChecked(enabled);
        card.addView(toggle);
        // The whole card is the touch target. SwitchToggleClick flips the switch, updates the icon
        // and subtitle through labelProvider, and calls onToggle.
        card.setOnClickListener(new SwitchToggleClick(toggle, iconView, iconBox, labelProvider, tvSub, onToggle));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        card.setLayoutParams(lp);
        return card;
    }

    // ---- updates ----

    public void checkForUpdate(boolean userInitiated) {
        // Only a user-started check shows a banner for progress, and later for a failure.
        if (userInitiated) showStatus("Проверка обновлений...", "🔄", true);
        try {
            Request request = new Request.Builder().url(UPDATE_URL).build();
            // newBuilder shares the shared client's pool and settings; only this call gets
            // UrlAllowlistInterceptor.
            httpClient.newBuilder().addInterceptor(new UrlAllowlistInterceptor()).build().newCall(request)
                    .enqueue(new UpdateCheckCallback(this, userInitiated));
        } catch (Exception e) {
            // Action task 12 reports, on the UI thread, that the check could not start.
            if (userInitiated) runOnUiThread(new MainActivityActionTask(this, 12));
        }
    }

    /** A system notification that a newer version is out; tapping it opens the app. */
    public static void notifyUpdateAvailable(MainActivity activity, String versionName, int versionCode, String changelog) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 4 with FLAG_IMMUTABLE, which API 31+ requires for every PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(activity, 4, new Intent(activity, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(activity, UPDATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_update_dl)
                .setContentTitle("Доступна версия " + versionName)
                .setContentText(changelog)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // versionCode is the notification id, so repeated notices for the same version replace
        // each other.
        nm.notify(versionCode, n);
    }

    /** Downloads the APK into cacheDir behind a progress dialog; DownloadCallback checks and saves it. */
    public void downloadUpdate(String url, String versionName, String sha256) {
        if (updateInProgress) {
            showStatus("Загрузка обновления уже выполняется...", true);
            return;
        }
        TrackedDialog dialog = new TrackedDialog(this);
        LinearLayout box = dialogBox(dp(20));
        TextView status = new TextView(this);
        status.setText("Подключение к серверу обновлений...");
        status.setTextColor(Color.WHITE);
        box.addView(status);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        box.addView(bar, new LinearLayout.LayoutParams(-1, dp(20)));
        TextView percent = new TextView(this);
        percent.setTextColor(getColor(R.color.text_secondary));
        box.addView(percent);
        TextView size = new TextView(this);
        size.setTextColor(getColor(R.color.text_secondary));
        box.addView(size);
        dialog.setContentView(box);
        // The file name is fixed, so each download replaces the last one in the cache directory.
        File file = new File(getCacheDir(), "WelleNor-Update.apk");
        updateInProgress = true;
        updateDialog = dialog;
        dialog.show();
        Request request = new Request.Builder().url(url).build();
        // A network interceptor runs on every hop, redirects included, so RedirectGuardInterceptor
        // sees each target; the application interceptor sees only the first request.
        OkHttpClient client = httpClient.newBuilder().addInterceptor(new UrlAllowlistInterceptor())
                .addNetworkInterceptor(new RedirectGuardInterceptor(this)).build();
        updateCall = client.newCall(request);
        // The dismiss listener receives the call, so closing the dialog can end the download.
        dialog.setOnDismissListener(new UpdateDialogDismissListener(dialog, updateCall, this));
        updateCall.enqueue(new DownloadCallback(this, dialog, file, sha256, bar, percent, size, status));
    }

    /** Hands the checked APK to the package installer. */
    public void installApk(File apk) {
        pendingApk = apk;
        // The authority must match the FileProvider declared in the manifest, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        // NEW_TASK plus a read grant lets the installer open the content URI without access to app
        // storage.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            showErrorDialog("Не удалось открыть установщик [FS-03].");
        } finally {
            pendingApk = null;
        }
    }

    /** The banner, for callers that hold the activity. */
    public static void showStatus(MainActivity activity, String msg, boolean success) {
        // Static bridge for callers that hold only the activity.
        activity.showStatus(msg, success);
    }
}
