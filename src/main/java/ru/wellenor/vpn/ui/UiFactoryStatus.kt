package ru.wellenor.vpn.ui

import android.app.AlertDialog
import android.content.Context

/**
 * Status notices built for a screen: a plain dialog with a title, a message and one OK button.
 */
object UiFactoryStatus {

    /** Shows [title] and [message] in a dialog; a context that can no longer host a window shows nothing. */
    @JvmStatic
    fun showNotice(ctx: Context, title: String, message: String) {
        try {
            AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        } catch (_: Exception) {
        }
    }
}
