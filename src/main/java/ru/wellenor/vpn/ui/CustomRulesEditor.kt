/*
 * Builds the custom-rules page as a vertical column inside a scroll view: a header, three labeled
 * inputs filled from the stored preferences, and a save button. The button's click listener
 * receives this editor, the three inputs and the number 2, so saving happens outside this class.
 */
package ru.wellenor.vpn.ui

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.wellenor.vpn.MultiActionClickListener
import ru.wellenor.vpn.util.StorageUtils

/**
 * Страница «Свои правила»: списки доменов «напрямую», «через VPN» и «блокировать», по одному в
 * строке. «Сохранить» передаёт три поля в MultiActionClickListener (режим 2), который пишет
 * custom_direct / custom_proxy / custom_block и включает routing_mode = "custom".
 */
class CustomRulesEditor(private val screen: SubscriptionScreen) {
    /**
     * Read through screen on every access, so it always follows screen's current host.
     */
    val host: HomeScreenController
        get() = screen.host

    fun buildScreen(): ScrollView {
        val ctx = screen.context
        val prefs = StorageUtils.getSafePrefs(ctx)
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        // The bottom padding is the host's nav inset, dp(62 + 10 + 14) = 86 dp, so the save button
        // scrolls clear of the floating dock.
        root.setPadding(screen.dp(18f), screen.dp(14f), screen.dp(18f), host.navInset)
        root.addView(screen.createHeader("Свои правила", "Домены по одному в строке"))

        // A missing key falls back to "", and the Elvis operator also turns a stored null into an
        // empty field.
        val eDirect = SubscriptionScreen.createLabeledInput(root, screen, "Напрямую",
            "Эти домены открываются мимо VPN", prefs.getString("custom_direct", "") ?: "", "example.ru")
        val eProxy = SubscriptionScreen.createLabeledInput(root, screen, "Через VPN",
            "Эти домены всегда идут через туннель", prefs.getString("custom_proxy", "") ?: "", "example.com")
        val eBlock = SubscriptionScreen.createLabeledInput(root, screen, "Блокировать",
            "Запросы к этим доменам отбрасываются", prefs.getString("custom_block", "") ?: "", "ads.example.com")

        val saveBtn = TextView(ctx)
        saveBtn.text = "Сохранить правила"
        saveBtn.gravity = Gravity.CENTER
        saveBtn.setTextColor(Color.WHITE)
        saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        saveBtn.setTypeface(Typeface.DEFAULT_BOLD)
        saveBtn.background = UiFactory.makeButtonSelector(ctx, 12f)
        // Width -1 is MATCH_PARENT, so the button spans the padded column at a fixed 44 dp height.
        saveBtn.layoutParams = LinearLayout.LayoutParams(-1, screen.dp(44f))
        saveBtn.setOnClickListener(MultiActionClickListener(this, eDirect, eProxy, eBlock, 2))
        root.addView(saveBtn)
        // Passing false leaves fillViewport off, so the column keeps its own height instead of
        // stretching to the screen.
        return host.wrapInScrollView(root, false)
    }
}
