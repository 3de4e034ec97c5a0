/*
 * Builds the personal account page and its sub-pages (logs, speed test, app selection and the
 * thread settings of a whitelist node) in code, as nested LinearLayouts with no XML layouts. Each
 * build method reads its values once, from the safe preferences or from the host controller, and
 * assembles a fresh view tree. All but the app page hand that tree to host.wrapInScrollView. The
 * two flags showInput and showKey outlive every rebuild: click handlers flip them and then call
 * host.renderScreen, and the next buildScreen reads them. The companion helpers make the repeated
 * widgets and restyle the thread card, and the app page shares an icon cache and a small thread
 * pool owned by this screen object.
 */
package ru.wellenor.vpn.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.subscription.Stage
import app.subscription.SubscriptionReminders
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import ru.wellenor.vpn.AndroidServer
import ru.wellenor.vpn.AppInfoItem
import ru.wellenor.vpn.R
import ru.wellenor.vpn.util.StorageUtils

/**
 * Экран «Личный кабинет»: карта подписки, ключ подписки, статистика трафика и ссылки.
 */
class SubscriptionScreen(
    @JvmField val context: Context,
    @JvmField val host: HomeScreenController,
) {
    // Состояние экрана (переключается локально в блоке подписки)
    @JvmField var showInput = false
    /**
     * When true, the key row shows the whole saved key instead of its masked form. Like showInput,
     * it is read only while buildScreen runs, so a change shows only once the page is built again.
     */
    @JvmField var showKey = false
    // App icons and the loader threads of the app list page, kept while this screen object lives.
    private val iconCache = LruCache<String, Drawable>(256)
    /**
     * Lazy, so the two pool threads start only when the app list page first submits work. The same
     * pool also goes to the list adapter, so app loading and icon work share at most two threads.
     */
    private val appExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(2) }

    /**
     * Builds the account page from top to bottom: header, pass card, key card with an optional
     * input block, traffic statistics and link tiles. Besides building views, it may write a new
     * monthly traffic base to preferences, so simply opening the page can change stored state.
     */
    fun buildScreen(): ScrollView {
        val ctx = context
        // One preferences handle serves every read below and the monthly base write further down.
        val prefs = StorageUtils.getSafePrefs(ctx)
        val vpnController = host.vpnController
        // All values below are read once per build from the cached preferences and the activity.
        // Later changes show only after a rebuild.
        val savedSub = vpnController.activity.subUrl
        // The expiry is a Unix time in seconds. The default of 0 stands for no cached expiry, and
        // the pass card then shows an unlimited term instead of a date.
        val expireUnix = prefs.getLong("cached_sub_expire_unix", 0L)
        val badge = prefs.getString("cached_sub_badge", "Бессрочно") ?: "Бессрочно"
        // A null stage makes every stage colour below fall back to its green default and makes the
        // badge read as active.
        val subStage: Stage? = SubscriptionReminders.currentStageFor(expireUnix)
        val savedUp = prefs.getLong("cached_traffic_up", 0L)
        val savedDown = prefs.getLong("cached_traffic_down", 0L)
        // The cached total is a byte limit. A value of zero or less means no limit, which the pass
        // card shows as the infinity sign with the "без ограничений" label.
        val savedTotal = prefs.getLong("cached_traffic_total", 0L)

        val subscriptionRoot = LinearLayout(ctx)
        subscriptionRoot.orientation = LinearLayout.VERTICAL
        // The bottom padding is host.navInset, not a fixed dp value. Every sub-page in this class
        // does the same, so its last element gets that much space below it.
        subscriptionRoot.setPadding(dp(18f), dp(14f), dp(18f), host.navInset)

        // === ЗАГОЛОВОК: иконка QR ===
        val qrHeaderIcon = TextView(ctx)
        qrHeaderIcon.text = "QR-код"
        qrHeaderIcon.setTextColor(0xFFC084FC.toInt())
        qrHeaderIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        qrHeaderIcon.setTypeface(Typeface.DEFAULT_BOLD)
        qrHeaderIcon.setPadding(dp(11f), dp(7f), dp(11f), dp(7f))
        qrHeaderIcon.background = UiFactory.roundRect(ctx, 0x20A855F7, 0x45A855F7, 10f, 1f)
        // The label only shows a notice dialog. Nothing on this page scans or imports a QR code.
        qrHeaderIcon.setOnClickListener { UiFactoryStatus.showNotice(ctx, "QR-код", "Сканирование QR-кода для импорта ключа доступно в полной версии.") }
        // The QR label is passed as the trailing view, so createHeader places it after the
        // weighted title block at the far right.
        subscriptionRoot.addView(createHeader("Личный кабинет", "Подписка, ключ и статистика", qrHeaderIcon))

        // === VIP PASS CARD ===
        val vipCard = LinearLayout(ctx)
        vipCard.orientation = LinearLayout.VERTICAL
        // The same dp-converted value is used for all four sides, so the card has even 16dp
        // padding.
        val pad16 = dp(16f); vipCard.setPadding(pad16, pad16, pad16, pad16)
        // gradient по стадии
        vipCard.background = UiFactory.gradientBox(ctx,
            subStage?.fillColor ?: 0x2210B981,
            0xE6121426.toInt(),
            subStage?.strokeColor ?: 0x5234D399,
            20f)
        // In the layout params throughout this file, -1 means MATCH_PARENT and -2 means
        // WRAP_CONTENT. So this card fills the width and wraps its height.
        val vipCardLp = LinearLayout.LayoutParams(-1, -2); vipCardLp.bottomMargin = dp(12f); vipCard.layoutParams = vipCardLp

        // Верхняя строка: лого + бейдж
        val vipTop = LinearLayout(ctx)
        vipTop.orientation = LinearLayout.HORIZONTAL
        vipTop.gravity = Gravity.CENTER_VERTICAL
        val vipLogo = TextView(ctx)
        vipLogo.text = "Nova VIP Pass"
        vipLogo.setTextColor(0xFFFFFFFF.toInt())
        vipLogo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        vipLogo.setTypeface(Typeface.DEFAULT_BOLD)
        // Zero width with weight 1 makes the title take all the width left over, which pushes the
        // badge added next against the right edge.
        val vipLogoLp = LinearLayout.LayoutParams(0, -2, 1f)
        vipLogo.layoutParams = vipLogoLp
        vipTop.addView(vipLogo)
        // The expired text appears only when the stage key is exactly "expired". Every other
        // stage, and a null stage, gets the active text.
        val vipBadge = UiFactory.makeLabelDefault(this.context,
            if (subStage?.key == "expired") "ИСТЕКЛА" else "АКТИВЕН",
            subStage?.accentColor ?: 0xFF10B981.toInt(),
            subStage?.fillColor ?: 0x2410B981,
            subStage?.strokeColor ?: 0x5534D399,
            10f)
        vipTop.addView(vipBadge)
        vipCard.addView(vipTop)

        // Трафик крупно
        val vipTrafficRow = LinearLayout(ctx)
        vipTrafficRow.orientation = LinearLayout.HORIZONTAL
        vipTrafficRow.gravity = Gravity.BOTTOM
        val vipTrafficRowLp = LinearLayout.LayoutParams(-2, -2); vipTrafficRowLp.topMargin = dp(10f)
        vipTrafficRow.layoutParams = vipTrafficRowLp
        val vipTrafficBig = TextView(ctx)
        // The limit is formatted by formatBytes. For example, 5368709120 bytes gives "5.00 GB",
        // while 0 gives "∞".
        vipTrafficBig.text = if (savedTotal > 0) formatBytes(savedTotal) else "∞"
        vipTrafficBig.setTextColor(0xFFFFFFFF.toInt())
        vipTrafficBig.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        vipTrafficBig.setTypeface(Typeface.DEFAULT_BOLD)
        vipTrafficBig.includeFontPadding = false
        vipTrafficRow.addView(vipTrafficBig)
        val vipTrafficLabel = TextView(ctx)
        vipTrafficLabel.text = if (savedTotal > 0) "лимит" else "без ограничений"
        vipTrafficLabel.setTextColor(subStage?.accentColor ?: 0xFF10B981.toInt())
        vipTrafficLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        vipTrafficLabel.setTypeface(Typeface.DEFAULT_BOLD)
        vipTrafficLabel.setPadding(dp(8f), 0, 0, dp(3f))
        vipTrafficRow.addView(vipTrafficLabel)
        vipCard.addView(vipTrafficRow)

        // Срок действия
        val vipExpireText = if (expireUnix <= 0) "Срок действия: Бессрочно"
            else "До ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(expireUnix * 1000L))} (${badge})"
        // The seconds are multiplied by 1000 because Date takes milliseconds. The format uses the
        // device locale and time zone, and the cached badge text is appended in parentheses.
        val vipExpire = TextView(ctx)
        vipExpire.text = vipExpireText
        vipExpire.setTextColor(0xFF94A3B8.toInt())
        vipExpire.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        val vipExpireLp = LinearLayout.LayoutParams(-2, -2); vipExpireLp.topMargin = dp(4f); vipExpireLp.bottomMargin = dp(12f)
        vipExpire.layoutParams = vipExpireLp
        vipCard.addView(vipExpire)

        // Фичи
        val vipFeatures = listOf(
            "Безлимит" to "Без трафик-лимита",
            "VLESS Reality" to "До 15 устройств"
        )
        // Each pair becomes one row of two equal-width chips. The first chip's 6dp end margin is
        // the only gap between them.
        for (pair in vipFeatures) {
            val fRow = LinearLayout(ctx)
            fRow.orientation = LinearLayout.HORIZONTAL
            val fRowLp = LinearLayout.LayoutParams(-1, -2); fRowLp.topMargin = dp(6f); fRow.layoutParams = fRowLp
            listOf(pair.first, pair.second).forEachIndexed { i, t ->
                val chip = TextView(ctx)
                chip.text = "• $t"
                chip.setTextColor(0xFFE2E8F0.toInt())
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                chip.setTypeface(Typeface.DEFAULT_BOLD)
                chip.gravity = Gravity.CENTER_VERTICAL
                chip.setPadding(dp(10f), dp(7f), dp(10f), dp(7f))
                chip.background = UiFactory.roundRect(ctx, 0x0EFFFFFF, 0x16FFFFFF, 9f, 1f)
                // Weight 1 with zero width splits the row evenly between the two chips, whatever
                // the length of their text.
                val cLp = LinearLayout.LayoutParams(0, -2, 1f); if (i == 0) cLp.marginEnd = dp(6f); chip.layoutParams = cLp
                fRow.addView(chip)
            }
            vipCard.addView(fRow)
        }
        subscriptionRoot.addView(vipCard)

        // === КЛЮЧ ПОДПИСКИ ===
        val keyCard = LinearLayout(ctx)
        keyCard.orientation = LinearLayout.VERTICAL
        val pad14 = dp(14f); keyCard.setPadding(pad14, pad14, pad14, pad14)
        // The key card and the traffic card share this fill, stroke and 18dp radius, so both
        // render in the same card style.
        keyCard.background = UiFactory.roundRect(ctx, 0xBD0E101C.toInt(), 0x12FFFFFF, 18f, 1f)
        val keyCardLp = LinearLayout.LayoutParams(-1, -2); keyCardLp.bottomMargin = dp(12f); keyCard.layoutParams = keyCardLp

        // Верхняя строка: "Ключ подписки" + "Показать/Скрыть"
        val keyTopRow = LinearLayout(ctx)
        keyTopRow.orientation = LinearLayout.HORIZONTAL
        keyTopRow.gravity = Gravity.CENTER_VERTICAL
        val keyTopTitle = TextView(ctx)
        keyTopTitle.text = "Ключ подписки"
        keyTopTitle.setTextColor(0xFFFFFFFF.toInt())
        keyTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        keyTopTitle.setTypeface(Typeface.DEFAULT_BOLD)
        keyTopTitle.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        keyTopRow.addView(keyTopTitle)
        val keyToggle = TextView(ctx)
        // The label shows the action the next tap performs, not the current state.
        keyToggle.text = if (showKey) "Скрыть" else "Показать"
        keyToggle.setTextColor(0xFFC084FC.toInt())
        keyToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        keyToggle.setTypeface(Typeface.DEFAULT_BOLD)
        // Flipping the flag alone changes nothing on screen, because this label and the key text
        // were set when the views were built. The renderScreen call that follows is what lets the
        // new state appear.
        keyToggle.setOnClickListener { showKey = !showKey; host.renderScreen(false) }
        keyTopRow.addView(keyToggle)
        keyCard.addView(keyTopRow)

        // Keys of 24 characters or fewer, including an empty key, get a fixed mask that reveals
        // nothing. Longer keys show their first 24 characters followed by the mask.
        val maskedKey = if (savedSub.length > 24) "${savedSub.take(24)}••••••••" else "••••••••••••"
        // When the key is shown, an empty saved key is replaced by a placeholder sentence, so the
        // row is never blank. When it is hidden, the mask from above is used.
        val displayKey = if (showKey) { if (savedSub.isEmpty()) "Ключ не установлен" else savedSub } else maskedKey

        // Строка с ключом
        val keyValueRow = LinearLayout(ctx)
        keyValueRow.orientation = LinearLayout.HORIZONTAL
        keyValueRow.gravity = Gravity.CENTER_VERTICAL
        keyValueRow.setPadding(dp(11f), dp(9f), dp(11f), dp(9f))
        keyValueRow.background = UiFactory.roundRect(ctx, 0xCC07080E.toInt(), 0x12FFFFFF, 11f, 1f)
        val keyValueRowLp = LinearLayout.LayoutParams(-1, -2); keyValueRowLp.topMargin = dp(10f); keyValueRowLp.bottomMargin = dp(10f)
        keyValueRow.layoutParams = keyValueRowLp
        val keyValue = TextView(ctx)
        keyValue.text = displayKey
        keyValue.setTextColor(0xFFCBD5E1.toInt())
        keyValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        keyValue.setTypeface(Typeface.MONOSPACE)
        // One line with a middle ellipsis keeps both the start and the end of a long key visible,
        // so the same row height holds for any key length.
        keyValue.maxLines = 1
        keyValue.ellipsize = TextUtils.TruncateAt.MIDDLE
        val keyValueLp = LinearLayout.LayoutParams(0, -2, 1f); keyValueLp.marginEnd = dp(8f); keyValue.layoutParams = keyValueLp
        keyValueRow.addView(keyValue)
        val copyBtn = TextView(ctx)
        copyBtn.text = "Копир."
        copyBtn.setTextColor(0xFFC084FC.toInt())
        copyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        copyBtn.setTypeface(Typeface.DEFAULT_BOLD)
        copyBtn.setPadding(dp(9f), dp(5f), dp(9f), dp(5f))
        copyBtn.background = UiFactory.roundRect(ctx, 0x26A855F7, 0x55A855F7, 8f, 1f)
        // The copy label's handler is a SubscriptionScreenClickListener created with this screen
        // and the integer 3. The logout button below uses the same class with 6.
        copyBtn.setOnClickListener(SubscriptionScreenClickListener(this, 3))
        keyValueRow.addView(copyBtn)
        keyCard.addView(keyValueRow)

        // Кнопки: Обновить, Сменить ключ, Выйти
        val keyBtnRow = LinearLayout(ctx)
        keyBtnRow.orientation = LinearLayout.HORIZONTAL

        val refreshKeyBtn = TextView(ctx)
        refreshKeyBtn.text = "Обновить"
        refreshKeyBtn.gravity = Gravity.CENTER
        refreshKeyBtn.setTextColor(0xFFE2E8F0.toInt())
        refreshKeyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        refreshKeyBtn.setTypeface(Typeface.DEFAULT_BOLD)
        refreshKeyBtn.background = UiFactory.defaultOutlinedBox(ctx, 10f)
        // Refresh and change-key both use weight 1 with a fixed 36dp height, while logout has a
        // fixed 74dp width. The first two therefore share whatever width remains equally.
        refreshKeyBtn.layoutParams = LinearLayout.LayoutParams(0, dp(36f), 1f).also { it.marginEnd = dp(6f) }
        // The page is re-rendered as soon as refreshIfIdle returns, so it shows whatever cached
        // values exist at that moment.
        refreshKeyBtn.setOnClickListener { host.vpnController.refreshIfIdle(); host.renderScreen(false) }
        keyBtnRow.addView(refreshKeyBtn)

        val changeKeyBtn = TextView(ctx)
        // The same flag that decides whether the input block is built also picks this label, so
        // the two always agree after a rebuild.
        changeKeyBtn.text = if (showInput) "Скрыть ввод" else "Сменить ключ"
        changeKeyBtn.gravity = Gravity.CENTER
        changeKeyBtn.setTextColor(0xFFE2E8F0.toInt()); changeKeyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); changeKeyBtn.setTypeface(Typeface.DEFAULT_BOLD)
        changeKeyBtn.background = UiFactory.defaultOutlinedBox(ctx, 10f)
        changeKeyBtn.layoutParams = LinearLayout.LayoutParams(0, dp(36f), 1f).also { it.marginEnd = dp(6f) }
        // Toggling opens or closes the input block on the next render; until then, the flag and
        // the layout differ.
        changeKeyBtn.setOnClickListener { showInput = !showInput; host.renderScreen(false) }
        keyBtnRow.addView(changeKeyBtn)

        val logoutBtn = TextView(ctx)
        logoutBtn.text = "Выйти"
        logoutBtn.gravity = Gravity.CENTER
        logoutBtn.setTextColor(0xFFEF4444.toInt()); logoutBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); logoutBtn.setTypeface(Typeface.DEFAULT_BOLD)
        logoutBtn.background = UiFactory.roundRect(ctx, 0x1AEF4444, 0x45EF4444, 10f, 1f)
        logoutBtn.layoutParams = LinearLayout.LayoutParams(dp(74f), dp(36f))
        // Asks "Сменить подписку?" first; "Да, выйти" removes the key and the cached subscription.
        logoutBtn.setOnClickListener(SubscriptionScreenClickListener(this, 6))
        keyBtnRow.addView(logoutBtn)
        keyCard.addView(keyBtnRow)

        // Поле ввода новой подписки
        if (showInput) {
            // The input block exists only while showInput is set. A fresh, empty EditText is made
            // on every build, so any typed text is lost when the page is rendered again.
            val inputBlock = LinearLayout(ctx)
            inputBlock.orientation = LinearLayout.VERTICAL
            val inputBlockLp = LinearLayout.LayoutParams(-1, -2); inputBlockLp.topMargin = dp(10f); inputBlock.layoutParams = inputBlockLp

            val urlInput = EditText(ctx)
            urlInput.hint = "Вставьте https://sub.nova.example/sub/..."
            urlInput.setHintTextColor(0xFF64748B.toInt())
            urlInput.setTextColor(0xFFFFFFFF.toInt()); urlInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            urlInput.setTypeface(Typeface.MONOSPACE)
            urlInput.setPadding(dp(11f), dp(9f), dp(11f), dp(9f))
            urlInput.background = UiFactory.roundRect(ctx, 0xCC07080E.toInt(), 0x7FA855F7, 10f, 1f)
            // Single-line mode keeps a pasted URL on one row.
            urlInput.setSingleLine(true)

            // Предупреждение, скрыто до нажатия «Применить»
            val warnText = TextView(ctx)
            warnText.setTextColor(0xFFF59E0B.toInt()); warnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            warnText.visibility = View.GONE
            val warnTextLp = LinearLayout.LayoutParams(-1, -2); warnTextLp.topMargin = dp(6f); warnText.layoutParams = warnTextLp

            val applyBtn = TextView(ctx)
            applyBtn.text = "Применить новый ключ"
            applyBtn.gravity = Gravity.CENTER
            applyBtn.setTextColor(0xFFFFFFFF.toInt()); applyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); applyBtn.setTypeface(Typeface.DEFAULT_BOLD)
            // The apply button uses the shared accent selector, which makes it the primary action
            // of the input block.
            applyBtn.background = UiFactory.makeButtonSelector(ctx, 10f)
            val applyBtnLp = LinearLayout.LayoutParams(-1, dp(38f)); applyBtnLp.topMargin = dp(8f); applyBtn.layoutParams = applyBtnLp
            // The new key is normalized, checked and fetched; the result lands in warnText.
            applyBtn.setOnClickListener(MultiActionClickListener(urlInput, warnText, this))
            inputBlock.addView(urlInput)
            inputBlock.addView(warnText)
            inputBlock.addView(applyBtn)
            keyCard.addView(inputBlock)
        }
        subscriptionRoot.addView(keyCard)

        // The all-time figure is the sum of the cached download and upload counters, with no check
        // against the limit.
        val totalTraffic = savedDown + savedUp
        if (savedTotal > 0) formatBytes(savedTotal)

        // Месячная статистика: база сбрасывается при смене месяца или уменьшении счётчиков
        val monthKey = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        val savedMonthKey = prefs.getString("traffic_month_key", "")
        var monthDownBase = prefs.getLong("traffic_month_base_down", 0L)
        var monthUpBase = prefs.getLong("traffic_month_base_up", 0L)
        // There are two cases. In a new month, each base becomes the current counter, so the month
        // starts at zero. In the same month, if either counter dropped below its base, both bases
        // reset to 0. For example, with a base of 500 and a down counter that is now 300, the base
        // becomes 0 and the month shows 300.
        if (savedMonthKey != monthKey || savedDown < monthDownBase || savedUp < monthUpBase) {
            monthDownBase = if (savedMonthKey != monthKey) savedDown else 0L
            monthUpBase = if (savedMonthKey != monthKey) savedUp else 0L
            // The new base is stored, so later builds in this month count from it.
            prefs.edit().putString("traffic_month_key", monthKey).putLong("traffic_month_base_down", monthDownBase).putLong("traffic_month_base_up", monthUpBase).apply()
        }
        // The month figure is the counter minus its base. For example, down 1200 with base 1000
        // gives 200, and the clamp below turns any negative result into 0.
        val monthlyDown = savedDown - monthDownBase
        val monthlyDownSafe = monthlyDown.coerceAtLeast(0L)
        val monthlyUpSafe = (savedUp - monthUpBase).coerceAtLeast(0L)
        // The month total is the sum of the clamped parts, so it is never negative either.
        val monthlyTotal = monthlyDownSafe + monthlyUpSafe

        // Трафик card
        val trafficCard = LinearLayout(ctx)
        trafficCard.orientation = LinearLayout.VERTICAL
        trafficCard.setPadding(pad14, pad14, pad14, pad14)
        trafficCard.background = UiFactory.roundRect(ctx, 0xBD0E101C.toInt(), 0x12FFFFFF, 18f, 1f)
        val trafficCardLp = LinearLayout.LayoutParams(-1, -2); trafficCardLp.bottomMargin = dp(12f); trafficCard.layoutParams = trafficCardLp

        // Заголовок статистики
        val statsTitleRow = LinearLayout(ctx)
        statsTitleRow.orientation = LinearLayout.HORIZONTAL
        statsTitleRow.gravity = Gravity.CENTER_VERTICAL
        val statsTitleLp = LinearLayout.LayoutParams(-1, -2); statsTitleLp.bottomMargin = dp(10f); statsTitleRow.layoutParams = statsTitleLp

        val statsTitle = TextView(ctx)
        statsTitle.text = "Статистика трафика"
        statsTitle.setTextColor(0xFFFFFFFF.toInt())
        statsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        statsTitle.setTypeface(Typeface.DEFAULT_BOLD)
        val statsTitleLp2 = LinearLayout.LayoutParams(0, -2, 1f); statsTitle.layoutParams = statsTitleLp2
        statsTitleRow.addView(statsTitle)
        val syncLabel = TextView(ctx)
        // The sync label is fixed text, added on every build whatever the real state of the cached
        // values.
        syncLabel.text = "● Синхронизировано"
        syncLabel.setTextColor(0xFF34D399.toInt())
        syncLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        syncLabel.setTypeface(Typeface.DEFAULT_BOLD)
        statsTitleRow.addView(syncLabel)
        trafficCard.addView(statsTitleRow)

        // Две мини-карточки в ряд с ↓/↑ под каждой
        val statsRow = LinearLayout(ctx)
        statsRow.orientation = LinearLayout.HORIZONTAL
        statsRow.layoutParams = LinearLayout.LayoutParams(-1, -2)

        // Only the first mini-card has an 8dp gap after it, so the two cards split the row with
        // one gap between them.
        statsRow.addView(createTrafficCard(this, "Всё время", formatBytes(totalTraffic), 0xFFFFFFFF.toInt(),
            formatBytes(savedDown), formatBytes(savedUp), intArrayOf(0xFFA855F7.toInt(), 0xFF3B82F6.toInt()), gap = 8f))
        // The month values are clamped again here. They were already clamped above, so this has no
        // further effect on the numbers.
        statsRow.addView(createTrafficCard(this, "За месяц", formatBytes(monthlyTotal), 0xFF34D399.toInt(),
            formatBytes(monthlyDownSafe.coerceAtLeast(0L)), formatBytes(monthlyUpSafe.coerceAtLeast(0L)),
            intArrayOf(0xFF10B981.toInt(), 0xFF34D399.toInt()), gap = 0f))

        trafficCard.addView(statsRow)
        subscriptionRoot.addView(trafficCard)

        // === Ссылки быстрого доступа: grid 3×1 ===
        val linksGrid = LinearLayout(ctx)
        linksGrid.orientation = LinearLayout.HORIZONTAL
        // Each action object is passed as the tile's () -> Unit callback, which the tile calls on
        // a click.
        addLinkTile(linksGrid, this, "Telegram", "@novavpn", 8f, CabinetTelegramChannelAction(this))
        addLinkTile(linksGrid, this, "Поддержка", "24/7 чат", 8f, OpenSupportBotAction(this))
        addLinkTile(linksGrid, this, "Сайт", "nova.example", 0f, OpenWebsiteAction(this))
        subscriptionRoot.addView(linksGrid)
        // The whole account page becomes the content of the host's scroll view. The false argument
        // is passed the same way on every page of this class.
        return host.wrapInScrollView(subscriptionRoot, false)
    }
    /**
     * applyDimension returns a float number of pixels, and toInt drops the fraction. For example,
     * 18dp at a density of 2.75 gives 49.5, which becomes 49px.
     */
    fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
    /**
     * The back button always calls host.navigateBack(). The optional trailing view is added last, after
     * the weighted text block, so it stays at the right edge.
     */
    fun createHeader(title: String, subtitle: String, trailing: View? = null): LinearLayout {
        val header = LinearLayout(context)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        // The 14dp bottom margin separates the header from the first card of every page that uses
        // it.
        header.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(14f) }

        // The back button is a 36dp square frame whose arrow fills it. With 9dp of padding on each
        // side, the icon itself gets 36 − 2×9 = 18dp.
        val back = FrameLayout(context)
        back.layoutParams = LinearLayout.LayoutParams(dp(36f), dp(36f))
        back.background = UiFactory.roundRect(context, 0x10FFFFFF, 0x12FFFFFF, 11f, 1f)
        back.setOnClickListener { host.navigateBack() }
        val arrow = ImageView(context)
        arrow.setImageResource(R.drawable.ic_arrow_back)
        // The colour filter tints the arrow drawable, so its own colour does not show on the dark
        // background.
        arrow.setColorFilter(0xFFF1F5F9.toInt())
        val pad = dp(9f)
        arrow.setPadding(pad, pad, pad, pad)
        arrow.layoutParams = FrameLayout.LayoutParams(-1, -1)
        back.addView(arrow)
        header.addView(back)

        val textBlock = LinearLayout(context)
        textBlock.orientation = LinearLayout.VERTICAL
        // The zero-width weighted block fills the space between the back button and any trailing
        // view. Its margins keep it 12dp from the arrow and 8dp from the trailing view.
        val textLp = LinearLayout.LayoutParams(0, -2, 1f); textLp.marginStart = dp(12f); textLp.marginEnd = dp(8f)
        textBlock.layoutParams = textLp
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(0xFFFFFFFF.toInt())
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f)
        titleView.setTypeface(Typeface.DEFAULT_BOLD)
        titleView.includeFontPadding = false
        // Title and subtitle are each held to one line with an end ellipsis, so long server names
        // cannot push the header taller.
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        textBlock.addView(titleView)
        val subtitleView = TextView(context)
        subtitleView.text = subtitle
        subtitleView.setTextColor(0xFF94A3B8.toInt())
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        subtitleView.includeFontPadding = false
        subtitleView.maxLines = 1
        subtitleView.ellipsize = TextUtils.TruncateAt.END
        val subLp = LinearLayout.LayoutParams(-2, -2); subLp.topMargin = dp(2f); subtitleView.layoutParams = subLp
        textBlock.addView(subtitleView)
        header.addView(textBlock)
        // Without a trailing view the text block still stretches to the edge, because its weight
        // takes the width that remains.
        if (trailing != null) header.addView(trailing)
        return header
    }


    /** A full-width action button: the accent gradient when [primary], a faint outline otherwise. */
    private fun makeButton(text: String, primary: Boolean): TextView {
        val button = TextView(context)
        button.text = text
        button.gravity = Gravity.CENTER
        // A primary button gets white text on the gradient. A secondary one gets lighter grey text
        // on the outline, which callers such as the log clear button may override afterwards.
        button.setTextColor(if (primary) Color.WHITE else 0xFFE2E8F0.toInt())
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        button.setTypeface(Typeface.DEFAULT_BOLD)
        button.background = if (primary) UiFactory.makeButtonSelector(context, 12f) else UiFactory.defaultOutlinedBox(context, 12f)
        return button
    }

    /**
     * Страница «Журнал работы»: хвост файла vpn.log, кнопки «Копировать» и «Очистить».
     */
    fun buildLogsScreen(): ScrollView {
        val ctx = context
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(18f), dp(14f), dp(18f), host.navInset)
        root.addView(createHeader("Журнал работы", "События и диагностика ядра"))
        // Only the tail of the file is shown, so a long log does not slow the page down.
        val logText = try {
            // The cut counts characters, not lines, so the first visible line may begin in the
            // middle. A missing file or any exception while reading gives an empty string, which
            // shows the empty-log text.
            val file = File(ctx.filesDir, "vpn.log")
            if (file.exists()) file.readText().takeLast(20000) else ""
        } catch (_: Exception) {
            ""
        }
        val tvLogs = TextView(ctx)
        // isBlank also treats a file of only spaces or newlines as empty.
        tvLogs.text = if (logText.isBlank()) "Журнал пуст." else logText
        tvLogs.setTextColor(0xFFCBD5E1.toInt())
        tvLogs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
        tvLogs.setTypeface(Typeface.MONOSPACE)
        // Selectable text lets the user copy part of the log by hand, apart from the copy button.
        tvLogs.setTextIsSelectable(true)
        tvLogs.setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        tvLogs.background = UiFactory.roundRect(ctx, 0xCC07080E.toInt(), 0x12FFFFFF, 14f, 1f)
        tvLogs.layoutParams = LinearLayout.LayoutParams(-1, -2)

        val buttons = LinearLayout(ctx)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(12f) }
        val copyBtn = makeButton("Копировать", true)
        copyBtn.layoutParams = LinearLayout.LayoutParams(0, dp(40f), 1f).also { it.marginEnd = dp(8f) }
        // Both buttons use the one listener class, told apart by the last argument, and both are
        // given the log view.
        copyBtn.setOnClickListener(LogClickListener(this, tvLogs, 0))
        buttons.addView(copyBtn)
        val clearBtn = makeButton("Очистить", false)
        clearBtn.setTextColor(0xFFEF4444.toInt())
        clearBtn.layoutParams = LinearLayout.LayoutParams(0, dp(40f), 1f)
        clearBtn.setOnClickListener(LogClickListener(this, tvLogs, 1))
        buttons.addView(clearBtn)
        root.addView(buttons)
        // The buttons are added before the log text, so they stay at the top and can be reached
        // without scrolling through the log.
        root.addView(tvLogs)
        return host.wrapInScrollView(root, false)
    }

    /**
     * Страница «Спидтест канала»: шкала, пинг, загрузка, отдача, джиттер и кнопка запуска.
     */
    fun buildSpeedTestScreen(): ScrollView {
        val ctx = context
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(18f), dp(14f), dp(18f), host.navInset)
        root.addView(createHeader("Спидтест канала", "Замер пинга, загрузки и отдачи"))

        val gaugeCard = LinearLayout(ctx)
        gaugeCard.orientation = LinearLayout.VERTICAL
        gaugeCard.gravity = Gravity.CENTER_HORIZONTAL
        gaugeCard.setPadding(dp(14f), dp(14f), dp(14f), dp(14f))
        gaugeCard.background = UiFactory.roundRect(ctx, 0xBD0E101C.toInt(), 0x12FFFFFF, 18f, 1f)
        gaugeCard.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(12f) }
        val gauge = SpeedGaugeView(ctx)
        gauge.layoutParams = LinearLayout.LayoutParams(-1, dp(180f))
        gaugeCard.addView(gauge)
        val tvPhase = TextView(ctx)
        // The phase text is read from host.testRunning at build time, and the "done" block below
        // may overwrite it.
        tvPhase.text = if (host.testRunning) "Замер..." else "Готов к замеру"
        tvPhase.gravity = Gravity.CENTER
        tvPhase.setTextColor(0xFF94A3B8.toInt())
        tvPhase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        tvPhase.setTypeface(Typeface.DEFAULT_BOLD)
        gaugeCard.addView(tvPhase)
        val tvJitter = TextView(ctx)
        tvJitter.text = "Джиттер: —"
        tvJitter.gravity = Gravity.CENTER
        tvJitter.setTextColor(0xFF64748B.toInt())
        tvJitter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        tvJitter.layoutParams = LinearLayout.LayoutParams(-2, -2).also { it.topMargin = dp(4f) }
        gaugeCard.addView(tvJitter)
        root.addView(gaugeCard)

        val stats = LinearLayout(ctx)
        stats.orientation = LinearLayout.HORIZONTAL
        stats.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(14f) }
        // Each call returns its card and the value view inside it. The value views are kept so
        // that later results can be written into them.
        val (pingBox, tvPing) = createStatBox(this, "Пинг", "—", 0xFF38BDF8.toInt(), 8f)
        val (downBox, tvDown) = createStatBox(this, "Загрузка, Мб/с", "—", 0xFFC084FC.toInt(), 8f)
        val (upBox, tvUp) = createStatBox(this, "Отдача, Мб/с", "—", 0xFF34D399.toInt(), 0f)
        stats.addView(pingBox)
        stats.addView(downBox)
        stats.addView(upBox)
        root.addView(stats)

        // Figures of the last finished run are shown again when the page is opened later.
        if (host.speedTestDone) {
            tvPhase.text = "Канал стабилен"
            // The gauge and the download figure both show host.speedTestMbps.
            gauge.setValue(host.speedTestMbps.toFloat(), false)
            // Locale.US fixes a dot as the decimal separator. For example, 87.46 shows as "87.5".
            tvDown.text = "%.1f".format(Locale.US, host.speedTestMbps)
            // Upload, ping and jitter are written only when they are above zero. A zero keeps the
            // dash placeholder.
            if (host.uploadMbps > 0.0) tvUp.text = "%.1f".format(Locale.US, host.uploadMbps)
            if (host.speedTestPingMs > 0) tvPing.text = "${host.speedTestPingMs} ms"
            if (host.jitterMs > 0) tvJitter.text = "Джиттер: ±${host.jitterMs} ms"
        }

        // The button label follows host.testRunning at build time, as the phase text does.
        val btnStart = makeButton(if (host.testRunning) "Остановить тест" else "Запустить тест", true)
        btnStart.layoutParams = LinearLayout.LayoutParams(-1, dp(44f))
        // The listener is given the button, the phase text, the gauge and every value view built
        // on this page.
        btnStart.setOnClickListener(SpeedTestClickListener(this, btnStart, tvPhase, gauge, tvPing, tvDown, tvUp, tvJitter))
        root.addView(btnStart)
        return host.wrapInScrollView(root, false)
    }

    /**
     * Страница «Выбор приложений»: режим, поиск и список установленных приложений. Список
     * загружается в фоне, поэтому страница — не ScrollView, а колонка со своим ListView.
     */
    fun buildAppsScreen(): LinearLayout {
        val ctx = context
        val prefs = StorageUtils.getSafePrefs(ctx)
        // A new HashSet is made from the stored set. The adapter, the reset label and the save
        // button all share this copy and edit it, while the stored set stays as it was until
        // saving.
        val selected: MutableSet<String> = HashSet(prefs.getStringSet("app_routing_packages", emptySet()) ?: emptySet())
        // The mode is kept in a Ref box so that both tab listeners and the save listener read and
        // change one shared value. A missing setting becomes "vpn_selected".
        val mode = Ref.ObjectRef<String>()
        mode.element = prefs.getString("app_routing_mode", "vpn_selected") ?: "vpn_selected"

        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(18f), dp(14f), dp(18f), host.navInset)
        root.addView(createHeader("Выбор приложений", "Какие приложения используют туннель"))

        val tabs = LinearLayout(ctx)
        tabs.orientation = LinearLayout.HORIZONTAL
        val tabPad = dp(4f)
        tabs.setPadding(tabPad, tabPad, tabPad, tabPad)
        tabs.background = UiFactory.roundRect(ctx, 0xE40E101C.toInt(), 0x12FFFFFF, 14f, 1f)
        tabs.layoutParams = LinearLayout.LayoutParams(-1, dp(44f)).also { it.bottomMargin = dp(10f) }
        val tabVpn = TextView(ctx)
        tabVpn.text = "Только выбранные"
        val tabBypass = TextView(ctx)
        tabBypass.text = "Все, кроме выбранных"
        tabs.addView(tabVpn)
        tabs.addView(tabBypass)
        // styleTabs runs once here to highlight the tab for the stored mode before any tab is
        // clicked.
        styleTabs(mode, tabBypass, tabVpn, this)
        // Each tab gets the same box and both tab views, with 1 for the tunnel tab and 0 for the
        // bypass tab.
        tabVpn.setOnClickListener(ModeTabClickListener(mode, tabBypass, tabVpn, this, 1))
        tabBypass.setOnClickListener(ModeTabClickListener(mode, tabBypass, tabVpn, this, 0))
        root.addView(tabs)

        val etSearch = EditText(ctx)
        etSearch.hint = "Поиск приложения"
        etSearch.setHintTextColor(0xFF64748B.toInt())
        etSearch.setTextColor(0xFFFFFFFF.toInt())
        etSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        etSearch.setSingleLine(true)
        etSearch.setPadding(dp(12f), dp(9f), dp(12f), dp(9f))
        etSearch.background = UiFactory.roundRect(ctx, 0xCC07080E.toInt(), 0x12FFFFFF, 12f, 1f)
        etSearch.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(8f) }
        root.addView(etSearch)

        val countRow = LinearLayout(ctx)
        countRow.orientation = LinearLayout.HORIZONTAL
        countRow.gravity = Gravity.CENTER_VERTICAL
        countRow.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(8f) }
        val tvCount = TextView(ctx)
        // The count shows the stored selection size before the list loads.
        tvCount.text = "Выбрано: ${selected.size} прил."
        tvCount.setTextColor(0xFF94A3B8.toInt())
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        tvCount.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        countRow.addView(tvCount)
        val clearBtn = TextView(ctx)
        clearBtn.text = "Сбросить"
        clearBtn.setTextColor(0xFFC084FC.toInt())
        clearBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        clearBtn.setTypeface(Typeface.DEFAULT_BOLD)
        countRow.addView(clearBtn)
        root.addView(countRow)

        val tvLoading = TextView(ctx)
        tvLoading.text = "Загрузка приложений..."
        tvLoading.gravity = Gravity.CENTER
        tvLoading.setTextColor(0xFF94A3B8.toInt())
        tvLoading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        // The loading text has zero height and weight 1, so it fills the space between the
        // controls and the save button. The ListView below has the same setup but starts GONE.
        tvLoading.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        root.addView(tvLoading)

        // allItems holds every loaded app. filtered is the adapter's backing list, rebuilt from
        // allItems by filterApps.
        val allItems = ArrayList<AppInfoItem>()
        val filtered = ArrayList<AppInfoItem>()
        // The handler is bound to the main looper, so work posted from pool threads through it
        // runs on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        val pm = ctx.packageManager
        // The adapter shares the selected set, the icon cache, the pool and the count view with
        // the rest of this page.
        val adapter = AppListAdapter(filtered, this, selected, iconCache, appExecutor, pm, handler, tvCount)
        val lv = ListView(ctx)
        lv.adapter = adapter
        lv.divider = null
        lv.visibility = View.GONE
        lv.background = UiFactory.roundRect(ctx, 0xBD0E101C.toInt(), 0x12FFFFFF, 16f, 1f)
        lv.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        root.addView(lv)
        // The search watcher is given both lists and the adapter, the same inputs filterApps
        // takes.
        etSearch.addTextChangedListener(SearchWatcher(filtered, allItems, adapter))
        // The reset label's listener gets the selected set, the adapter and the count view.
        clearBtn.setOnClickListener(MultiActionClickListener(selected, adapter, tvCount))

        val saveBtn = makeButton("Сохранить", true)
        saveBtn.layoutParams = LinearLayout.LayoutParams(-1, dp(44f)).also { it.topMargin = dp(10f) }
        // Saving gets the shared mode box and the selected set, so it sees the last tab chosen and
        // every check made.
        saveBtn.setOnClickListener(MultiActionClickListener(mode, selected, this))
        root.addView(saveBtn)
        // The loader starts last because it needs every view built above, including the list, the
        // loading text and the search field.
        appExecutor.execute(AppListLoader(pm, handler, this, selected, root, allItems, tvLoading, lv, etSearch, filtered, adapter))
        return root
    }

    /**
     * Страница «Настройка потоков» узла белого списка: число потоков, транспорт TURN и кнопка
     * подключения к [server] (позиция [index] в списке серверов; null — узел не найден).
     */
    fun buildWhitelistScreen(server: AndroidServer?, index: Int): ScrollView {
        val ctx = context
        val prefs = StorageUtils.getSafePrefs(ctx)
        val workers = Ref.IntRef()
        // The stored count is clamped to 1..20. For example, a stored 32 becomes 20, and 0 becomes
        // 1.
        workers.element = prefs.getInt("csqtt_workers", 16).coerceIn(1, 20)
        val transport = Ref.ObjectRef<String>()
        // Any stored value other than exactly "tcp", including a missing one, becomes "udp", so
        // the transport box holds only these two strings.
        transport.element = if (prefs.getString("csqtt_turn_transport", "udp") == "tcp") "tcp" else "udp"

        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(18f), dp(14f), dp(18f), host.navInset)
        // Without a server, a generic subtitle is shown in place of the cleaned server name.
        root.addView(createHeader("Настройка потоков", if (server != null) ScreenFactory.cleanServerName(server.name) else "Узел белого списка"))

        val card = LinearLayout(ctx)
        card.orientation = LinearLayout.VERTICAL
        val pad16 = dp(16f)
        card.setPadding(pad16, pad16, pad16, pad16)
        card.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(12f) }
        val titleText = TextView(ctx)
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        titleText.setTypeface(Typeface.DEFAULT_BOLD)
        titleText.letterSpacing = 0.08f
        card.addView(titleText)
        val countRow = LinearLayout(ctx)
        countRow.orientation = LinearLayout.HORIZONTAL
        countRow.gravity = Gravity.BOTTOM
        countRow.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(6f) }
        val countText = TextView(ctx)
        countText.setTextColor(Color.WHITE)
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
        countText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
        countText.includeFontPadding = false
        countRow.addView(countText)
        val unitText = TextView(ctx)
        unitText.setTextColor(0xFF94A3B8.toInt())
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        unitText.setPadding(dp(8f), 0, 0, dp(4f))
        unitText.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        countRow.addView(unitText)
        val forecastText = TextView(ctx)
        forecastText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        forecastText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
        forecastText.setPadding(0, 0, 0, dp(4f))
        countRow.addView(forecastText)
        card.addView(countRow)
        val seekBar = SeekBar(ctx)
        // The SeekBar runs from 0 to 19 and the thread count is progress + 1. For example, 16
        // threads set progress 15.
        seekBar.max = 19
        seekBar.progress = workers.element - 1
        seekBar.layoutParams = LinearLayout.LayoutParams(-1, dp(34f)).also { it.topMargin = dp(10f) }
        card.addView(seekBar)
        val modes = LinearLayout(ctx)
        modes.orientation = LinearLayout.HORIZONTAL
        val modesPad = dp(4f)
        modes.setPadding(modesPad, modesPad, modesPad, modesPad)
        modes.background = UiFactory.roundRect(ctx, 0xCC07080E.toInt(), 0x12FFFFFF, 13f, 1f)
        modes.layoutParams = LinearLayout.LayoutParams(-1, dp(56f)).also { it.topMargin = dp(12f) }
        // Each mode box keeps its title and subtitle views, so bindSpeedCard can recolour them as
        // the selection changes.
        val (udpBox, udpTitle, udpSub) = createTitleBlock(this, "UDP", "Максимальная скорость")
        val (tcpBox, tcpTitle, tcpSub) = createTitleBlock(this, "TCP", "Стабильнее при фильтрах")
        modes.addView(udpBox)
        modes.addView(tcpBox)
        card.addView(modes)
        root.addView(card)
        // This first bindSpeedCard call styles the card, texts, SeekBar and mode boxes for the
        // stored values before any listener runs.
        bindSpeedCard(workers, card, this, titleText, countText, unitText, forecastText, transport, seekBar, udpBox, udpTitle, udpSub, tcpBox, tcpTitle, tcpSub)
        // The seek listener gets the same boxes and views as the bind call above.
        seekBar.setOnSeekBarChangeListener(ConcurrencySeekListener(workers, card, this, titleText, countText, unitText, forecastText, transport, seekBar, udpBox, udpTitle, udpSub, tcpBox, tcpTitle, tcpSub))
        // Both mode boxes use one listener class, told apart by the last argument: 0 for UDP and 1
        // for TCP.
        udpBox.setOnClickListener(TransportChoiceListener(transport, workers, card, this, titleText, countText, unitText, forecastText, seekBar, udpBox, udpTitle, udpSub, tcpBox, tcpTitle, tcpSub, 0))
        tcpBox.setOnClickListener(TransportChoiceListener(transport, workers, card, this, titleText, countText, unitText, forecastText, seekBar, udpBox, udpTitle, udpSub, tcpBox, tcpTitle, tcpSub, 1))

        val hint = TextView(ctx)
        hint.text = "Больше потоков — выше скорость и нагрузка на сеть. UDP быстрее, TCP устойчивее к фильтрации."
        hint.setTextColor(0xFF64748B.toInt())
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        root.addView(hint)
        val connectBtn = makeButton("Подключиться", true)
        connectBtn.layoutParams = LinearLayout.LayoutParams(-1, dp(46f)).also { it.topMargin = dp(14f) }
        // The connect listener gets the server (possibly null), its index and the live boxes, so
        // it sees the count and transport chosen last, not the stored ones.
        connectBtn.setOnClickListener(ServerConnectClickListener(server, this, index, workers, transport))
        root.addView(connectBtn)
        return host.wrapInScrollView(root, false)
    }

    companion object {
// ========== Helpers ==========
        /**
         * Плитка со ссылкой (Telegram / Поддержка / Сайт).
         */
        fun addLinkTile(parent: LinearLayout, screen: SubscriptionScreen, title: String, value: String, gap: Float, onClick: () -> Unit) {
            val tile = LinearLayout(screen.context)
            tile.orientation = LinearLayout.VERTICAL
            tile.gravity = Gravity.CENTER
            tile.setPadding(screen.dp(8f), screen.dp(11f), screen.dp(8f), screen.dp(11f))
            tile.background = UiFactory.roundRect(screen.context, 0xC70E101C.toInt(), 0x12FFFFFF, 13f, 1f)
            val tileParams = LinearLayout.LayoutParams(0, -2, 1f)
            // The caller picks the end gap per tile, so the last tile can pass 0 and sit flush.
            tileParams.marginEnd = screen.dp(gap)
            tile.layoutParams = tileParams
            val titleText = TextView(screen.context)
            titleText.text = title
            titleText.gravity = Gravity.CENTER
            titleText.setTextColor(0xFFFFFFFF.toInt())
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
            titleText.setTypeface(Typeface.DEFAULT_BOLD)
            titleText.maxLines = 1
            titleText.includeFontPadding = false
            titleText.layoutParams = LinearLayout.LayoutParams(-2, -2)
            tile.addView(titleText)
            val valueText = TextView(screen.context)
            valueText.text = value
            valueText.gravity = Gravity.CENTER
            valueText.setTextColor(0xFFD8B4FE.toInt())
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            valueText.maxLines = 1
            val valueLp = LinearLayout.LayoutParams(-2, -2); valueLp.topMargin = screen.dp(2f); valueText.layoutParams = valueLp
            tile.addView(valueText)
            // The tile calls the callback with no arguments on every click.
            tile.setOnClickListener { onClick() }
            parent.addView(tile)
        }

        /**
         * Uses binary steps of 1024 and picks the largest unit that is at least 1. For example,
         * 1536 gives "2 KB" (1.5 rounded by %.0f), 1048576 gives "1.0 MB", 500 gives "500 Б", and
         * 0 or a negative value gives "0 Б". Locale.US keeps a dot as the decimal separator.
         */
        fun formatBytes(value: Long): String {
            if (value <= 0L) return "0 Б"
            val kb = value / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0
            val tb = gb / 1024.0
            return when {
                tb >= 1.0 -> String.format(Locale.US, "%.2f TB", tb)
                gb >= 1.0 -> String.format(Locale.US, "%.2f GB", gb)
                mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
                kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
                else -> "$value Б"
            }
        }

        /**
         * Карточка трафика (Всё время / За месяц).
         * Сверху вниз: подпись и значение, ↓/↑, цветная полоса.
         */
        fun createTrafficCard(
            screen: SubscriptionScreen,
            title: String,
            value: String,
            valueColor: Int,
            down: String,
            up: String,
            barGradient: IntArray,
            gap: Float
        ): LinearLayout {
            val card = LinearLayout(screen.context)
            card.orientation = LinearLayout.VERTICAL
            card.setPadding(screen.dp(10f), screen.dp(10f), screen.dp(10f), screen.dp(10f))
            card.background = UiFactory.roundRect(screen.context, 0xCC07080E.toInt(), 0x0FFFFFFF, 12f, 1f)
            val cardParams = LinearLayout.LayoutParams(0, -2, 1f)
            // The gap goes only on the end side, so a caller passes 8 for a left card and 0 for
            // the last one.
            cardParams.marginEnd = screen.dp(gap)
            card.layoutParams = cardParams

            val headerRow = LinearLayout(screen.context)
            headerRow.orientation = LinearLayout.HORIZONTAL
            headerRow.gravity = Gravity.CENTER_VERTICAL
            val titleText = TextView(screen.context)
            titleText.text = title
            titleText.setTextColor(0xFF94A3B8.toInt())
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            titleText.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            headerRow.addView(titleText)
            val valueText = TextView(screen.context)
            valueText.text = value
            valueText.setTextColor(valueColor)
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            valueText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            headerRow.addView(valueText)
            card.addView(headerRow)

            val dirRow = LinearLayout(screen.context)
            dirRow.orientation = LinearLayout.HORIZONTAL
            val dirParams = LinearLayout.LayoutParams(-1, -2)
            dirParams.topMargin = screen.dp(6f)
            dirParams.bottomMargin = screen.dp(7f)
            dirRow.layoutParams = dirParams
            val downText = TextView(screen.context)
            downText.text = "↓ $down"
            downText.setTextColor(0xFFCBD5E1.toInt())
            downText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            downText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL))
            downText.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            dirRow.addView(downText)
            val upText = TextView(screen.context)
            upText.text = "↑ $up"
            upText.setTextColor(0xFFCBD5E1.toInt())
            upText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            upText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL))
            dirRow.addView(upText)
            card.addView(dirRow)

            val bar = View(screen.context)
            bar.layoutParams = LinearLayout.LayoutParams(-1, screen.dp(3f))
            // The bar colours run left to right through the given array, so any number of colours
            // forms one gradient.
            val barDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, barGradient)
            // A 999dp radius is far more than half the 3dp bar height, so both ends draw fully
            // rounded.
            barDrawable.cornerRadius = UiFactory.dpToPxFloat(screen.context, 999f)
            bar.background = barDrawable
            card.addView(bar)
            return card
        }

        /**
         * Rebuilds filteredApps in place from apps. A query that is empty or only spaces copies
         * everything; otherwise it keeps items whose name or package name contains the trimmed,
         * lowercased query. For example, " TEL" becomes "tel". The list is the adapter's own, and
         * notifyDataSetChanged follows, so call this on the main thread.
         */
        @JvmStatic
        fun filterApps(filteredApps: MutableList<AppInfoItem>, apps: List<AppInfoItem>, adapter: AppListAdapter, query: String) {
            val normalized = query.trim().lowercase(Locale.ROOT)
            filteredApps.clear()
            if (normalized.isEmpty()) {
                filteredApps.addAll(apps)
            } else {
                filteredApps.addAll(apps.filter {
                    it.name.lowercase(Locale.ROOT).contains(normalized) || it.packageName.lowercase(Locale.ROOT).contains(normalized)
                })
            }
            adapter.notifyDataSetChanged()
        }

        fun styleTabs(currentMode: Ref.ObjectRef<String>, bypassTab: TextView, tunnelTab: TextView, screen: SubscriptionScreen) {
            // Only the exact string "bypass_selected" highlights the bypass tab. Any other mode
            // value highlights the tunnel tab.
            val bypassActive = currentMode.element == "bypass_selected"
            listOf(Pair(bypassTab, bypassActive), Pair(tunnelTab, !bypassActive)).forEach { (tab, active) ->
                tab.gravity = Gravity.CENTER
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                tab.setTypeface(Typeface.DEFAULT_BOLD)
                tab.setTextColor(if (active) Color.WHITE else 0xFF94A3B8.toInt())
                tab.background = if (active) {
                    val tabDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF2B224D.toInt(), 0xFF202447.toInt()))
                    tabDrawable.cornerRadius = UiFactory.dpToPxFloat(screen.context, 9f)
                    // A stroke that converts to less than one pixel is raised to 1, so the outline
                    // never disappears on low-density screens.
                    var strokeWidth = UiFactory.dpToPx(screen.context, 1f)
                    if (strokeWidth < 1) strokeWidth = 1
                    tabDrawable.setStroke(strokeWidth, 0x668B5CF6)
                    tabDrawable
                } else null
                // Zero width with weight 1 and full height makes the two tabs split the container
                // evenly.
                tab.layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            }
        }

        /**
         * Adds a bold label, a grey value line and a 3 to 6 line EditText pre-filled with
         * currentValue to parent, in that order, and returns the EditText so the caller can read
         * it later.
         */
        fun createLabeledInput(parent: LinearLayout, screen: SubscriptionScreen, label: String, value: String, currentValue: String, placeholder: String): EditText {
            val labelView = TextView(screen.context)
            labelView.text = label
            labelView.setTextColor(Color.WHITE)
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            labelView.setTypeface(Typeface.DEFAULT_BOLD)
            parent.addView(labelView)
            val valueLabel = TextView(screen.context)
            valueLabel.text = value
            valueLabel.setTextColor(0xFF94A3B8.toInt())
            valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
            val valueLp = LinearLayout.LayoutParams(-2, -2); valueLp.topMargin = screen.dp(2f); valueLp.bottomMargin = screen.dp(6f); valueLabel.layoutParams = valueLp
            parent.addView(valueLabel)
            val input = EditText(screen.context)
            input.setText(currentValue)
            input.hint = placeholder
            input.setHintTextColor(0xFF64748B.toInt())
            input.setTextColor(0xFFFFFFFF.toInt())
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            input.setTypeface(Typeface.MONOSPACE)
            input.setPadding(screen.dp(12f), screen.dp(10f), screen.dp(12f), screen.dp(10f))
            input.minLines = 3
            input.maxLines = 6
            // Top-start gravity keeps text at the top left of the tall multi-line field instead of
            // centring it vertically.
            input.gravity = Gravity.START or Gravity.TOP
            input.background = UiFactory.roundRect(screen.context, 0xCC0B0D17.toInt(), 0x12FFFFFF, 13f, 1f)
            val inputLp = LinearLayout.LayoutParams(-1, -2); inputLp.bottomMargin = screen.dp(12f); input.layoutParams = inputLp
            parent.addView(input)
            return input
        }

        /**
         * Мини-карточка с подписью и значением.
         * Возвращает (container, valueView), где valueView — TextView для обновления текста.
         */
        fun createStatBox(screen: SubscriptionScreen, label: String, value: String, valueColor: Int, gap: Float): Pair<LinearLayout, TextView> {
            val container = LinearLayout(screen.context)
            container.orientation = LinearLayout.VERTICAL
            container.gravity = Gravity.CENTER_HORIZONTAL
            container.setPadding(screen.dp(8f), screen.dp(12f), screen.dp(8f), screen.dp(12f))
            container.background = UiFactory.roundRect(screen.context, 0xCC0E101C.toInt(), 0x12FFFFFF, 15f, 1f)
            val containerParams = LinearLayout.LayoutParams(0, -2, 1f)
            // The gap is the end margin, so three boxes with gaps 8, 8 and 0 fill the row with
            // even spacing.
            containerParams.marginEnd = screen.dp(gap)
            container.layoutParams = containerParams

            val labelView = TextView(screen.context)
            labelView.text = label
            labelView.gravity = Gravity.CENTER
            labelView.setTextColor(0xFF94A3B8.toInt())
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            labelView.includeFontPadding = false
            labelView.layoutParams = LinearLayout.LayoutParams(-2, -2)
            container.addView(labelView)

            val valueView = TextView(screen.context)
            valueView.text = value
            valueView.gravity = Gravity.CENTER
            valueView.setTextColor(valueColor)
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            valueView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            valueView.maxLines = 1
            valueView.includeFontPadding = false
            val valueLp = LinearLayout.LayoutParams(-2, -2); valueLp.topMargin = screen.dp(4f); valueView.layoutParams = valueLp
            container.addView(valueView)

            return Pair(container, valueView)
        }

        /**
         * Колонка по центру: заголовок и подпись под ним.
         */
        fun createTitleBlock(screen: SubscriptionScreen, title: String, statusText: String): Triple<LinearLayout, TextView, TextView> {
            val container = LinearLayout(screen.context)
            container.orientation = LinearLayout.VERTICAL
            container.gravity = Gravity.CENTER
            // Each block has weight 1 and full height, so two blocks split the mode row in half.
            // The text colours are left unset here, and bindSpeedCard sets them.
            container.layoutParams = LinearLayout.LayoutParams(0, -1, 1f)

            val titleView = TextView(screen.context)
            titleView.text = title
            titleView.gravity = Gravity.CENTER
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            titleView.setTypeface(Typeface.DEFAULT_BOLD)
            titleView.includeFontPadding = false
            titleView.layoutParams = LinearLayout.LayoutParams(-2, -2)

            val statusView = TextView(screen.context)
            statusView.text = statusText
            statusView.gravity = Gravity.CENTER
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            statusView.includeFontPadding = false
            val statusLp = LinearLayout.LayoutParams(-2, -2); statusLp.topMargin = screen.dp(2f); statusView.layoutParams = statusLp

            container.addView(titleView)
            container.addView(statusView)
            return Triple(container, titleView, statusView)
        }

        /**
         * Раскраска speed-карты по числу потоков:
         * 0..6   → ЭКОНОМ
         * 7..13  → ОПТИМУМ
         * 14..17 → УСКОРЕННЫЙ
         * > 17   → ТУРБО
         */
        fun bindSpeedCard(
            ticksFromTop: Ref.IntRef,
            card: LinearLayout,
            screen: SubscriptionScreen,
            titleText: TextView,
            countText: TextView,
            unitText: TextView,
            forecastText: TextView,
            mode: Ref.ObjectRef<String>,
            speedBar: SeekBar,
            udpMode: LinearLayout,
            udpTitle: TextView,
            udpSub: TextView,
            tcpMode: LinearLayout,
            tcpTitle: TextView,
            tcpSub: TextView
        ) {
            // The bands test the thread count in order, with limits 6, 13 and 17. Because the
            // SeekBar range is 1..20, the lowest band covers 1..6 and the top band covers 18..20.
            val titleStr: String
            val accent: Int
            val stroke: Int
            when {
                ticksFromTop.element <= 6  -> { titleStr = "ЭКОНОМ";       accent = 0xFF10B981.toInt(); stroke = 0x4710B981 }
                ticksFromTop.element <= 13 -> { titleStr = "ОПТИМУМ";      accent = 0xFFA855F7.toInt(); stroke = 0x52A855F7 }
                ticksFromTop.element <= 17 -> { titleStr = "УСКОРЕННЫЙ";   accent = 0xFF6366F1.toInt(); stroke = 0x596366F1 }
                else                            -> { titleStr = "ТУРБО";          accent = 0xFFF59E0B.toInt(); stroke = 0x57F59E0B }
            }
            // This is just the screen's context, kept under another name and used for the mode box
            // backgrounds below.
            val speedPath = screen.context
            // The card stroke follows the band, so the outline colour changes together with the
            // title.
            card.background = UiFactory.roundRect(screen.context, 0xD60E101C.toInt(), stroke, 20f, 1f)

            titleText.text = titleStr
            titleText.setTextColor(accent)

            countText.text = ticksFromTop.element.toString()
            // The noun follows the Russian plural rule. For example, 1 gives "поток", 3 gives
            // "потока", and 5, 12 or 14 give "потоков". The 11..14 check comes first, so 11 takes
            // "потоков", not "поток".
            val noun = when {
                ticksFromTop.element % 100 in 11..14 -> "потоков"
                ticksFromTop.element % 10 == 1 -> "поток"
                ticksFromTop.element % 10 in 2..4 -> "потока"
                else -> "потоков"
            }
            unitText.text = noun

            // Прогноз скорости: потоки × 1.5 для UDP или × 1.1 иначе, с округлением до десятых
            val mbit = (ticksFromTop.element * (if (mode.element == "udp") 1.5 else 1.1) * 10.0).roundToInt() / 10.0
            // A whole result shows without ".0". So 24.0 prints as "~24 Мб/с", while 7.7 prints as
            // "~7.7 Мб/с".
            forecastText.text = if (mbit % 1.0 == 0.0) "~${mbit.toInt()} Мб/с" else "~$mbit Мб/с"
            forecastText.setTextColor(accent)

            // Gradient SeekBar
            val trackBg = GradientDrawable()
            trackBg.shape = GradientDrawable.RECTANGLE
            trackBg.cornerRadius = UiFactory.dpToPxFloat(screen.context, 999f)
            trackBg.setColor(0x28FFFFFF)
            trackBg.setSize(-1, screen.dp(5f))
            val trackFg = GradientDrawable()
            trackFg.shape = GradientDrawable.RECTANGLE
            trackFg.cornerRadius = UiFactory.dpToPxFloat(screen.context, 999f)
            trackFg.setColor(accent)
            trackFg.setSize(-1, screen.dp(5f))
            // The fill is wrapped in a horizontal ClipDrawable anchored at the start, so the
            // SeekBar's level reveals only the part up to the thumb. The two layer ids tell the
            // SeekBar which layer is the background and which is the progress.
            val layered = LayerDrawable(arrayOf<Drawable>(trackBg, ClipDrawable(trackFg, Gravity.START, ClipDrawable.HORIZONTAL)))
            layered.setId(0, android.R.id.background)
            layered.setId(1, android.R.id.progress)
            // The same 7dp inset at top and bottom of both layers draws the track as a thin line
            // centred inside the taller SeekBar.
            val verticalInset = screen.dp(7f)
            layered.setLayerInset(0, 0, verticalInset, 0, verticalInset)
            layered.setLayerInset(1, 0, verticalInset, 0, verticalInset)
            // A new drawable is set on every call, so the track colour follows the current band.
            speedBar.progressDrawable = layered
            val thumb = GradientDrawable()
            thumb.shape = GradientDrawable.OVAL
            thumb.setSize(screen.dp(20f), screen.dp(20f))
            thumb.setColor(accent)
            // The white outline is at least one pixel wide, so it stays visible on low-density
            // screens.
            thumb.setStroke(if (screen.dp(2.5f) >= 1) screen.dp(2.5f) else 1, 0xFFF8FAFC.toInt())
            speedBar.thumb = thumb

            // Переключатель режима — активный вариант выделяется фоном
            val udpActive = mode.element == "udp"
            udpMode.background = if (udpActive) UiFactory.accentGradientBox(speedPath, 11f) else null
            udpTitle.setTextColor(if (udpActive) Color.WHITE else 0xFF94A3B8.toInt())
            udpSub.setTextColor(if (udpActive) 0xFFCBD5E1.toInt() else 0xFF64748B.toInt())

            val tcpActive = mode.element == "tcp"
            tcpMode.background = if (tcpActive) UiFactory.accentGradientBox(speedPath, 11f) else null
            tcpTitle.setTextColor(if (tcpActive) Color.WHITE else 0xFF94A3B8.toInt())
            tcpSub.setTextColor(if (tcpActive) 0xFFCBD5E1.toInt() else 0xFF64748B.toInt())
        }
    }
}
