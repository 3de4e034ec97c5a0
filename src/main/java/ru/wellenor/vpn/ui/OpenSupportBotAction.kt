/*
 * Asks the host activity to open the Telegram bot when invoked.
 */
package ru.wellenor.vpn.ui

class OpenSupportBotAction(private val screen: SubscriptionScreen) : () -> Unit {
    override fun invoke() {
        val callback = screen.host.vpnController
        callback.activity.openTelegramBot()
    }
}
