package ru.wellenor.vpn.ui;

import intrinsics.IntrinsicChecks;
import kotlin.enums.EnumEntries;

public enum PowerState {
    SLEEP,
    WAKING,
    AWAKE;

    /**
     * Built once; values() returns a new array copy on every call.
     */
    private static final EnumEntries $ENTRIES = IntrinsicChecks.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
