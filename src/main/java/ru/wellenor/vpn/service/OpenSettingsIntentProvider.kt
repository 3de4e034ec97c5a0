/*
 * Builds the notification PendingIntent that opens MainActivity with an open_settings extra,
 * reusing the top instance and clearing activities above it. Request code 3 keeps it apart from
 * the service intents, which use codes 2 and 4.
 */
package ru.wellenor.vpn.service

import android.app.PendingIntent
import android.content.Intent
import ru.wellenor.vpn.MainActivity

internal class OpenSettingsIntentProvider(private val service: UwUVpnService) : () -> PendingIntent {
    override fun invoke(): PendingIntent {
        val intent = Intent(service, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_settings", true)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(service, 3, intent, flags)
    }
}
