/*
 * Switches the host to the logs tab, passing true to navigate.
 */
package ru.wellenor.vpn.ui

class ShowLogsAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        factory.host.navigate(NavTab.LOGS, true)
    }
}
