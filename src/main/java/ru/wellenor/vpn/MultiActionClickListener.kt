/*
 * Handles clicks for four different jobs, with the job picked by the mode value. The four untyped
 * slots are cast in onClick to whatever that mode expects. Mode 0 restarts an update download and
 * mode 1 cancels a running one; both work through the update fields and methods of MainActivity.
 * Mode 2 saves custom routing rules and any other mode toggles one app in a selection set.
 */
package ru.wellenor.vpn

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import okhttp3.Call
import ru.wellenor.vpn.ui.CustomRulesEditor
import ru.wellenor.vpn.util.StorageUtils

/**
 * The slot types are checked only at click time, so a listener built with the wrong objects for
 * its mode throws ClassCastException when clicked.
 */
class MultiActionClickListener(
    private val primary: Any,
    private val secondary: Any?,
    private val tertiary: Any?,
    private val quaternary: Any?,
    private val mode: Int,
) : View.OnClickListener {

    // Cancel button of the update download dialog
    constructor(activity: MainActivity, call: Call, dialog: TrackedDialog, targetApk: File) :
        this(dialog, activity, call, targetApk, 1)

    override fun onClick(v: View?) {
        // Any mode other than 0, 1 or 2 falls through to the app toggle branch.
        when (mode) {
            0 -> {
                val dialog = primary as Dialog
                val activity = secondary as MainActivity
                val url = tertiary as String
                val sha = quaternary as String
                dialog.dismiss()
                try {
                    // Removes any leftover cached update file before downloading again; a failed
                    // delete is ignored and the download still starts.
                    File(activity.cacheDir, "WelleNor-Update.apk").delete()
                } catch (_: Exception) {}
                activity.downloadUpdate(url, "1.0.108", sha)
            }
            1 -> {
                val activity = secondary as MainActivity
                val dialog = primary as Dialog
                val call = tertiary as Call
                val tempFile = quaternary as File
                // Clears the activity's update state before cancelling, so the activity no longer
                // holds this call or dialog once they are stopped.
                activity.updateInProgress = false
                activity.updateCall = null
                activity.updateDialog = null
                call.cancel()
                dialog.dismiss()
                try { tempFile.delete() } catch (_: Exception) {}
            }
            2 -> {
                val rulesEditor = primary as CustomRulesEditor
                val eDirect = secondary as EditText
                val eProxy = tertiary as EditText
                val eBlock = quaternary as EditText
                val host = rulesEditor.host
                val qrCallback = host.vpnController
                // A null or blank field is stored as an empty string.
                val direct = eDirect.text?.toString()?.trim() ?: ""
                val proxy = eProxy.text?.toString()?.trim() ?: ""
                val block = eBlock.text?.toString()?.trim() ?: ""
                val activity = qrCallback.activity
                // The routing mode is set to custom and prev_routing_mode is removed, all in one
                // apply.
                StorageUtils.getSafePrefs(activity).edit()
                    .putString("routing_mode", "custom")
                    .remove("prev_routing_mode")
                    .putString("custom_direct", direct)
                    .putString("custom_proxy", proxy)
                    .putString("custom_block", block)
                    .apply()
                StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                MainActivity.showStatus(qrCallback.activity, "Свои правила сохранены", true)
                
                // Restarts the VPN only if it is already running, so the saved rules take effect
                // without turning it on.
                if (activity.vpnActive) {
                    activity.startVpn()
                }
                host.navigateBack()
            }
            else -> {
                val selectedPackages = primary as MutableSet<String>
                val app = secondary as AppInfoItem
                val holder = tertiary as ru.wellenor.vpn.ui.AppHolder
                val tvSelectedCount = quaternary as TextView
                if (selectedPackages.contains(app.packageName)) {
                    selectedPackages.remove(app.packageName)
                } else {
                    selectedPackages.add(app.packageName)
                }
                // The checkbox state is read back from the set after the toggle. For example, a
                // package already in the set is removed, the box is unchecked and the count drops
                // by one.
                holder.checkBox.isChecked = selectedPackages.contains(app.packageName)
                tvSelectedCount.text = "Выбрано: ${selectedPackages.size} прил."
            }
        }
    }
}
