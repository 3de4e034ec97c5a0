/*
 * Reapplies the active server to the activity. Nothing is done once the activity is finishing or
 * destroyed; otherwise the dashboard is shown, activeServer is selected and the background task is
 * started.
 */
package ru.wellenor.vpn

class ServerRefreshTask(
    val activity: MainActivity,
    val activeServer: AndroidServer,
    val showToast: Boolean,
    val mode: Int,
) : Runnable {
    override fun run() {
        // Modes 0 and 1 share one branch, whose message includes the current server count. Any
        // other mode runs the same steps and differs only in its message, which is shown only when
        // showToast is true.
        when (mode) {
            0, 1 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.setDashboardVisible(true)
                activity.selectServer(activeServer)
                activity.startBackgroundTask()
                if (showToast) {
                    activity.showStatus(
                        "Серверы обновлены (${activity.servers.size})",
                        "🔄",
                        true,
                    )
                }
            }
            else -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.setDashboardVisible(true)
                activity.selectServer(activeServer)
                activity.startBackgroundTask()
                if (showToast) {
                    activity.showStatus("Конфигурация сохранена", "💾", true)
                }
            }
        }
    }
}
