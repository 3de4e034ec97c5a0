/*
 * Fills one table once, at class initialisation. Here the case numbers follow declaration order,
 * so SLEEP, WAKING and AWAKE map to 1, 2 and 3.
 */
package ru.wellenor.vpn.ui;

// Case numbers of PowerState's values, by ordinal.
public abstract class PowerStateSwitchMap {
    public static final int[] POWER_STATE_CASES;

    static {
        // A constant missing at run time leaves only its own slot at 0.
        int[] powerMap = new int[PowerState.values().length];
        try {
            powerMap[PowerState.SLEEP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            powerMap[PowerState.WAKING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            powerMap[PowerState.AWAKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        POWER_STATE_CASES = powerMap;
    }
}
