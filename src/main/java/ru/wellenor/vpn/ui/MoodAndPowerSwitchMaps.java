/*
 * Fills two ordinal-indexed tables once, when the class is first initialised.
 */
package ru.wellenor.vpn.ui;

// Case numbers of PowerState's and MoodState's values, by ordinal.
public abstract class MoodAndPowerSwitchMaps {
    public static final int[] POWER_STATE_CASES;
    public static final int[] MOOD_STATE_CASES;

    static {
        // Each assignment sits in its own try. A constant missing at run time then leaves only its
        // own slot at 0, instead of making the whole class fail to initialise.
        int[] powerMap = new int[PowerState.values().length];
        try {
            powerMap[PowerState.AWAKE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            powerMap[PowerState.WAKING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            powerMap[PowerState.SLEEP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        POWER_STATE_CASES = powerMap;
        // Case numbers follow the order of assignment, not the declaration order. UWU has ordinal
        // 1 but case 7, so MOOD_STATE_CASES[1] is 7.
        int[] moodMap = new int[MoodState.values().length];
        try {
            moodMap[MoodState.SLEEP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.GRIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.HAPPY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.WOW.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.BRUH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.COZY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            moodMap[MoodState.UWU.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        MOOD_STATE_CASES = moodMap;
    }
}
