package ru.wellenor.vpn.ui

/** Top-level tabs visible in the bottom nav and full-screen pages reachable from elsewhere. */
enum class NavTab(val isTopTab: Boolean, val parent: NavTab? = null) {
    /**
     * Top tabs leave parent null; every nested page below names a top tab as its parent.
     */
    DASHBOARD(isTopTab = true),
    SERVERS(isTopTab = true),
    ROUTING(isTopTab = true),
    SETTINGS(isTopTab = true),

    // Nested pages; `parent` is the tab they belong to.
    WHITELIST(isTopTab = false, parent = SERVERS),
    CABINET(isTopTab = false, parent = SETTINGS),
    SPEEDTEST(isTopTab = false, parent = SETTINGS),
    LOGS(isTopTab = false, parent = SETTINGS),
    ROUTING_APPS(isTopTab = false, parent = ROUTING),
    ROUTING_CUSTOM(isTopTab = false, parent = ROUTING),
}
