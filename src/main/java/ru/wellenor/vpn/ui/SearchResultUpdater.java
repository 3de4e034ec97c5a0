package ru.wellenor.vpn.ui;

import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import intrinsics.IntrinsicChecks;

/**
 * Main-thread half of the app list load: it publishes the loaded items and reapplies the current
 * search text.
 */
public final class SearchResultUpdater implements Runnable {
    public final LinearLayout root;
    public final List allItems;
    public final List loadedItems;
    public final TextView tvLoading;
    public final ListView listView;
    public final EditText etSearch;
    public final List filtered;
    public final AppListAdapter adapter;

    public SearchResultUpdater(LinearLayout linearLayout, List list, List list2, TextView textView, ListView listView, EditText editText, List list3, AppListAdapter appListAdapter) {
        this.root = linearLayout;
        this.allItems = list;
        this.loadedItems = list2;
        this.tvLoading = textView;
        this.listView = listView;
        this.etSearch = editText;
        this.filtered = list3;
        this.adapter = appListAdapter;
    }

    @Override
    public final void run() {
        LinearLayout linearLayout = this.root;
        IntrinsicChecks.checkNotNullParameter("$root", linearLayout);
        List list = this.allItems;
        IntrinsicChecks.checkNotNullParameter("$allItems", list);
        List list2 = this.loadedItems;
        IntrinsicChecks.checkNotNullParameter("$list", list2);
        TextView textView = this.tvLoading;
        IntrinsicChecks.checkNotNullParameter("$tvLoading", textView);
        ListView listView = this.listView;
        IntrinsicChecks.checkNotNullParameter("$lv", listView);
        EditText editText = this.etSearch;
        IntrinsicChecks.checkNotNullParameter("$etSearch", editText);
        List list3 = this.filtered;
        IntrinsicChecks.checkNotNullParameter("$filtered", list3);
        AppListAdapter appListAdapter = this.adapter;
        IntrinsicChecks.checkNotNullParameter("$adapter", appListAdapter);
        // If root has left the window, for example because the screen closed before loading ended,
        // the result is dropped and the lists stay untouched.
        if (linearLayout.isAttachedToWindow()) {
            // allItems is refilled in place rather than replaced, so other holders of this list
            // see the new items.
            list.clear();
            list.addAll(list2);
            textView.setVisibility(8);
            listView.setVisibility(0);
            Editable text = editText.getText();
            // The filter is reapplied with whatever was typed during loading; null text counts as
            // an empty query.
            SubscriptionScreen.filterApps(list3, list, appListAdapter, text != null ? text.toString() : "");
        }
    }
}
