package ru.wellenor.vpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import kotlin.collections.IndexedValue;
import ru.wellenor.vpn.ui.HomeScreenController;
import ru.wellenor.vpn.ui.RouteOption;
import ru.wellenor.vpn.ui.ScreenFactory;
import ru.wellenor.vpn.util.StorageUtils;

/**
 * Click handler whose two slots change meaning with mode. 0: (MainActivity, String key) copies the
 * subscription key. 1: (IndexedValue of AndroidServer or null, ScreenFactory) opens the thread
 * settings of that whitelist node. 2: (ScreenFactory, RouteOption) picks a routing mode. 3:
 * (ScreenFactory, String chip key) switches the locations list between "standard" and "whitelist".
 */
public final class ClickActionListener implements View.OnClickListener {
    public final Object first;
    public final int mode;
    public final Object second;

    public ClickActionListener(Object first, int mode, Object second) {
        this.first = first;
        this.mode = mode;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.first;
                String key = (String) this.second;
                Object systemService = activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipboardManager clipboardManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("UwU Hub Key", key));
                }
                activity.showStatus("Ключ подписки скопирован", true);
                return;
            }
            case 1: {
                IndexedValue target = (IndexedValue) this.first;
                ScreenFactory factory = (ScreenFactory) this.second;
                // Without a target the page still opens and reports that no node was found.
                if (target == null) {
                    factory.host.selectServer(null, -1);
                } else {
                    factory.host.selectServer((AndroidServer) target.getValue(), target.getIndex());
                }
                return;
            }
            case 2: {
                ScreenFactory factory = (ScreenFactory) this.first;
                RouteOption option = (RouteOption) this.second;
                HomeScreenController host = factory.host;
                // "apps" and "custom" are chosen on their own pages, which save the mode.
                if (option.subScreen != null) {
                    host.showScreen(option.subScreen, true);
                    return;
                }
                MainActivity activity = host.vpnController.activity;
                SharedPreferences prefs = StorageUtils.INSTANCE.getSafePrefs(activity);
                if (option.routeId.equals(prefs.getString("routing_mode", "smart"))) {
                    return;
                }
                prefs.edit().putString("routing_mode", option.routeId).remove("prev_routing_mode").apply();
                StorageUtils.INSTANCE.syncEssentialKeysToDeviceProtectedStorage(activity, true);
                // A running VPN is restarted so the new mode takes effect.
                if (activity.vpnActive) {
                    activity.startVpn();
                }
                host.renderScreen(false);
                return;
            }
            default: {
                ScreenFactory factory = (ScreenFactory) this.first;
                factory.host.proxyMode = (String) this.second;
                factory.host.renderScreen(false);
                return;
            }
        }
    }
}
