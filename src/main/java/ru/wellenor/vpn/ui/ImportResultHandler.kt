/*
 * Reports a link import result. On success it hides the input and clears loading; on failure it
 * shows the message in the error view, or a generic invalid-link text when the message is null.
 */
package ru.wellenor.vpn.ui

import android.view.View
import android.widget.TextView

class ImportResultHandler(private val screen: SubscriptionScreen, private val errorSlot: TextView) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, errorMessage: String?) {
        if (success) {
            screen.showInput = false
            screen.host.setLoading(false)
        } else {
            errorSlot.setText(errorMessage ?: "Некорректная ссылка")
            errorSlot.setTextColor(-680437)
            errorSlot.setVisibility(View.VISIBLE)
        }
    }
}
