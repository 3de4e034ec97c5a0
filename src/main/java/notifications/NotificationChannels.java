package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The two channels of the subscription reminders: regular stages and urgent ones. */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    /** Nothing to prepare on API 26+, where the channel classes exist. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createRegularChannel() {
        return new NotificationChannel("uwu_sub_reminders", "Напоминания о подписке", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureRegularChannel(NotificationChannel channel) {
        channel.setDescription("Сколько осталось до окончания подписки");
    }

    public static NotificationChannel createUrgentChannel() {
        return new NotificationChannel("uwu_sub_urgent", "Подписка истекает", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureUrgentChannel(NotificationChannel channel) {
        channel.setDescription("Последние часы подписки и её окончание");
        channel.enableVibration(true);
    }
}
