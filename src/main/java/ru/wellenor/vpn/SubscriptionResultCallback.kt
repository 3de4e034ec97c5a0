/*
 * Handles the result of loading a subscription on the UI thread. The apply button is re-enabled in
 * both cases. On success it stores the URL, marks the key valid, persists both and schedules the
 * home screen 300 ms later. On failure it shows an error status. The companion gives static entry
 * points for the result and for the delayed follow-up.
 */
package ru.wellenor.vpn

import android.widget.Toast
import ru.wellenor.vpn.util.StorageUtils

class SubscriptionResultCallback(private val activity: MainActivity, private val url: String) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        activity.runOnUiThread {
            // Any UI work is skipped once the activity is finishing or destroyed, since the result
            // can arrive after the user has left.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            // The button is restored before the branch so a failed load can be retried.
            activity.btnOnboardApply.isEnabled = true
            activity.btnOnboardApply.alpha = 1.0f
            if (success) {
                activity.subUrl = url
                activity.hasValidKey = true
                // The URL is written through the safe prefs first, then the essential keys are
                // copied to device-protected storage.
                StorageUtils.getSafePrefs(activity).edit().putString("sub_url", activity.subUrl).apply()
                StorageUtils.syncEssentialKeysToDeviceProtectedStorage(activity)
                activity.showOnboardStatus(false, "Подписка активирована!")
                Toast.makeText(activity, "Подписка успешно активирована!", Toast.LENGTH_SHORT).show()
                activity.mainHandler.postDelayed(MainActivityActionTask(activity, 11), 300L)
            } else {
                // A null error falls back to the generic load-failure text.
                activity.showOnboardStatus(true, "Ошибка: " + (error ?: "Не удалось загрузить серверы"))
            }
        }
    }

    companion object {
        /** The result on the UI thread, as NotificationBanner kind 1 delivers it. */
        @JvmStatic
        fun applyResult(activity: MainActivity, success: Boolean, url: String, error: String?) =
            SubscriptionResultCallback(activity, url).invoke(success, error)

        /** Opens the home pages 300 ms after activation (MainActivityActionTask 11). */
        @JvmStatic
        fun resumeUi(activity: MainActivity) {
            // The state is checked again because the 300 ms delay may outlive the activity.
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.completeOnboarding(true)
                activity.refreshMainScreen()
            }
        }
    }
}
