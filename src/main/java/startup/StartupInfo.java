package startup;

/**
 * Holds the start-up level. ServerSwitchTask only reads it, a class-initialisation artefact of the
 * build; nothing sets it.
 */
public final class StartupInfo {
    public static int level;

    private StartupInfo() {
    }
}
