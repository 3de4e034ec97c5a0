package ru.wellenor.vpn.ui;

import support.IntrinsicChecks;
import entries.EnumEntryList;

public enum PowerState {
    SLEEP,
    WAKING,
    AWAKE;

    /**
     * Built once; values() returns a new array copy on every call.
     */
    private static final EnumEntryList $ENTRIES = IntrinsicChecks.enumEntries(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
