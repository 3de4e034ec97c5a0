package ru.wellenor.vpn.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.wellenor.vpn.AndroidServer;
import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.VpnController;
import ru.wellenor.vpn.R;

/**
 * Host of the app's pages. It fills the root given by the activity with the page column and the
 * bottom dock, builds the page of currentScreen (ScreenFactory for the four tabs, SubscriptionScreen
 * and CustomRulesEditor for the nested pages) and holds the views and values those builders read
 * and write. The dock shows the top tabs only; a nested page highlights its parent tab.
 */
public final class HomeScreenController {
    public final MainActivity activity;
    public final Context context;
    public final VpnController vpnController;
    public final ScreenFactory screenFactory;
    public final SubscriptionScreen subscriptionScreen;
    public final FrameLayout root;
    // Gets the system-bar padding (WindowInsetsListener); holds the page frame and the dock.
    public final FrameLayout screenColumn;
    public final FrameLayout contentFrame;
    public final LinearLayout dock;
    public final List<DockItem> dockItems = new ArrayList<>();
    // Pages to return to from nested pages, most recent first.
    public final ArrayDeque<NavTab> history = new ArrayDeque<>();
    public NavTab currentScreen = NavTab.DASHBOARD;
    public NavTab renderedScreen;

    // Dashboard views, set by ScreenFactory.buildHomeScreen and cleared when another page is shown.
    public TextView titleText;
    public TextView subtitleText;
    public MascotCube3DView mascotView;
    public TextView ipValueText;
    public View locationDot;
    public FrameLayout bannerContainer;
    public TextView downloadText;
    public TextView uploadText;
    public ViewGroup flagContainer;
    public TextView serverNameText;
    public TextView locationText;
    public TextView pingText;

    // Dashboard values. ipAddress and locationKnown come from the exit-IP lookup.
    public String elapsedTime = "";
    public CharSequence ipAddress = "—";
    public boolean locationKnown;
    public Object downloadSpeed = "0.0";
    public Object uploadSpeed = "0.0";
    // "standard" or "whitelist": the chip selected on the locations page.
    public String proxyMode = "standard";

    // Settings and speed-test pages.
    public boolean updateAvailable;
    public String latestVersion = "";
    public boolean testRunning;
    public boolean speedTestDone;
    public double speedTestMbps;
    public double uploadMbps;
    // The ping of the last finished speed test, in ms.
    public int speedTestPingMs;
    public int jitterMs;

    // The node the whitelist (thread settings) page connects to; null when none was found.
    public AndroidServer whitelistServer;
    public int whitelistIndex = -1;
    public boolean loading;

    // Connection state and the session timer.
    public boolean connected;
    public boolean connecting;
    public long sessionStart;
    public long lastRxBytes = -1L;
    public long lastTxBytes = -1L;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable sessionTick = this::tickSession;

    public HomeScreenController(MainActivity activity, FrameLayout root) {
        this.activity = activity;
        this.context = activity;
        this.root = root;
        this.vpnController = new VpnController(activity);
        this.screenFactory = new ScreenFactory(activity, this);
        this.subscriptionScreen = new SubscriptionScreen(activity, this);
        root.setBackgroundColor(0xFF07080E);
        GlowView glow = new GlowView(activity);
        glow.dark = true;
        root.addView(glow, new FrameLayout.LayoutParams(-1, -1));
        this.screenColumn = new FrameLayout(activity);
        root.addView(this.screenColumn, new FrameLayout.LayoutParams(-1, -1));
        this.contentFrame = new FrameLayout(activity);
        this.screenColumn.addView(this.contentFrame, new FrameLayout.LayoutParams(-1, -1));
        this.dock = new LinearLayout(activity);
        this.dock.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(-1, dp(62.0f), Gravity.BOTTOM);
        dockParams.setMargins(dp(14.0f), 0, dp(14.0f), dp(10.0f));
        this.dock.setLayoutParams(dockParams);
        this.dock.setBackground(UiFactory.roundRect(activity, 0xF20E101C, 0x1FFFFFFF, 22.0f, 1.0f));
        this.dock.setElevation(dp(8.0f));
        this.screenColumn.addView(this.dock);
        buildDock();
        updateDock();
    }

    private int dp(float value) {
        return UiFactory.dpToPx(this.context, value);
    }

    /** Bottom padding for page content, so the last card scrolls clear of the dock. */
    public int getNavInset() {
        return dp(62.0f + 10.0f + 14.0f);
    }

