/*
 * Decides which expiry reminder applies to a subscription, shows it, and then arranges to be woken
 * again at the next reminder. All times are Unix seconds. STAGES lists the thresholds from longest
 * to shortest, and both stageFor and the alarm search in scheduleReminders depend on that order.
 * scheduleReminders keeps two shared-preference entries, the expiry timestamp last seen and the
 * set of stage keys already posted, so each stage is shown once per expiry date. The alarm it sets
 * targets SubscriptionAlarmReceiver with a fixed action and request code, and cancelExpiryAlarm
 * rebuilds the same PendingIntent to remove it.
 */
package app.subscription;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import notifications.NotificationChannels;

import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.R;
import ru.wellenor.vpn.util.StorageUtils;
import ru.wellenor.vpn.util.SubscriptionAlarmReceiver;

/**
 * Local subscription expiry reminders.
 *
 * Posts one notification per stage and expiry date, and schedules an
 * AlarmManager alarm for the next stage.
 */
public final class SubscriptionReminders {

    /**
     * This is the only notification ID used, so each new stage's notification replaces the one
     * before it; it is also the request code of the tap PendingIntent.
     */
    private static final int NOTIF_ID = 7702;
    /**
     * The alarm set in scheduleReminders and the one cancelExpiryAlarm cancels share this request
     * code; the two PendingIntents match only while the code, receiver and action stay the same.
     */
    private static final int ALARM_REQUEST_CODE = 7701;
    /**
     * Durations are in seconds, matching the second-based timestamps used throughout, so 7L * 24L
     * * HOUR is 604800.
     */
    private static final long HOUR = 3_600L;
    private static final long MINUTE = 60L;

    /**
     * Stages must stay sorted by seconds from largest to smallest, ending with the zero-second
     * "expired" entry. stageFor keeps the last threshold not below the time left, and
     * scheduleReminders takes the first offset below it, so reordering would pick the wrong stage
     * and the wrong alarm time. Each key is also the value stored in the fired-stages set.
     */
    public static final List<Stage> STAGES = CollectionsKt.listOf(
            new Stage(
                    "7d",
                    7L * 24L * HOUR,
                    "7 дней",
                    "7 ДН",
                    "Подписка истекает через 7 дней",
                    "Доступ к серверам завершится через неделю. Продлите заранее, чтобы не потерять защиту.",
                    "Осталось 7 дней до окончания тарифа",
                    "Продлить в боте",
                    -10443270,
                    523993846,
                    1465951738,
                    false
            ),
            new Stage(
                    "3d",
                    3L * 24L * HOUR,
                    "3 дня",
                    "3 ДН",
                    "Осталось 3 дня подписки",
                    "Срок действия VIP Pass подходит к концу. Продление в Telegram-боте займёт меньше минуты.",
                    "До окончания подписки осталось 3 дня",
                    "Продлить подписку",
                    -5745161,
                    615011831,
                    1638422007,
                    false
            ),
            new Stage(
                    "1d",
                    24L * HOUR,
                    "1 день",
                    "1 ДН",
                    "Завтра закончится подписка",
                    "Остались ровно сутки работы VPN. Продлите тариф сегодня, чтобы соединение не отключилось.",
                    "Завтра закончится доступ — продлите заранее",
                    "Продлить сейчас",
                    -278748,
                    620076555,
                    1727372811,
                    false
            ),
            new Stage(
                    "12h",
                    12L * HOUR,
                    "12 часов",
                    "12 Ч",
                    "До конца подписки 12 часов",
                    "Сегодня доступ к серверам будет приостановлен. Обновите подписку заранее.",
                    "Осталось 12 часов действия подписки",
                    "Продлить сейчас",
                    -278748,
                    703962635,
                    1895144971,
                    false
            ),
            new Stage(
                    "6h",
                    6L * HOUR,
                    "6 часов",
                    "6 Ч",
                    "Осталось 6 часов подписки",
                    "Через 6 часов VPN-туннель автоматически остановится. Продлите доступ, чтобы оставаться в сети.",
                    "Осталось 6 часов до отключения защиты",
                    "Продлить сейчас",
                    -290244,
                    653882134,
                    1979421244,
                    true
            ),
            new Stage(
                    "3h",
                    3L * HOUR,
                    "3 часа",
                    "3 Ч",
                    "Подписка закончится через 3 часа",
                    "До конца действия ключа 3 часа. После истечения серверы станут недоступны.",
                    "Осталось 3 часа — продлите подписку",
                    "Продлить сейчас",
                    -429290,
                    788099862,
                    -2131135722,
                    true
            ),
            new Stage(
                    "60m",
                    60L * MINUTE,
                    "60 минут",
                    "60 М",
                    "Остался 1 час до отключения VPN",
                    "Через 60 минут подписка истечёт и туннель закроется. Успейте продлить доступ.",
                    "Осталось 60 минут до отключения VPN",
                    "Продлить срочно",
                    -298619,
                    703872862,
                    2063298949,
                    true
            ),
            new Stage(
                    "15m",
                    15L * MINUTE,
                    "15 минут",
                    "15 М",
                    "Подписка истечёт через 15 минут!",
                    "Критически мало времени: через 15 минут соединение будет разорвано.",
                    "Менее 15 минут до остановки туннеля",
                    "Продлить срочно",
                    -770210,
                    871645022,
                    -1930150050,
                    true
            ),
            new Stage(
                    "expired",
                    0L,
                    "Истекла",
                    "СТОП",
                    "Подписка закончилась",
                    "Срок действия истёк, защита отключена. Продлите доступ в Telegram-боте или введите новый ключ.",
                    "Подписка истекла — подключение недоступно",
                    "Продлить в Telegram",
                    -1096636,
                    955204676,
                    -1712372668,
                    true
            )
    );

