package ru.wellenor.vpn.util

import android.content.Context
import android.os.Process

/**
 * Integrity gate: the code must run as the app it was built for. When the running package is not
 * ours (a repackaged or injected copy), the process is ended.
 */
object SecurityGuard {
    private const val PACKAGE = "ru.wellenor.vpn"

    @JvmStatic
    fun checkOrDie(context: Context): Boolean {
        val intact = context.packageName == PACKAGE &&
            context.applicationInfo.packageName == PACKAGE &&
            SecurityGuard::class.java.name.startsWith("$PACKAGE.")
        if (!intact) {
            Process.killProcess(Process.myPid())
        }
        return intact
    }
}
