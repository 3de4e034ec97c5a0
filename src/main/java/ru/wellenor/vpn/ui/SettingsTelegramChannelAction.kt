/*
 * Opens the Telegram channel through the host callback when invoked.
 */
package ru.wellenor.vpn.ui

class SettingsTelegramChannelAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        factory.host.vpnController.openTelegramChannel()
    }
}