    /**
     * Maps a remaining time to a stage, or returns null when there is no expiry date or more than
     * seven days remain. With 5 hours left (18000 s), the 7d through 6h thresholds all hold and 3h
     * (10800) does not, so the 6h stage is returned. Exactly 21600 s left also yields 6h, because
     * the test is inclusive.
     */
    @Nullable
    public static Stage stageFor(long expireTs, long nowTs) {
        if (expireTs <= 0L) return null;

        final long left = expireTs - nowTs;

        if (left <= 0L) {
            Stage expired = null;
            for (Stage s : STAGES) {
                if ("expired".equals(s.key)) {
                    expired = s;
                    break;
                }
            }
            // Falls back to the first stage only if the list has no "expired" key.
            return expired != null ? expired : CollectionsKt.first(STAGES);
        }

        // Anything beyond the longest threshold gets no reminder; at exactly 604800 seconds the 7d
        // stage still applies.
        if (left > 7L * 24L * HOUR) {
            return null;
        }

        Stage matched = null;

        for (Stage s : STAGES) {
            // Skips the zero-second stage, so a positive remainder never matches "expired".
            if (s.seconds <= 0L) continue;
            // There is no break here: because thresholds descend, the last match is the smallest
            // threshold still at or above the time left.
            if (left <= s.seconds) {
                matched = s;
            }
        }

        return matched;
    }

    /**
     * Same as stageFor, using the current wall-clock time converted from milliseconds to seconds.
     */
    @Nullable
    public static Stage currentStageFor(long expireTs) {
        return stageFor(expireTs, System.currentTimeMillis() / 1000L);
    }

