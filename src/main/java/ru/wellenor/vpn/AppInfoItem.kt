/*
 * Holds one installed app's label, package and icon, with a mutable selection flag.
 */
package ru.wellenor.vpn

import android.graphics.drawable.Drawable

data class AppInfoItem(
    val name: String,
    val packageName: String,
    val icon: Drawable?,
    var isSelected: Boolean
)
