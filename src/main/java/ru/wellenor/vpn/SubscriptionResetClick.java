/*
 * Dialog button handlers on MainActivity, chosen by mode: 0 confirms removal of the subscription
 * key, and any other value just closes the dialog and clears errorDialog. Removing the key clears
 * the stored subscription, server, routing and traffic data from the getSafePrefs preferences. It
 * then mirrors that to device-protected storage, resets the matching fields on the activity, stops
 * the VPN and hides the dashboard.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Iterator;

import ru.wellenor.vpn.util.StorageUtils;
import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionResetClick implements View.OnClickListener {

    public final int mode;
    public final Dialog dialog;
    public final MainActivity activity;

    public SubscriptionResetClick(int mode, TrackedDialog trackedDialog, MainActivity mainActivity) {
        this.mode = mode;
        this.dialog = trackedDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                Dialog $dialog = this.dialog;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter($dialog, "$dialog");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                $dialog.dismiss();
                SharedPreferences safePrefs = StorageUtils.INSTANCE.getSafePrefs(activity);
                // All removals share one editor, so the fixed keys and the prefixed keys found
                // below are committed together by a single apply.
                SharedPreferences.Editor editor = safePrefs.edit()
                        .remove("sub_url")
                        .remove("has_valid_key")
                        .remove("cached_sub_expire_unix")
                        .remove("cached_traffic_up")
                        .remove("cached_traffic_down")
                        .remove("cached_traffic_total")
                        .remove("cached_sub_title")
                        .remove("cached_sub_badge")
                        .remove("active_config_json")
                        .remove("cached_servers_json")
                        .remove("selected_server_index")
                        .remove("selected_server_name")
                        .remove("selected_server_address")
                        .remove("prev_routing_mode")
                        .remove("vpn_was_active")
                        .remove("traffic_month_key")
                        .remove("traffic_month_base_down")
                        .remove("traffic_month_base_up");
                // getAll lists the stored entries, not the pending removals. Keys beginning with
                // cached_secure_ip_ or cached_secure_loc_ are therefore found here and queued on
                // top of the fixed list.
                Iterator<String> it = safePrefs.getAll().keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Intrinsics.checkNotNull(key);
                    if (kotlin.text.StringsKt.startsWith(key, "cached_secure_ip_", false) || kotlin.text.StringsKt.startsWith(key, "cached_secure_loc_", false)) {
                        editor.remove(key);
                    }
                }
                editor.apply();
                // The sync runs after apply, by which time the in-memory prefs no longer hold the
                // removed keys.
                StorageUtils.INSTANCE.syncEssentialKeysToDeviceProtectedStorage(activity, true);
                // The in-memory fields are reset before stopVpn, so the activity no longer holds
                // the old key, config, selection or server list.
                activity.subUrl = "";
                activity.hasValidKey = false;
                activity.activeConfig = null;
                activity.selectedIndex = 0;
                activity.switchInProgress = false;
                activity.servers.clear();
                activity.stopVpn();
                activity.setDashboardVisible(false);
                MainActivity.showStatus(activity, "Ключ подписки удалён", false);
                break;
            }
            default: {
                Dialog $dialog = this.dialog;
                Intrinsics.checkNotNullParameter($dialog, "$dialog");
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                $dialog.dismiss();
                activity.errorDialog = null;
            }
        }
    }
}
