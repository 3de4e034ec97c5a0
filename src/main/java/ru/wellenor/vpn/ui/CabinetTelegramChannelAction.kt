/*
 * Opens the Telegram channel through the host callback when invoked.
 */
package ru.wellenor.vpn.ui

class CabinetTelegramChannelAction(private val screen: SubscriptionScreen) : () -> Unit {
    override fun invoke() {
        screen.host.vpnController.openTelegramChannel()
    }
}
