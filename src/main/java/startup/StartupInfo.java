package startup;

/**
 * Holds the start-up level. ServerSwitchTask only reads it; nothing sets it.
 */
public final class StartupInfo {
    public static int level;

    private StartupInfo() {
    }
}
