/*
 * Maps the autostart flag to a fixed Russian status label: enabled or manual-only.
 */
package ru.wellenor.vpn

internal object AutostartLabelFormatter : (Boolean) -> String {
    override fun invoke(enabled: Boolean): String {
        return if (enabled) {
            "Включён • Автозапуск при перезагрузке приложения"
        } else {
            "Выключен • Запуск только вручную"
        }
    }
}
