package ru.wellenor.vpn.ui;

import java.util.Comparator;

import functions.ResultCallback;
import intrinsics.IntrinsicChecks;

/**
 * Adapts a two-argument callback to Comparator. The callback must return a Number, and its int
 * value is the comparison result.
 */
public final class FunctionComparator implements Comparator {
    public final ResultCallback function;

    public FunctionComparator(CompareFunction callback) {
        this.function = callback;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ResultCallback callback = this.function;
        IntrinsicChecks.checkNotNullParameter("$tmp0", callback);
        return ((Number) callback.invoke(obj, obj2)).intValue();
    }
}
