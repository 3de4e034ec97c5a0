package selection;

import java.util.Comparator;
import java.util.Set;

import ru.wellenor.vpn.AppInfoItem;

/**
 * Orders the per-app routing list: apps whose package is in the selected set come first. Ties are
 * left to the caller (SortingComparator then sorts by name). kind 2 is the only order used.
 */
public final class SelectionOrder implements Comparator<Object> {
    public final int kind;
    public final Set<String> selected;

    public SelectionOrder(int kind, Set<String> selected) {
        this.kind = kind;
        this.selected = selected;
    }

    @Override
    public final int compare(Object first, Object second) {
        boolean firstSelected = this.selected.contains(((AppInfoItem) first).getPackageName());
        boolean secondSelected = this.selected.contains(((AppInfoItem) second).getPackageName());
        return Boolean.compare(!firstSelected, !secondSelected);
    }
}
