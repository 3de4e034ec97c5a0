/*
 * Tests an AndroidServer and returns true only when it is neither isCsqtt nor isCheburnet and its
 * lowercased name contains ozon, yandex or gosuslugi, or contains vk but neither relay nor звонк.
 */
package ru.wellenor.vpn

object RussianSiteFilter : (AndroidServer) -> Boolean {
    override fun invoke(server: AndroidServer): Boolean {
        val nameLower = server.name.lowercase()
        val isRu =
            !server.isCsqtt &&
                !server.isCheburnet &&
                (
                    nameLower.contains("ozon") ||
                        nameLower.contains("yandex") ||
                        nameLower.contains("gosuslugi") ||
                        (
                            nameLower.contains("vk") &&
                                !nameLower.contains("relay") &&
                                !nameLower.contains("звонк")
                        )
                )
        return isRu
    }
}
