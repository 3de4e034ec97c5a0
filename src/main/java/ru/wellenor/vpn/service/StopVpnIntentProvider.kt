/*
 * Builds the PendingIntent that sends the STOP action to UwUVpnService; request code 2 with
 * FLAG_UPDATE_CURRENT keeps one reusable intent, apart from codes 3 and 4.
 */
package ru.wellenor.vpn.service

import android.app.PendingIntent
import android.content.Intent

internal class StopVpnIntentProvider(private val service: UwUVpnService) : () -> PendingIntent {
    override fun invoke(): PendingIntent {
        val intent = Intent(service, UwUVpnService::class.java).apply { action = "ru.wellenor.vpn.STOP" }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getService(service, 2, intent, flags)
    }
}
