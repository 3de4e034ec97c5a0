/*
 * Builds and shows a scrollable settings dialog over the host activity, entirely in code. It first
 * forces several protection preferences on. It then reads the autostart and failover flags from
 * the same preferences to pick each card's tint, icon background and status text, and checks the
 * battery-optimization exemption for a third, hand-built card. Card toggles and the battery card's
 * tap go to separate listener objects, while the close glyph and the Готово button both dismiss
 * through DismissClickListener. The window width is set only after show() returns.
 */
package ru.wellenor.vpn.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.wellenor.vpn.AutostartLabelFormatter
import ru.wellenor.vpn.AutostartToggleListener
import ru.wellenor.vpn.BatterySettingsAction
import ru.wellenor.vpn.FailoverToggleHandler
import ru.wellenor.vpn.R
import ru.wellenor.vpn.StatusLabelProvider
import ru.wellenor.vpn.ActionClickListener
import ru.wellenor.vpn.DismissClickListener
import ru.wellenor.vpn.TrackedDialog
import ru.wellenor.vpn.util.StorageUtils

/**
 * Holds only the factory, and every invocation builds a fresh dialog and fresh views, so nothing
 * carries over between openings.
 */
class SpecialSettingsDialogAction(private val factory: ScreenFactory) : () -> Unit {
    override fun invoke() {
        val callback = factory.host.vpnController
        val activity = callback.activity
        // A finishing or destroyed activity can no longer host a window, so the whole build is
        // skipped and the call does nothing.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val dialog = TrackedDialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent window background lets the root's own background drawable define the
            // visible panel instead of the default dialog frame.
            dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.getWindow()?.getAttributes()?.windowAnimations = android.R.style.Animation_Dialog
            // Pixel sizes are density times dp, truncated to int, so at density 2.75 the 20 dp
            // padding becomes 55 px.
            val dp = (20 * activity.getResources().getDisplayMetrics().density).toInt()
            val scrollView = ScrollView(activity)
            // fillViewport stretches short content to the viewport height, and the over-scroll
            // effect appears only when the content actually scrolls.
            scrollView.setFillViewport(true)
            scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)
            val root = LinearLayout(activity)
            root.setOrientation(LinearLayout.VERTICAL)
            root.setBackgroundResource(R.drawable.bg_dialog_obsidian)
            root.setPadding(dp, dp, dp, dp)
            scrollView.addView(root)
            val titleRow = LinearLayout(activity)
            titleRow.setOrientation(LinearLayout.HORIZONTAL)
            titleRow.setGravity(16)
            titleRow.setPadding(0, 0, 0, (14 * titleRow.getResources().getDisplayMetrics().density).toInt())
            val titleText = TextView(activity)
            titleText.setText("Особые настройки")
            titleText.setTextColor(-1)
            titleText.setTextSize(17.0f)
            titleText.setTypeface(Typeface.DEFAULT_BOLD)
            val gap = View(activity)
            // Zero width with weight 1 makes this spacer absorb the spare width, which pushes the
            // close glyph to the right edge.
            gap.setLayoutParams(LinearLayout.LayoutParams(0, 0, 1.0f))
            val xBtn = TextView(activity)
            xBtn.setText("✕")
            xBtn.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.text_secondary))
            xBtn.setTextSize(17.0f)
            // The padding is horizontal only, so it widens the glyph's tap area without changing
            // the row height.
            xBtn.setPadding((10 * xBtn.getResources().getDisplayMetrics().density).toInt(), 0, (10 * xBtn.getResources().getDisplayMetrics().density).toInt(), 0)
            xBtn.setOnClickListener(DismissClickListener(dialog, 2))
            titleRow.addView(titleText)
            titleRow.addView(gap)
            titleRow.addView(xBtn)
            root.addView(titleRow)
            val prefs = StorageUtils.getSafePrefs(activity)
            // Protection options are switched on every time this dialog opens
            prefs.edit().putBoolean("anti_vpn_detection", true).putBoolean("secure_doh_dns", true).putString("dns_provider", "quad9").putBoolean("mtu_optimization", true).putBoolean("bypass_lan", true).putBoolean("block_quic", true).apply()
            // Autostart defaults to off when never set, while failover below defaults to on, so on
            // a fresh install the two cards open in opposite states.
            val bootEnabled = prefs.getBoolean("boot_auto_connect", false)
            // Both toggle cards follow one scheme: enabled gets the emerald tint with its
            // translucent icon background, and disabled gets the alternate pair.
            val bootTint = if (bootEnabled) androidx.core.content.ContextCompat.getColor(activity, R.color.emerald) else Color.parseColor("#F59E0B")
            val bootIconBg = if (bootEnabled) Color.parseColor("#1A10B981") else Color.parseColor("#1AF59E0B")
            // Colors and the status line come from the value read at open time; the formatter and
            // toggle listener are separate objects given prefs and activity.
            root.addView(activity.createToggleCard(R.drawable.ic_key, bootTint, bootIconBg, "Автозапуск", if (bootEnabled) "Включён • Автозапуск при перезагрузке приложения" else "Выключен • Запуск только вручную", bootEnabled, AutostartLabelFormatter, AutostartToggleListener(prefs, activity)))
            val failoverEnabled = prefs.getBoolean("auto_failover_enabled", true)
            val failoverTint = if (failoverEnabled) androidx.core.content.ContextCompat.getColor(activity, R.color.emerald) else Color.parseColor("#F59E0B")
            val failoverIconBg = if (failoverEnabled) Color.parseColor("#1A10B981") else Color.parseColor("#1AF59E0B")
            root.addView(activity.createToggleCard(R.drawable.ic_refresh, failoverTint, failoverIconBg, "Автопереключение", if (failoverEnabled) "Включено • Автопереключение между серверами при сбое узла" else "Выключено • Сервер зафиксирован и не переключается", failoverEnabled, StatusLabelProvider, FailoverToggleHandler(prefs, activity)))
            val powerService = activity.getSystemService(Context.POWER_SERVICE)
            // If the service lookup yields no PowerManager, the exemption counts as absent and the
            // card shows the prompt to disable sleeping.
            val isIgnoring = (powerService as? PowerManager)?.isIgnoringBatteryOptimizations(activity.getPackageName()) ?: false
            val batColor = if (isIgnoring) androidx.core.content.ContextCompat.getColor(activity, R.color.emerald) else Color.parseColor("#F59E0B")
            val batProfile = if (isIgnoring) Color.parseColor("#1A10B981") else Color.parseColor("#1AF59E0B")
            val batStatus = if (isIgnoring) "Активно ✓ • Android не усыпляет VPN в фоне" else "Нажмите, чтобы отключить засыпание в фоне (MIUI/Samsung)"
            // Unlike the two cards above, this one is built inline, with a chevron instead of a
            // toggle and the whole row as the tap target.
            val batAction = BatterySettingsAction(activity)
            val cardDp = (10 * activity.getResources().getDisplayMetrics().density).toInt()
            val marginDp = (8 * activity.getResources().getDisplayMetrics().density).toInt()
            val itemBox = LinearLayout(activity)
            itemBox.setOrientation(LinearLayout.HORIZONTAL)
            itemBox.setGravity(16)
            itemBox.setBackgroundResource(R.drawable.bg_card_sleek)
            itemBox.setPadding(cardDp, cardDp, cardDp, cardDp)
            // Match-parent width and wrap-content height, with an 8 dp gap below before the Готово
            // button.
            val boxParams = LinearLayout.LayoutParams(-1, -2)
            boxParams.setMargins(0, 0, 0, marginDp)
            itemBox.setLayoutParams(boxParams)
            // The row is clickable and focusable so it takes taps and keyboard focus, and a tap
            // runs BatterySettingsAction through ActionClickListener.
            itemBox.setClickable(true)
            itemBox.setFocusable(true)
            itemBox.setOnClickListener(ActionClickListener(batAction, 0))
            // The icon sits in a fixed 36 dp square: at density 3 that is 108 px, with a 12 dp (36
            // px) gap to the text.
            val iconSize = (36 * activity.getResources().getDisplayMetrics().density).toInt()
            val iconFrame = FrameLayout(activity)
            val frameParams = LinearLayout.LayoutParams(iconSize, iconSize)
            frameParams.setMargins(0, 0, (12 * iconFrame.getResources().getDisplayMetrics().density).toInt(), 0)
            iconFrame.setLayoutParams(frameParams)
            // A GradientDrawable lets the 10 dp corner radius and the fill color be set at runtime
            // from the battery state.
            val frameBg = GradientDrawable()
            frameBg.setShape(GradientDrawable.RECTANGLE)
            frameBg.setCornerRadius(iconFrame.getResources().getDisplayMetrics().density * 10.0f)
            frameBg.setColor(batProfile)
            iconFrame.setBackground(frameBg)
            val iconImage = ImageView(activity)
            iconImage.setImageResource(R.drawable.ic_shield_check)
            iconImage.setColorFilter(batColor)
            val iconPad = (8 * iconImage.getResources().getDisplayMetrics().density).toInt()
            iconImage.setPadding(iconPad, iconPad, iconPad, iconPad)
            // The image fills the frame, and the 8 dp padding on each side leaves about 20 dp of
            // drawn glyph inside the 36 dp square.
            iconImage.setLayoutParams(FrameLayout.LayoutParams(-1, -1))
            iconFrame.addView(iconImage)
            itemBox.addView(iconFrame)
            val textBox = LinearLayout(activity)
            textBox.setOrientation(LinearLayout.VERTICAL)
            // Zero width with weight 1 lets the text column take whatever the icon and chevron
            // leave, so long status text wraps instead of pushing the chevron out.
            textBox.setLayoutParams(LinearLayout.LayoutParams(0, -2, 1.0f))
            val title = TextView(activity)
            title.setText("Работа в фоне (Защита от Doze)")
            title.setTextColor(-1)
            title.setTextSize(13.0f)
            title.setTypeface(Typeface.DEFAULT_BOLD)
            val status = TextView(activity)
            status.setText(batStatus)
            status.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.text_secondary))
            status.setTextSize(10.5f)
            status.setPadding(0, (2 * status.getResources().getDisplayMetrics().density).toInt(), 0, 0)
            textBox.addView(title)
            textBox.addView(status)
            itemBox.addView(textBox)
            val arrow = ImageView(activity)
            arrow.setImageResource(R.drawable.ic_chevron_right)
            arrow.setColorFilter(androidx.core.content.ContextCompat.getColor(activity, R.color.text_secondary))
            val arrowSize = (18 * arrow.getResources().getDisplayMetrics().density).toInt()
            val arrowParams = LinearLayout.LayoutParams(arrowSize, arrowSize)
            arrowParams.setMargins((6 * arrow.getResources().getDisplayMetrics().density).toInt(), 0, 0, 0)
            arrow.setLayoutParams(arrowParams)
            itemBox.addView(arrow)
            root.addView(itemBox)
            val doneBtn = Button(activity)
            doneBtn.setText("Готово")
            doneBtn.setBackgroundResource(R.drawable.bg_btn_primary)
            doneBtn.setTextColor(-1)
            doneBtn.setTextSize(13.0f)
            doneBtn.setTypeface(Typeface.DEFAULT_BOLD)
            // The button height is a fixed 44 dp, which is 88 px at density 2.
            val btnParams = LinearLayout.LayoutParams(-1, (44 * doneBtn.getResources().getDisplayMetrics().density).toInt())
            btnParams.setMargins(0, (6 * doneBtn.getResources().getDisplayMetrics().density).toInt(), 0, 0)
            doneBtn.setLayoutParams(btnParams)
            doneBtn.setOnClickListener(DismissClickListener(dialog, 3))
            root.addView(doneBtn)
            // The scroll view, not root, becomes the content, so the cards can scroll on short
            // screens.
            dialog.setContentView(scrollView)
            // Any exception from showing or sizing the window is swallowed, which leaves the
            // dialog unshown or at its default size.
            try {
                dialog.show()
                val win = dialog.getWindow()
                // Width is 92% of the screen, truncated, so 1080 px gives 993 px, and a height of
                // -2 wraps the content.
                win?.setLayout((activity.getResources().getDisplayMetrics().widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            } catch (_: Exception) {
            }
        }
    }
}
