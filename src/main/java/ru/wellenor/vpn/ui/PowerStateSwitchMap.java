package ru.wellenor.vpn.ui;

// Ordinal lookup table used by switches over PowerState.
public abstract class PowerStateSwitchMap {
    public static final int[] $SwitchMap$ru$wellenor$vpn$ui$PowerState;

    static {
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
        $SwitchMap$ru$wellenor$vpn$ui$PowerState = powerMap;
    }
}
