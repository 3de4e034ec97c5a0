/*
 * Switches the host to the speed-test tab, passing true to navigate.
 */
package ru.wellenor.vpn.ui

class ShowSpeedTestAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        factory.host.navigate(NavTab.SPEEDTEST, true)
    }
}
