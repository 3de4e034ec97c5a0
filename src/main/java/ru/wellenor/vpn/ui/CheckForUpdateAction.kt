/*
 * Asks the host activity to check for an update, passing true.
 */
package ru.wellenor.vpn.ui

class CheckForUpdateAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        val callback = factory.host.vpnController
        callback.activity.checkForUpdate(true)
    }
}
