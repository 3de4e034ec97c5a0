package ru.wellenor.vpn.ui

import android.widget.TextView
import java.util.Locale

/**
 * Live speedometer update inside the speed-test loop — shows the phase, slides the needle and
 * refreshes ping / jitter / download / upload as soon as we have a number.
 */
class SpeedTestPhaseUpdater(
    private val tvPhase: TextView,
    private val gauge: SpeedGaugeView,
    private val tvPing: TextView,
    private val tvJitter: TextView,
    private val tvDown: TextView,
    private val tvUp: TextView,
) : (String, Double, Int?, Double?, Double?, Int?) -> Unit {
    /**
     * Null arguments leave that field's previous text in place, so a phase that reports only ping
     * keeps the download and upload values already shown.
     */
    override fun invoke(
        phase: String,
        mbps: Double,
        pingMs: Int?,
        downMbps: Double?,
        upMbps: Double?,
        jitterMs: Int?,
    ) {
        tvPhase.text = phase
        tvPhase.setTextColor(0xFF38BDF8.toInt())
        gauge.setValue(mbps.toFloat(), true)
        if (pingMs != null) tvPing.text = "$pingMs ms"
        if (jitterMs != null) tvJitter.text = "Джиттер: ±$jitterMs ms"
        // Locale.US always uses a dot as the decimal separator, whatever the device locale; 87.456
        // shows as "87.5".
        if (downMbps != null) tvDown.text = "%.1f".format(Locale.US, downMbps)
        if (upMbps != null) tvUp.text = "%.1f".format(Locale.US, upMbps)
    }
}
