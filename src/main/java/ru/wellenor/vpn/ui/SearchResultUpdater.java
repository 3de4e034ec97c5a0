/*
 * Runs on the handler's thread once AppListLoader has built its list. If the screen's root view is
 * still attached, it copies the loaded items into allItems and hides the loading label. It then
 * shows the list and filters again with the current search text. That way, a query typed while
 * loading was in progress is applied to the new items.
 */
package ru.wellenor.vpn.ui;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SearchResultUpdater implements Runnable {
    public final LinearLayout root;
    public final List allItems;
    /**
     * The sorted, de-duplicated list from AppListLoader. Its items are copied into allItems, and
     * the list itself is not kept.
     */
    public final List loadedItems;
    public final TextView tvLoading;
    public final ListView listView;
    public final EditText etSearch;
    public final List filtered;
    public final AppListAdapter adapter;

    public SearchResultUpdater(LinearLayout root, List allItems, List loadedItems, TextView tvLoading, ListView listView, EditText etSearch, List filtered, AppListAdapter adapter) {
        this.root = root;
        this.allItems = allItems;
        this.loadedItems = loadedItems;
        this.tvLoading = tvLoading;
        this.listView = listView;
        this.etSearch = etSearch;
        this.filtered = filtered;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        LinearLayout linearLayout = this.root;
        Intrinsics.checkNotNullParameter(linearLayout, "$root");
        List list = this.allItems;
        Intrinsics.checkNotNullParameter(list, "$allItems");
        List list2 = this.loadedItems;
        Intrinsics.checkNotNullParameter(list2, "$list");
        TextView textView = this.tvLoading;
        Intrinsics.checkNotNullParameter(textView, "$tvLoading");
        ListView listView = this.listView;
        Intrinsics.checkNotNullParameter(listView, "$lv");
        EditText editText = this.etSearch;
        Intrinsics.checkNotNullParameter(editText, "$etSearch");
        List list3 = this.filtered;
        Intrinsics.checkNotNullParameter(list3, "$filtered");
        AppListAdapter appListAdapter = this.adapter;
        Intrinsics.checkNotNullParameter(appListAdapter, "$adapter");
        // If the screen was detached before loading finished, the result is dropped and no view or
        // list is touched.
        if (linearLayout.isAttachedToWindow()) {
            list.clear();
            // The contents are replaced in place rather than swapping the list object, because the
            // field is final and other code may hold this same list.
            list.addAll(list2);
            textView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            Editable text = editText.getText();
            // A null Editable is treated as an empty query.
            SubscriptionScreen.filterApps(list3, list, appListAdapter, text != null ? text.toString() : "");
        }
    }
}
