/*
 * Saves subscription details and traffic counters to the app's preferences. It then schedules or
 * cancels expiry reminders and tells the UI host that settings changed.
 */
package ru.wellenor.vpn

import kotlin.jvm.internal.Ref
import ru.wellenor.vpn.util.StorageUtils
import app.subscription.SubscriptionReminders

internal class SaveSubscriptionCacheTask(
    private val activity: MainActivity,
    private val expireUnix: Ref.LongRef,
    private val titleText: String,
    private val badgeText: String,
    private val uploadBytes: Ref.LongRef,
    private val downloadBytes: Ref.LongRef,
    private val totalBytes: Ref.LongRef,
) : Runnable {
    override fun run() {
        // The LongRef holders are read when run executes, so values set after the task was built
        // are the ones saved.
        StorageUtils.getSafePrefs(activity).edit()
            .putLong("cached_sub_expire_unix", expireUnix.element)
            .putString("cached_sub_title", titleText)
            .putString("cached_sub_badge", badgeText)
            .putLong("cached_traffic_up", uploadBytes.element)
            .putLong("cached_traffic_down", downloadBytes.element)
            .putLong("cached_traffic_total", totalBytes.element)
            .apply()
        // A positive expiry timestamp schedules reminders for that time. Zero or a negative value
        // cancels the expiry alarm instead.
        if (expireUnix.element > 0L) {
            SubscriptionReminders.scheduleReminders(activity, expireUnix.element)
        } else {
            SubscriptionReminders.cancelExpiryAlarm(activity)
        }
        activity.uiHost?.onSettingsChanged()
    }
}
