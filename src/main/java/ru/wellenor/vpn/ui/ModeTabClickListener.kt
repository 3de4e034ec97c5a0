package ru.wellenor.vpn.ui

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener for the mode tabs (BYPASS / VPN) — sets [modeRef] and
 * restyles the tabs via SubscriptionScreen.styleTabs.
 */
class ModeTabClickListener(
    val modeRef: Ref.ObjectRef<String>,
    val tabBypass: TextView,
    val tabVpn: TextView,
    val screen: SubscriptionScreen,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only 0 selects bypass; any other value selects VPN. modeRef is written before styleTabs,
        // so the restyle sees the new choice.
        when (mode) {
            0 -> {
                modeRef.element = "bypass_selected"
                SubscriptionScreen.styleTabs(modeRef, tabBypass, tabVpn, screen)
            }
            else -> {
                modeRef.element = "vpn_selected"
                SubscriptionScreen.styleTabs(modeRef, tabBypass, tabVpn, screen)
            }
        }
    }
}
