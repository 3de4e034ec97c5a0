/*
 * Adapts a list of app entries to rows showing icon, name, package name and a checkbox, and
 * recycles rows through an AppHolder kept in each row's tag. The checked state comes from
 * membership in the shared selectedPackages set at bind time. Row taps go to
 * MultiActionClickListener with the holder and status view. Icons come from an LruCache keyed by
 * package name, and a miss submits a PingTask with the package manager, handler and holder.
 */
package ru.wellenor.vpn.ui

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import ru.wellenor.vpn.AppInfoItem
import ru.wellenor.vpn.R
import ru.wellenor.vpn.MultiActionClickListener
import ru.wellenor.vpn.PingTask

class AppListAdapter(private val items: ArrayList<AppInfoItem>, private val host: SubscriptionScreen, private val selectedPackages: Set<String>, private val iconCache: LruCache<String, Drawable>, private val executor: ExecutorService, private val packageManager: PackageManager, private val handler: Handler, private val statusView: TextView) : BaseAdapter() {
    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * Ids are plain positions, so they change if the list is reordered.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(index: Int, view: View?, parent: ViewGroup): View {
        val item = items[index]
        // A view is reused only if it is a LinearLayout tagged with an AppHolder; anything else,
        // including null on first use, gets a freshly built row.
        val convertView = if (view !is LinearLayout || view.tag !is AppHolder) {
            val h = host
            val iconView = ImageView(h.context)
            iconView.setLayoutParams(LinearLayout.LayoutParams(h.dp(34f), h.dp(34f)).apply { this.setMarginEnd(h.dp(10f)) })
            val layout = LinearLayout(h.context)
            layout.setOrientation(LinearLayout.VERTICAL)
            layout.setLayoutParams(LinearLayout.LayoutParams(0, -2, 1f))
            val nameText = TextView(h.context).apply { setTextColor(-1); setTextSize(2, 13f); setTypeface(Typeface.DEFAULT_BOLD); setMaxLines(1); setEllipsize(TextUtils.TruncateAt.END) }
            val summaryText = TextView(h.context).apply { setTextColor(-10193781); setTextSize(2, 10.5f); setMaxLines(1); setEllipsize(TextUtils.TruncateAt.END) }
            layout.addView(nameText); layout.addView(summaryText)
            // The checkbox neither clicks nor takes focus, so taps fall through to the row's
            // listener and the box only mirrors the selection.
            val checkBox = CheckBox(h.context).apply { setClickable(false); setFocusable(false); setButtonTintList(ColorStateList.valueOf(-5745161)) }
            val container = LinearLayout(h.context)
            container.setOrientation(LinearLayout.HORIZONTAL)
            container.setGravity(16)
            container.setPadding(h.dp(10f), h.dp(8f), h.dp(8f), h.dp(8f))
            container.addView(iconView); container.addView(layout); container.addView(checkBox)
            val holder = AppHolder(iconView, nameText, summaryText, checkBox)
            container.setTag(holder)
            container
        } else view
        val holder = convertView.tag as AppHolder
        // Holders move between positions, so the package a row now shows is recorded on every bind
        // before the icon work starts.
        holder.packageName = item.packageName
        holder.name.setText(item.name)
        holder.summary.setText(item.packageName)
        holder.checkBox.setChecked(selectedPackages.contains(item.packageName))
        val cachedIcon = iconCache.get(item.packageName) as Drawable?
        if (cachedIcon != null) {
            holder.icon.setImageDrawable(cachedIcon)
        } else {
            // Placeholder until the icon is loaded in the background and cached by package name
            holder.icon.setImageResource(R.drawable.ic_apps_grid)
            executor.execute(PingTask(packageManager, item.packageName, iconCache, handler, holder, 3))
        }
        // A new listener is attached on each bind so it refers to the current item and holder, not
        // the row's previous occupant.
        convertView.setOnClickListener(MultiActionClickListener(selectedPackages, item, holder, statusView, 3))
        return convertView
    }
}
