package app.subscription;

/**
 * One reminder milestone before the subscription expires: how long before (seconds), its texts for
 * the dashboard banner, pills and the notification, and its colours (accent, low-alpha fill,
 * mid-alpha stroke).
 */
public final class Stage {
    public final String key;
    public final long seconds;
    public final String label;
    public final String badge;
    public final String title;
    public final String text;
    public final String message;
    public final String actionLabel;
    public final int accentColor;
    public final int fillColor;
    public final int strokeColor;
    public final boolean urgent;

    public Stage(String key, long seconds, String label, String badge, String title, String text, String message,
                 String actionLabel, int accentColor, int fillColor, int strokeColor, boolean urgent) {
        this.key = key;
        this.seconds = seconds;
        this.label = label;
        this.badge = badge;
        this.title = title;
        this.text = text;
        this.message = message;
        this.actionLabel = actionLabel;
        this.accentColor = accentColor;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.urgent = urgent;
    }
}
