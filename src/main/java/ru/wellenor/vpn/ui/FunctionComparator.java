/*
 * Turns a two-argument Kotlin function into a java.util.Comparator. compare calls the function
 * with both objects and reads the returned Number as an int.
 */
package ru.wellenor.vpn.ui;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionComparator implements Comparator {
    public final Function2 function;

    public FunctionComparator(Function2 callback) {
        this.function = callback;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Function2 callback = this.function;
        Intrinsics.checkNotNullParameter(callback, "$tmp0");
        // If the function returns something that is not a Number, this line throws
        // ClassCastException.
        return ((Number) callback.invoke(obj, obj2)).intValue();
    }
}
