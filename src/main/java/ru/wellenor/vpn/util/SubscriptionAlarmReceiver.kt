package ru.wellenor.vpn.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.subscription.SubscriptionReminders

/**
 * The expiry alarm fired (ru.wellenor.vpn.CHECK_SUB_EXPIRY): post the reminder that is due and
 * schedule the next milestone, so the chain goes on until the subscription expires.
 */
class SubscriptionAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val expire = StorageUtils.getSafePrefs(context).getLong("cached_sub_expire_unix", 0L)
        SubscriptionReminders.scheduleReminders(context, expire)
    }
}
