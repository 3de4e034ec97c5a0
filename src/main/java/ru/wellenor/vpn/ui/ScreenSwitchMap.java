/*
 * Fills a NavTab ordinal-indexed table once, when the class is first initialised, numbering the
 * ten listed tabs from 1 to 10 in the order they are assigned.
 */
package ru.wellenor.vpn.ui;

// Case numbers of NavTab's values, by ordinal.
public abstract class ScreenSwitchMap {
    public static final int[] NAV_TAB_CASES;

    static {
        // The array is sized from NavTab.values(), so any value not assigned below keeps 0. Each
        // write has its own try, so a constant missing at run time skips only that entry.
        int[] tabMap = new int[NavTab.values().length];
        try {
            tabMap[NavTab.DASHBOARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.SERVERS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.ROUTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.SETTINGS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.WHITELIST.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.CABINET.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.SPEEDTEST.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.LOGS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.ROUTING_APPS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            tabMap[NavTab.ROUTING_CUSTOM.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        NAV_TAB_CASES = tabMap;
    }
}
