package ru.wellenor.vpn

/**
 * Tidies a freshly parsed server list in place before it replaces the stored one.
 */
object VpnServerConfig {
    /**
     * Gives every server its list position as index and a name, keeping the order. The saved
     * selected_server_index is a server's index and selectedIndex a list position, so the two must
     * agree.
     */
    @JvmStatic
    fun normalizeServers(servers: MutableList<AndroidServer>) {
        for (i in servers.indices) {
            val server = servers[i]
            val name = server.name.trim().ifEmpty { "Сервер #${i + 1}" }
            if (server.index != i || name != server.name) {
                servers[i] = server.copy(index = i, name = name)
            }
        }
    }
}
