/*
 * Switches the host to the speed-test tab, passing true to showScreen.
 */
package ru.wellenor.vpn.ui

class ShowSpeedTestAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        factory.host.showScreen(NavTab.SPEEDTEST, true)
    }
}