    /**
     * Cancels the pending expiry check, if any. Returns quietly when no AlarmManager is available,
     * and swallows any exception from building or cancelling the PendingIntent.
     */
    public static void cancelExpiryAlarm(@NonNull Context context) {
        final Object alarmManagerObject = context.getSystemService(Context.ALARM_SERVICE);
        final AlarmManager alarmManager = alarmManagerObject instanceof AlarmManager
                ? (AlarmManager) alarmManagerObject
                : null;
        if (alarmManager == null) return;

        try {
            // The receiver class and action must equal those in scheduleReminders, since cancel
            // matches on the intent as well as the request code.
            final Intent intent = new Intent(context, SubscriptionAlarmReceiver.class)
                    .setAction("ru.wellenor.vpn.CHECK_SUB_EXPIRY");

            final PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    ALARM_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            alarmManager.cancel(pending);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the reminder for the current stage if it has not been shown yet, then schedules the
     * next check. expireTs is in Unix seconds, and zero or negative means there is no expiry date.
     * When the "sub_notifs_enabled" preference is false, nothing is posted or scheduled, but an
     * alarm already set stays in place.
     */
    public static void scheduleReminders(@NonNull Context context, long expireTs) {
        if (expireTs <= 0L || !StorageUtils.INSTANCE.getSafePrefs(context).getBoolean("sub_notifs_enabled", true)) {
            // Only a missing expiry date cancels the pending alarm.
            if (expireTs <= 0L) {
                cancelExpiryAlarm(context);
            }
            return;
        }

        final long now = System.currentTimeMillis() / 1000L;

        // A changed expiry date resets which milestones already fired.
        SharedPreferences sp = StorageUtils.INSTANCE.getSafePrefs(context);
        // This is also true on first run, where the stored value defaults to 0; clearing the set
        // lets a new expiry date repeat every stage.
        if (sp.getLong("sub_notified_expire_ts", 0L) != expireTs) {
            sp.edit()
                    .putLong("sub_notified_expire_ts", expireTs)
                    .putStringSet("sub_notified_stages", Collections.emptySet())
                    .apply();
        }

        // 1) Post the current milestone, at most once per stage and expiry date.
        final Stage stage = stageFor(expireTs, now);
        if (stage != null) {
            Set<String> fired = sp.getStringSet(
                    "sub_notified_stages",
                    Collections.emptySet()
            );

            // The set is copied into a new HashSet because a set returned by SharedPreferences
            // must not be modified in place.
            final Set<String> updated = new java.util.HashSet<>(
                    fired != null ? fired : Collections.<String>emptySet()
            );
            // add returns false when the key is already present, which is how a repeated call
            // within the same stage posts nothing.
            final boolean firstForStage = updated.add(stage.key);

            if (firstForStage) {
                // The key is saved before the permission check, so a stage whose notification
                // could not be shown is still treated as done.
                sp.edit().putStringSet("sub_notified_stages", updated).apply();

                // Before Android 13, posting notifications needs no runtime permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    final Object notificationManagerObject = context.getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationManager notificationManager =
                            notificationManagerObject instanceof NotificationManager
                                    ? (NotificationManager) notificationManagerObject
                                    : null;

                    if (notificationManager != null) {
                        // Channels exist only from Android 8. Both are registered on every post,
                        // and the builder below picks the channel id by stage.urgent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannels.prepareChannel();
                            NotificationChannel regularChannel = NotificationChannels.createRegularChannel();
                            NotificationChannels.configureRegularChannel(regularChannel);
                            NotificationChannels.prepareChannel();
                            NotificationChannel urgentChannel = NotificationChannels.createUrgentChannel();
                            NotificationChannels.configureUrgentChannel(urgentChannel);

                            notificationManager.createNotificationChannel(regularChannel);
                            notificationManager.createNotificationChannel(urgentChannel);
                        }

                        final Intent launch = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context;
                        // CLEAR_TOP reuses an existing instance in that task instead of stacking
                        // another.
                        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launch.putExtra("open_cabinet", true);

                        // The same PendingIntent serves both the notification tap and its action
                        // button.
                        final PendingIntent tap = PendingIntent.getActivity(
                                context,
                                NOTIF_ID,
                                launch,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        );

                        // Priority only takes effect before Android 8; from Android 8 on, the
                        // channel's importance applies instead.
                        final int priority = stage.urgent
                                ? NotificationCompat.PRIORITY_HIGH
                                : NotificationCompat.PRIORITY_DEFAULT;

                        final NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(
                                        context,
                                        stage.urgent ? "uwu_sub_urgent" : "uwu_sub_reminders"
                                )
                                        .setSmallIcon(R.drawable.ic_shield_check)
                                        .setColor(stage.accentColor)
                                        .setContentTitle(stage.title)
                                        .setContentText(stage.text)
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(stage.text))
                                        .setPriority(priority)
                                        .setAutoCancel(true)
                                        .setContentIntent(tap)
                                        .addAction(new NotificationCompat.Action(
                                                0,
                                                stage.actionLabel,
                                                tap
                                        ));

                        final Notification notification = builder.build();

                        try {
                            // Posting failures are ignored, and the stage stays marked as fired.
                            notificationManager.notify(NOTIF_ID, notification);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        // 2) One-shot exact alarm for the next milestone
        if (expireTs <= 0L || !StorageUtils.INSTANCE.getSafePrefs(context).getBoolean("sub_notifs_enabled", true)) {
            return;
        }
        // Computed from the same now as the notification step, so both steps agree on the current
        // stage.
        final long left = expireTs - now;
        if (left <= 0L) {
            return; // already expired: no further reminders
        }

        final Object alarmManagerObject = context.getSystemService(Context.ALARM_SERVICE);
        final AlarmManager alarmManager = alarmManagerObject instanceof AlarmManager
                ? (AlarmManager) alarmManagerObject
                : null;

        if (alarmManager == null) {
            return;
        }

        final Intent intent = new Intent(context, SubscriptionAlarmReceiver.class)
                .setAction("ru.wellenor.vpn.CHECK_SUB_EXPIRY");

        // Because this PendingIntent equals the earlier one, setting it again replaces the
        // previous alarm instead of adding a second.
        final PendingIntent pending = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Order: 7d → 3d → 1d → 12h → 6h → 3h → 60m → 15m → expired.
        List<Long> fireOffsets = new ArrayList<>();
        for (Stage item : STAGES) {
            fireOffsets.add(item.seconds);
        }

        // A default of 0 means the expiry moment itself. The "expired" offset of 0 is below any
        // positive left, so the loop always finds at least that.
        long nextFireOffset = 0L;

        // Takes the first, and therefore largest, threshold strictly below the time left, which is
        // the next stage boundary. With 5 hours left, it skips 7d through 6h and picks 3h (10800),
        // so the alarm fires in 2 hours, when stageFor will return the 3h stage.
        for (long offset : fireOffsets) {
            if (offset < left) {
                nextFireOffset = offset;
                break;
            }
        }

        // The alarm is never scheduled sooner than a minute from now. With 30 seconds left, the
        // offset is 0 and expireTs is closer than now + 60, so the alarm is set for now + 60,
        // after expiry.
        final long fireAt = Math.max(expireTs - nextFireOffset, now + 60L);

        try {
            // RTC_WAKEUP takes wall-clock milliseconds, hence the conversion from seconds, and
            // setAndAllowWhileIdle lets the alarm fire during Doze. Scheduling errors are ignored,
            // which leaves no alarm set.
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    fireAt * 1000L,
                    pending
            );
        } catch (Exception ignored) {
        }
    }
}
