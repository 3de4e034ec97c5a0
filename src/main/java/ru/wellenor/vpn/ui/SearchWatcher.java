/*
 * Filters the app list again on every text change. The current text, the filtered and full lists
 * and the adapter go to SubscriptionScreen.filterApps. The before and after hooks do nothing.
 */
package ru.wellenor.vpn.ui;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

public final class SearchWatcher implements TextWatcher {
    public final List filtered;
    public final List allItems;
    public final AppListAdapter adapter;

    public SearchWatcher(ArrayList arrayList, ArrayList arrayList2, AppListAdapter appListAdapter) {
        this.filtered = arrayList;
        this.allItems = arrayList2;
        this.adapter = appListAdapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        String charSequence2;
        // A null CharSequence becomes null here and then an empty string below, so filterApps
        // always gets a non-null query.
        charSequence2 = charSequence != null ? charSequence.toString() : null;
        List list = this.filtered;
        List list2 = this.allItems;
        AppListAdapter appListAdapter = this.adapter;
        if (charSequence2 == null) {
            charSequence2 = "";
        }
        SubscriptionScreen.filterApps(list, list2, appListAdapter, charSequence2);
    }
}
