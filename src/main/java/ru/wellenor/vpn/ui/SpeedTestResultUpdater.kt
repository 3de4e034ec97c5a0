package ru.wellenor.vpn.ui

import android.widget.TextView
import java.util.Locale

/**
 * End-of-test update — fills in final ping / jitter / down / up, swaps the
 * status text, resets the start button.
 */
class SpeedTestResultUpdater(
    private val screen: SubscriptionScreen,
    private val btnStart: TextView,
    private val tvPhase: TextView,
    private val gauge: SpeedGaugeView,
    private val tvDown: TextView,
    private val tvUp: TextView,
    private val tvPing: TextView,
    private val tvJitter: TextView,
) : (Int?, Double?, Double?, Int?, String?) -> Unit {
    override fun invoke(
        finalPingMs: Int?,
        downMbps: Double?,
        upMbps: Double?,
        jitterMs: Int?,
        error: String?,
    ) {
        // Cleared first and on every path, so the running flag drops even when the test ends with
        // an error and no numbers.
        screen.host.testRunning = false
        btnStart.text = "Запустить тест заново"
        if (error != null) {
            tvPhase.text = error
            tvPhase.setTextColor(0xFFFB7185.toInt())
        } else {
            tvPhase.text = "Канал стабилен"
            tvPhase.setTextColor(0xFF34D399.toInt())
        }
        if (downMbps != null) {
            // speedTestDone depends only on a download figure being present, not on error being null,
            // so an errored run with a download value still counts as done.
            screen.host.speedTestDone = true
            screen.host.speedTestMbps = downMbps
            // The needle settles on the final download speed rather than the last live sample.
            gauge.setValue(downMbps.toFloat(), true)
            tvDown.text = "%.1f".format(Locale.US, downMbps)
        }
        if (upMbps != null) {
            screen.host.uploadMbps = upMbps
            tvUp.text = "%.1f".format(Locale.US, upMbps)
        }
        if (finalPingMs != null) {
            screen.host.speedTestPingMs = finalPingMs
            tvPing.text = "$finalPingMs ms"
        }
        if (jitterMs != null) {
            screen.host.jitterMs = jitterMs
            tvJitter.text = "Джиттер: ±$jitterMs ms"
        }
    }
}
