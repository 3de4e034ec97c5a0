/*
 * Turns the auto-switch flag into fixed Russian status text saying whether servers switch when a
 * node fails.
 */
package ru.wellenor.vpn


object StatusLabelProvider : (Boolean) -> String {

    override fun invoke(autoSwitch: Boolean): String {
        return if (autoSwitch) {
            "Включено • Автопереключение между серверами при сбое узла"
        } else {
            "Выключено • Сервер зафиксирован и не переключается"
        }
    }
}
