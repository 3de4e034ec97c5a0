/*
 * One click listener serves three buttons, and the secondary constructor used picks the mode. Each
 * mode's objects sit in untyped payload fields and are cast back in onClick, so the storage order
 * must match the casts. Modes 1 and 2 store their arguments in a different order than they are
 * declared. Mode 1 saves routing settings and may restart the tunnel. Mode 2 validates input and
 * hands it to fetchSubscription with an ImportResultHandler that reports into the given label.
 */
package ru.wellenor.vpn.ui

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.view.View
import kotlin.jvm.internal.Ref
import ru.wellenor.vpn.MainActivity
import ru.wellenor.vpn.SubUrlUpdateAction
import ru.wellenor.vpn.util.StorageUtils

class MultiActionClickListener private constructor(
    val mode: Int,
    val payload1: Any?,
    val payload2: Any?,
    val payload3: Any?
) : View.OnClickListener {

    /**
     * Payload order: selected package set, adapter, counter label.
     */
    constructor(listener: MutableSet<String>, owner: AppListAdapter, span: TextView) :
        this(0, listener, owner, span)

    /**
     * The package set goes to payload1, the app-mode Ref to payload2 and the screen to payload3.
     */
    constructor(appMode: Ref.ObjectRef<String>, listener: MutableSet<String>, owner: SubscriptionScreen) :
        this(1, listener, appMode, owner)

    /**
     * The screen is stored in payload2 and the message label in payload3, the reverse of the
     * parameter order.
     */
    constructor(filter: EditText, owner: TextView, source: SubscriptionScreen) :
        this(2, filter, source, owner)

    override fun onClick(view: View) {
        // 0: clear the app selection, 1: save per-app routing, else: import a subscription key
        when (mode) {
            0 -> {
                val listener = payload1 as MutableSet<String>
                val owner = payload2 as AppListAdapter
                val span = payload3 as TextView
                listener.clear()
                owner.notifyDataSetChanged()
                span.text = "Выбрано: 0 прил."
            }

            1 -> {
                val appMode = payload2 as Ref.ObjectRef<String>
                val listener = payload1 as MutableSet<String>
                val owner = payload3 as SubscriptionScreen
                // In "vpn_selected" mode an empty selection only shows a toast; nothing is saved
                // and the screen stays open.
                if (appMode.element == "vpn_selected" && listener.isEmpty()) {
                    Toast.makeText(owner.context, "Выберите хотя бы одно приложение", Toast.LENGTH_SHORT).show()
                } else {
                    val c = owner.host.vpnController
                    val mode = appMode.element
                    // Sets routing_mode to "apps" and removes prev_routing_mode. The stored set is
                    // a HashSet copy, so later changes to the live selection do not alter the
                    // saved value.
                    StorageUtils.getSafePrefs(c.activity).edit().putString("routing_mode", "apps").remove("prev_routing_mode").putString("app_routing_mode", mode).putStringSet("app_routing_packages", HashSet(listener)).apply()
                    StorageUtils.syncEssentialKeysToDeviceProtectedStorage(c.activity)
                    c.activity.showStatus("Список приложений сохранён (${listener.size})", true)
                    // startVpn is called again only while the tunnel is already active; otherwise
                    // the new list is just saved.
                    if (c.activity.vpnActive) {
                        c.activity.startVpn()
                    }
                    owner.host.navigateBack()
                }
            }

            else -> {
                val filter = payload1 as EditText
                val owner = payload3 as TextView
                val source = payload2 as SubscriptionScreen
                // Null text becomes an empty string, so both blank and whitespace-only input show
                // the prompt.
                val raw = filter.text?.toString()?.trim() ?: ""
                if (raw.isEmpty()) {
                    owner.text = "Введите ссылку или токен подписки"
                    owner.visibility = View.VISIBLE
                } else {
                    owner.text = "Проверка ключа..."
                    owner.setTextColor(0xFF94A3B8.toInt())
                    owner.visibility = View.VISIBLE
                    val c = source.host.vpnController
                    val callback = ImportResultHandler(source, owner)
                    val url = MainActivity.normalizeUrl(raw)
                    // A URL rejected by isSafeUrl is reported through the same handler as a failed
                    // import, and no fetch is made.
                    if (!MainActivity.isSafeUrl(url)) {
                        callback.invoke(false, "Небезопасная ссылка (HTTPS, VLESS или CSQTT)")
                    } else {
                        c.activity.fetchSubscription(url, false, SubUrlUpdateAction(c.activity, url, callback))
                    }
                }
            }
        }
    }
}
