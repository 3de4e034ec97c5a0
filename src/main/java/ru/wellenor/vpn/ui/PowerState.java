/*
 * Three power constants, SLEEP, WAKING and AWAKE. getEntries returns them as a list in that order.
 */
package ru.wellenor.vpn.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PowerState {
    SLEEP,
    WAKING,
    AWAKE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
