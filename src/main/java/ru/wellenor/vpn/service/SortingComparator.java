/*
 * Comparator that runs the delegate first and applies a mode-specific tie-break only when the
 * delegate returns 0.
 */
package ru.wellenor.vpn.service;

import java.util.Comparator;
import java.util.Locale;

import format.TextFormatter;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import ru.wellenor.vpn.AppInfoItem;

public final class SortingComparator implements Comparator {
    public final int mode;
    public final Comparator delegate;

    public SortingComparator(Comparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        int mode = this.mode;
        Comparator comparator = this.delegate;
        switch (mode) {
            // Mode 0 expects Triple elements and breaks ties on the third component in descending
            // order, because second is compared against first. compareValues ranks null lowest, so
            // entries whose third value is null sort after the others.
            case 0: {
                int result = comparator.compare(first, second);
                if (result == 0) {
                    return ComparisonsKt.compareValues((Comparable) ((Triple) second).getThird(), (Comparable) ((Triple) first).getThird());
                }
                return result;
            }
            // Any other mode expects AppInfoItem elements and breaks ties on name in ascending
            // order, ignoring case. The second name is lowercased with Locale.ROOT, and the first
            // through TextFormatter with the same locale, so for example Alpha sorts before beta.
            default: {
                int result = comparator.compare(first, second);
                if (result == 0) {
                    String firstName = ((AppInfoItem) first).getName();
                    Locale locale = Locale.ROOT;
                    String lowerCase = TextFormatter.toLowerCaseChecked("ROOT", locale, firstName, locale, "toLowerCase(...)");
                    String lowerCase2 = ((AppInfoItem) second).getName().toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                    result = ComparisonsKt.compareValues(lowerCase, lowerCase2);
                }
                return result;
            }
        }
    }
}
