/*
 * Builds the app list for the per-app picker and hands it to the UI. It asks the PackageManager
 * for launcher activities and for installed applications. It keeps the wanted apps, labels them,
 * drops duplicate packages and sorts the result. It then posts a SearchResultUpdater to
 * mainHandler, and that updater fills allItems and refreshes the list. run itself never writes
 * allItems, filtered, the views or the adapter; it only passes them to the updater.
 */
package ru.wellenor.vpn.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.AppInfoItem;
import ru.wellenor.vpn.service.SortingComparator;
import selection.SelectionOrder;

public final class AppListLoader implements Runnable {
    public final PackageManager packageManager;
    public final Handler mainHandler;
    public final SubscriptionScreen subscriptionScreen;
    /**
     * Names of the packages currently chosen. They decide which system apps stay listed, each
     * item's checked flag and the sort order.
     */
    public final Set selectedPkgs;
    public final LinearLayout root;
    /**
     * Filled later by SearchResultUpdater with the sorted result; run does not change it.
     */
    public final List allItems;
    public final TextView tvLoading;
    public final ListView listView;
    public final EditText etSearch;
    public final List filtered;
    public final AppListAdapter adapter;

    public AppListLoader(PackageManager packageManager, Handler mainHandler, SubscriptionScreen subscriptionScreen, Set selectedPkgs, LinearLayout root, ArrayList allItems, TextView tvLoading, ListView listView, EditText etSearch, ArrayList filtered, AppListAdapter adapter) {
        this.packageManager = packageManager;
        this.mainHandler = mainHandler;
        this.subscriptionScreen = subscriptionScreen;
        this.selectedPkgs = selectedPkgs;
        this.root = root;
        this.allItems = allItems;
        this.tvLoading = tvLoading;
        this.listView = listView;
        this.etSearch = etSearch;
        this.filtered = filtered;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        Iterable iterable;
        PackageManager packageManager = this.packageManager;
        Handler handler = this.mainHandler;
        Intrinsics.checkNotNullParameter(handler, "$mainHandler");
        SubscriptionScreen subscriptionScreen = this.subscriptionScreen;
        Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
        Set set = this.selectedPkgs;
        Intrinsics.checkNotNullParameter(set, "$selectedPkgs");
        final LinearLayout linearLayout = this.root;
        Intrinsics.checkNotNullParameter(linearLayout, "$root");
        final List list = this.allItems;
        Intrinsics.checkNotNullParameter(list, "$allItems");
        final TextView textView = this.tvLoading;
        Intrinsics.checkNotNullParameter(textView, "$tvLoading");
        final ListView listView = this.listView;
        Intrinsics.checkNotNullParameter(listView, "$lv");
        final EditText editText = this.etSearch;
        Intrinsics.checkNotNullParameter(editText, "$etSearch");
        final List list2 = this.filtered;
        Intrinsics.checkNotNullParameter(list2, "$filtered");
        final AppListAdapter appListAdapter = this.adapter;
        Intrinsics.checkNotNullParameter(appListAdapter, "$adapter");
        // An ACTION_MAIN intent with CATEGORY_LAUNCHER matches activities that appear in the
        // launcher, so set2 ends up holding the packages that have an icon.
        final Intent intent = new Intent(Intent.ACTION_MAIN, (Uri) null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Iterable iterable2;
        try {
            iterable2 = packageManager.queryIntentActivities(intent, 0);
            Intrinsics.checkNotNull(iterable2);
        } catch (Exception unused) {
            // If the launcher query throws, loading goes on with an empty set, so only
            // user-installed or selected apps pass the filter below.
            iterable2 = kotlin.collections.CollectionsKt.emptyList();
        }
        // This is the fallback when activityInfo is null, so such entries give a null name and are
        // skipped at the check below.
        final String s = null;
        ArrayList<String> arrayList = new ArrayList<>();
        for (final ResolveInfo next : (Iterable<ResolveInfo>) iterable2) {
            ActivityInfo activityInfo = next.activityInfo;
            String packageName = activityInfo != null ? activityInfo.packageName : s;
            if (packageName != null) {
                arrayList.add(packageName);
            }
        }
        ArrayList arrayList2 = arrayList;
        // Turning the list into a set removes repeated package names from apps that have several
        // launcher activities.
        final Set set2 = kotlin.collections.CollectionsKt.toSet(arrayList2);
        try {
            iterable = packageManager.getInstalledApplications(0);
            Intrinsics.checkNotNull(iterable);
        } catch (Exception unused2) {
            // If the list of installed apps can't be read, nothing passes the filter and an empty
            // list is posted.
            iterable = kotlin.collections.CollectionsKt.emptyList();
        }
        iterable2 = iterable;
        ArrayList<ApplicationInfo> arrayList3 = new ArrayList<>();
        // Keep launchable, user-installed or already selected apps, except this app itself
        for (Object element : iterable2) {
            // Keeping selected packages means a saved choice stays visible even for a system app
            // with no launcher entry.
            if (!Intrinsics.areEqual(((ApplicationInfo) element).packageName, subscriptionScreen.context.getPackageName()) && (set2.contains(((ApplicationInfo) element).packageName) || (((ApplicationInfo) element).flags & ApplicationInfo.FLAG_SYSTEM) == 0 || set.contains(((ApplicationInfo) element).packageName))) {
                arrayList3.add((ApplicationInfo) element);
            }
        }
        // arrayList3 is a Collection, so this is just its size; 10 is used only for a
        // non-collection Iterable.
        int p2 = kotlin.collections.CollectionsKt.collectionSizeOrDefault(arrayList3, 10);
        ArrayList<AppInfoItem> arrayList4 = new ArrayList<>(p2);
        for (ApplicationInfo next2 : arrayList3) {
            String applicationLabel;
            try {
                applicationLabel = packageManager.getApplicationLabel(next2).toString();
            } catch (Exception unused3) {
                // If the label can't be read, the package name is shown in its place.
                applicationLabel = next2.packageName;
            }
            Intrinsics.checkNotNull(applicationLabel);
            String packageName2 = next2.packageName;
            Intrinsics.checkNotNullExpressionValue(packageName2, "packageName");
            // The last argument is the checked flag, true when the package is already in
            // selectedPkgs.
            arrayList4.add(new AppInfoItem(applicationLabel, packageName2, null, set.contains(next2.packageName)));
        }
        HashSet hashSet = new HashSet();
        ArrayList arrayList5 = new ArrayList();
        for (AppInfoItem element2 : arrayList4) {
            // HashSet.add returns false for a package name it has already seen, so only the first
            // item per package is kept, in its original order.
            if (hashSet.add(element2.getPackageName())) {
                arrayList5.add(element2);
            }
        }
        // sortedWith returns a new list and leaves arrayList5 unchanged. The comparator is built
        // from selectedPkgs, so the current selection affects the order.
        final List list3 = kotlin.collections.CollectionsKt.sortedWith(arrayList5, new SortingComparator(new SelectionOrder(2, set), 1));
        // No view or adapter is touched on this thread. The finished list goes to the handler, and
        // SearchResultUpdater applies it there.
        handler.post(new SearchResultUpdater(linearLayout, list, list3, textView, listView, editText, list2, appListAdapter));
    }
}
