/*
 * Opens the service website through an ACTION_VIEW intent, and ignores a failure to start one,
 * such as no matching app.
 */
package ru.wellenor.vpn.ui

import android.content.Intent
import android.net.Uri

class OpenWebsiteAction(private val screen: SubscriptionScreen) : () -> Unit {
    override fun invoke() {
        try {
            screen.host.vpnController.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/")))
        } catch (_: Exception) {
        }
    }
}
