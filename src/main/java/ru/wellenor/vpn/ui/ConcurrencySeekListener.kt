/*
 * Turns a SeekBar's progress into a thread count, writes it into the shared IntRef and then
 * redraws the speed card through SubscriptionScreen.bindSpeedCard, passing the same views and refs
 * it was built with. Because valueRef is a mutable holder, any code that holds the same ref sees
 * the new count.
 */
package ru.wellenor.vpn.ui

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Slider for thread count — clamps to 1..20, stores it in [valueRef] and
 * refreshes the card via SubscriptionScreen.bindSpeedCard.
 */
class ConcurrencySeekListener(
    val valueRef: Ref.IntRef,
    val controlsRow: LinearLayout,
    val screen: SubscriptionScreen,
    val labelOne: TextView,
    val labelTwo: TextView,
    val labelThree: TextView,
    val labelFour: TextView,
    val transportRef: Ref.ObjectRef<String>,
    val seekBar: SeekBar,
    val controlsRowTwo: LinearLayout,
    val valueLabelOne: TextView,
    val valueLabelTwo: TextView,
    val controlsRowThree: LinearLayout,
    val valueLabelThree: TextView,
    val valueLabelFour: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is zero-based, so progress 0 gives 1 thread and progress 19 gives 20; larger
        // progress is clamped to 20.
        val threads = (progress + 1).coerceIn(1, 20)
        // The ref is updated before bindSpeedCard is called, because that method receives the ref
        // rather than the number.
        valueRef.element = threads
        // Passes the SeekBar stored in this listener, not the nullable callback parameter.
        SubscriptionScreen.bindSpeedCard(
            valueRef,
            controlsRow,
            screen,
            labelOne,
            labelTwo,
            labelThree,
            labelFour,
            transportRef,
            this.seekBar,
            controlsRowTwo,
            valueLabelOne,
            valueLabelTwo,
            controlsRowThree,
            valueLabelThree,
            valueLabelFour,
        )
    }

    /**
     * Touch start and stop are ignored, and fromUser is not checked, so a progress change set from
     * code also triggers a redraw.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
