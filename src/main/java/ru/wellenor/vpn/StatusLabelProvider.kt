package ru.wellenor.vpn

import kotlin.jvm.internal.Lambda

/**
 * Turns the auto-switch flag into its settings status label.
 */
object StatusLabelProvider : Lambda<String>(1), (Boolean) -> String {

    override fun invoke(autoSwitch: Boolean): String {
        return if (autoSwitch) {
            "Включено • Автопереключение между серверами при сбое узла"
        } else {
            "Выключено • Сервер зафиксирован и не переключается"
        }
    }
}
