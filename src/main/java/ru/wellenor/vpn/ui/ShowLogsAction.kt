/*
 * Switches the host to the logs tab, passing true to showScreen.
 */
package ru.wellenor.vpn.ui

class ShowLogsAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        factory.host.showScreen(NavTab.LOGS, true)
    }
}
