/*
 * Handles clicks on the onboarding screen of MainActivity, with one listener class whose behaviour
 * is chosen by the action code given at construction. Each branch works on state owned by the
 * activity: the URL input field, the onboarding status text, the camera permission launcher and
 * the apply button. Paste fills that input field from the clipboard, and apply reads the same
 * field back, so the two branches meet only through the activity's view.
 */
package ru.wellenor.vpn

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat

class OnboardClickListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // action 0: paste, 1: scan, 2: openTelegramBot, anything else: apply
        when (action) {
            0 -> {
                // PASTE
                try {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    if (clipboard.hasPrimaryClip() && clipboard.primaryClip != null) {
                        val clip = clipboard.primaryClip!!
                        if (clip.itemCount > 0) {
                            // Only the first clip item is used, and its text is read through a
                            // second primaryClip lookup; an item with no text gives null and is
                            // handled like empty text.
                            val text = clipboard.primaryClip!!.getItemAt(0).text
                            val t = text?.toString()?.trim()
                            // Trimming first means a clipboard holding only whitespace counts as
                            // empty and falls through to the toast below.
                            if (!t.isNullOrEmpty()) {
                                activity.etOnboardUrl.setText(t)
                                activity.showOnboardStatus(false, "Ссылка вставлена! Нажмите «Активировать и войти».")
                                return
                            }
                            Toast.makeText(activity, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    // Reached when there is no primary clip or when the clip has zero items.
                    Toast.makeText(activity, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any exception while reading the clipboard ends here with a toast, so the
                    // click never crashes the activity.
                    Toast.makeText(activity, "Не удалось прочитать буфер обмена", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                // SCAN
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    activity.scanQrCode()
                } else {
                    // Without the camera permission the scanner is not started here. The
                    // permission request is launched instead.
                    activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
            2 -> {
                activity.openTelegramBot()
            }
            else -> {
                // APPLY
                // Animate the apply button
                activity.btnOnboardApply.animate()
                    .scaleX(0.96f).scaleY(0.96f).setDuration(70)
                    .withEndAction { activity.btnOnboardApply.animate().scaleX(1f).scaleY(1f).setDuration(70).start() }
                    .start()
                val urlInput = activity.etOnboardUrl
                val text = urlInput.text.toString().trim()
                // The status call passes true here but false after a successful paste; text of
                // only spaces is rejected by this check too.
                if (text.isEmpty()) {
                    activity.showOnboardStatus(true, "Пожалуйста, вставьте ссылку на подписку!")
                } else {
                    activity.applyOnboardingUrl(MainActivity.normalizeUrl(text))
                }
            }
        }
    }
}
