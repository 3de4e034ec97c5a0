/*
 * Click handler for the UDP and TCP choices. Mode 0 writes "udp" into the shared transport Ref and
 * any other mode writes "tcp". The speed card is then rebuilt through
 * SubscriptionScreen.bindSpeedCard with the same views and refs.
 */
package ru.wellenor.vpn.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TransportChoiceListener(
    val transportRef: Ref.ObjectRef<String>,
    val workers: Ref.IntRef,
    val card: LinearLayout,
    val owner: SubscriptionScreen,
    val tierText: TextView,
    val countText: TextView,
    val wordText: TextView,
    val estimateText: TextView,
    val seekBar: SeekBar,
    val udpBox: LinearLayout,
    val udpTitle: TextView,
    val udpSummary: TextView,
    val tcpBox: LinearLayout,
    val tcpTitle: TextView,
    val tcpSummary: TextView,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> transportRef.element = "udp"

            else -> transportRef.element = "tcp"
        }
        // bindSpeedCard receives no mode, so the redraw depends on the updated transportRef and
        // the current workers value.
        SubscriptionScreen.Companion.bindSpeedCard(workers, card, owner, tierText, countText, wordText, estimateText, transportRef, seekBar, udpBox, udpTitle, udpSummary, tcpBox, tcpTitle, tcpSummary)
    }
}