    private void buildDock() {
        int[] icons = {R.drawable.ic_nav_shield, R.drawable.ic_globe, R.drawable.ic_nav_routing, R.drawable.ic_nav_settings};
        String[] labels = {"Главная", "Локации", "Маршруты", "Настройки"};
        int i = 0;
        for (NavTab tab : NavTab.values()) {
            if (!tab.isTopTab()) {
                continue;
            }
            FrameLayout container = new FrameLayout(this.context);
            container.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
            View indicator = new View(this.context);
            FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(dp(48.0f), dp(28.0f), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            indicatorParams.topMargin = dp(7.0f);
            indicator.setLayoutParams(indicatorParams);
            indicator.setBackground(UiFactory.roundRect(this.context, 0x33A855F7, 0x55A855F7, 10.0f, 1.0f));
            container.addView(indicator);
            ImageView icon = new ImageView(this.context);
            icon.setImageResource(icons[i]);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(20.0f), dp(20.0f), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            iconParams.topMargin = dp(11.0f);
            icon.setLayoutParams(iconParams);
            container.addView(icon);
            TextView label = new TextView(this.context);
            label.setText(labels[i]);
            label.setTextSize(2, 10.0f);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setIncludeFontPadding(false);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            labelParams.bottomMargin = dp(8.0f);
            label.setLayoutParams(labelParams);
            container.addView(label);
            container.setOnClickListener(view -> showScreen(tab, true));
            this.dock.addView(container);
            this.dockItems.add(new DockItem(tab, container, indicator, icon, label));
            i++;
        }
    }

    /** Highlights the dock entry of the current page, or of its parent tab for a nested page. */
    public void updateDock() {
        NavTab current = this.currentScreen;
        NavTab active = current.isTopTab() ? current : current.getParent();
        for (DockItem item : this.dockItems) {
            boolean selected = item.screen == active;
            item.indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            item.icon.setColorFilter(selected ? 0xFFFFFFFF : 0xFF64748B);
            item.label.setTextColor(selected ? 0xFFE9D5FF : 0xFF64748B);
        }
    }

    public ScrollView wrapInScrollView(LinearLayout content, boolean fillViewport) {
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.setFillViewport(fillViewport);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setClipToPadding(false);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return scrollView;
    }

    /**
     * Builds the page of currentScreen and puts it in place of the old one. With animate the page
     * fades in; without it a redraw of the same page keeps its scroll position.
     */
    public void renderScreen(boolean animate) {
        NavTab screen = this.currentScreen;
        if (screen != NavTab.DASHBOARD) {
            clearDashboardViews();
        }
        View page;
        switch (screen) {
            case DASHBOARD:
                page = this.screenFactory.buildHomeScreen();
                break;
            case SERVERS:
                page = this.screenFactory.buildLocationsScreen();
                break;
            case ROUTING:
                page = this.screenFactory.buildRoutingScreen();
                break;
            case SETTINGS:
                page = this.screenFactory.buildSettingsScreen();
                break;
            case WHITELIST:
                page = this.subscriptionScreen.buildWhitelistScreen(this.whitelistServer, this.whitelistIndex);
                break;
            case CABINET:
                page = this.subscriptionScreen.buildScreen();
                break;
            case SPEEDTEST:
                page = this.subscriptionScreen.buildSpeedTestScreen();
                break;
            case LOGS:
                page = this.subscriptionScreen.buildLogsScreen();
                break;
            case ROUTING_APPS:
                page = this.subscriptionScreen.buildAppsScreen();
                break;
            case ROUTING_CUSTOM:
                page = new CustomRulesEditor(this.subscriptionScreen).buildScreen();
                break;
            default:
                return;
        }
        View old = this.contentFrame.getChildCount() > 0 ? this.contentFrame.getChildAt(0) : null;
        final int scrollY = (!animate && screen == this.renderedScreen && old != null) ? old.getScrollY() : 0;
        this.contentFrame.removeAllViews();
        this.contentFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));
        final View newPage = page;
        if (scrollY > 0) {
            newPage.post(() -> newPage.scrollTo(0, scrollY));
        }
        if (animate) {
            newPage.setAlpha(0.0f);
            newPage.setTranslationY(dp(8.0f));
            newPage.animate().alpha(1.0f).translationY(0.0f).setDuration(180L).start();
        }
        this.renderedScreen = screen;
        updateDock();
    }

    private void clearDashboardViews() {
        this.titleText = null;
        this.subtitleText = null;
        this.mascotView = null;
        this.ipValueText = null;
        this.locationDot = null;
        this.bannerContainer = null;
        this.downloadText = null;
        this.uploadText = null;
        this.flagContainer = null;
        this.serverNameText = null;
        this.locationText = null;
        this.pingText = null;
    }

    /** Opens a page. A top tab starts a new history; a nested page remembers where it came from. */
    public void showScreen(NavTab screen, boolean animate) {
        if (screen != this.currentScreen) {
            if (screen.isTopTab()) {
                this.history.clear();
            } else {
                this.history.push(this.currentScreen);
            }
            this.currentScreen = screen;
        }
        renderScreen(animate);
    }

    /**
     * Goes back to the page a nested page was opened from (its parent tab if none is known), and
     * from another tab to the dashboard. Returns false on the dashboard, where there is no way back.
     */
    public boolean navigateBack() {
        NavTab target;
        if (!this.history.isEmpty()) {
            target = this.history.pop();
        } else if (!this.currentScreen.isTopTab()) {
            target = this.currentScreen.getParent();
        } else if (this.currentScreen != NavTab.DASHBOARD) {
            target = NavTab.DASHBOARD;
        } else {
            return false;
        }
        this.currentScreen = target;
        renderScreen(true);
        return true;
    }

    /**
     * A whitelist or CSQTT node is connected from its thread settings page, so choosing one opens
     * that page for it. server may be null when no such node exists; the page then says so.
     */
    public void selectServer(AndroidServer server, int index) {
        this.whitelistServer = server;
        this.whitelistIndex = index;
        showScreen(NavTab.WHITELIST, true);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        renderScreen(false);
    }

    /**
     * Shows the connection state on the dashboard and runs the session timer while connected.
     * While connecting, the subtitle shows the step given in status.
     */
    public void setConnectionState(boolean connected, boolean connecting, String status) {
        boolean wasConnected = this.connected && !this.connecting;
        this.connected = connected;
        this.connecting = connecting;
        if (connected && !connecting) {
            if (!wasConnected || this.sessionStart == 0L) {
                startSession();
            }
        } else if (!connected && !connecting) {
            stopSession();
        }
        this.screenFactory.updateConnectionState(connected, connecting);
        TextView subtitle = this.subtitleText;
        if (connecting && status != null && status.length() > 0 && subtitle != null) {
            subtitle.setText(status);
        }
    }

    private void startSession() {
        this.sessionStart = SystemClock.elapsedRealtime();
        this.lastRxBytes = -1L;
        this.lastTxBytes = -1L;
        this.elapsedTime = "00:00";
        this.handler.removeCallbacks(this.sessionTick);
        this.handler.postDelayed(this.sessionTick, 1000L);
    }

    private void stopSession() {
        this.handler.removeCallbacks(this.sessionTick);
        this.sessionStart = 0L;
        this.elapsedTime = "";
        this.downloadSpeed = "0.0";
        this.uploadSpeed = "0.0";
        refreshSpeedTexts();
    }

    /**
     * Once a second while a session runs: the elapsed time as "MM:SS" and the app's traffic rate
     * in Mbit/s (TrafficStats counts the tunnel engine too, since it runs under the app's uid).
     */
    private void tickSession() {
        if (this.sessionStart == 0L) {
            return;
        }
        long seconds = (SystemClock.elapsedRealtime() - this.sessionStart) / 1000L;
        this.elapsedTime = String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // TrafficStats reports -1 (UNSUPPORTED) where it has no counters; the rate then stays as is.
        if (rx >= 0L && tx >= 0L && this.lastRxBytes >= 0L && this.lastTxBytes >= 0L) {
            this.downloadSpeed = String.format(Locale.US, "%.1f", Math.max(0L, rx - this.lastRxBytes) * 8 / 1000000.0d);
            this.uploadSpeed = String.format(Locale.US, "%.1f", Math.max(0L, tx - this.lastTxBytes) * 8 / 1000000.0d);
        }
        this.lastRxBytes = rx;
        this.lastTxBytes = tx;
        if (this.connected && !this.connecting) {
            this.screenFactory.updateTrafficLabel();
            refreshSpeedTexts();
        }
        this.handler.postDelayed(this.sessionTick, 1000L);
    }

    private void refreshSpeedTexts() {
        TextView down = this.downloadText;
        if (down != null) {
            down.setText("↓ " + this.downloadSpeed);
        }
        TextView up = this.uploadText;
        if (up != null) {
            up.setText("↑ " + this.uploadSpeed);
        }
    }

    /**
     * The exit-IP lookup's answer: the IP (or a status word) for the dashboard's IP row, whose dot
     * turns green once a location is known.
     */
    public void updateIpInfo(String ip, String location) {
        this.ipAddress = ip != null ? ip : "—";
        this.locationKnown = location != null && location.length() > 0;
        this.screenFactory.updateIpRow();
    }

    /** The cached subscription changed: pages that show it are drawn again. */
    public void onSettingsChanged() {
        switch (this.currentScreen) {
            case DASHBOARD:
            case SERVERS:
            case ROUTING:
            case SETTINGS:
                renderScreen(false);
                return;
            case CABINET:
                // An open key input is not thrown away.
                if (!this.subscriptionScreen.showInput) {
                    renderScreen(false);
                }
                return;
            default:
                return;
        }
    }

    /** Called when the server pings end without a selected server: its card and the list are redrawn. */
    public void onStopped() {
        if (this.currentScreen == NavTab.DASHBOARD) {
            this.screenFactory.updateServerInfo();
        } else if (this.currentScreen == NavTab.SERVERS) {
            renderScreen(false);
        }
    }
}
