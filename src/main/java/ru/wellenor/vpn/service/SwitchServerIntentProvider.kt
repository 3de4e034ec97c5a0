/*
 * Builds the PendingIntent that sends the SWITCH_SERVER action to UwUVpnService; request code 4
 * with FLAG_UPDATE_CURRENT keeps one reusable intent, apart from codes 2 and 3.
 */
package ru.wellenor.vpn.service

import android.app.PendingIntent
import android.content.Intent

internal class SwitchServerIntentProvider(private val service: UwUVpnService) : () -> PendingIntent {
    override fun invoke(): PendingIntent {
        val intent = Intent(service, UwUVpnService::class.java).apply { action = "ru.wellenor.vpn.SWITCH_SERVER" }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getService(service, 4, intent, flags)
    }
}
