/*
 * Bundles an icon view, two text views and a check box with a package-name string; equality,
 * hashing and the text form all cover all five fields.
 */
package ru.wellenor.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class AppHolder {
    public final ImageView icon;
    public final TextView name;
    public final TextView summary;
    public final CheckBox checkBox;
    /**
     * The only mutable field, starting empty. Reassigning it changes equals and hashCode, so a
     * holder must not be changed while it is a key in a hash-based collection.
     */
    public String packageName;

    public AppHolder(ImageView icon, TextView name, TextView summary, CheckBox checkBox) {
        this.icon = icon;
        this.name = name;
        this.summary = summary;
        this.checkBox = checkBox;
        this.packageName = "";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppHolder)) return false;
        AppHolder that = (AppHolder) other;
        if (!Intrinsics.areEqual(this.icon, that.icon)) return false;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.summary, that.summary)) return false;
        if (!Intrinsics.areEqual(this.checkBox, that.checkBox)) return false;
        return Intrinsics.areEqual(this.packageName, that.packageName);
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 from icon to packageName, so icon's hash is weighted
        // by 31^4 and packageName's is added unweighted.
        return this.packageName.hashCode() + ((this.checkBox.hashCode() + ((this.summary.hashCode() + ((this.name.hashCode() + (this.icon.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Holder(iv=" + this.icon + ", tvN=" + this.name + ", tvP=" + this.summary + ", chk=" + this.checkBox + ", pkg=" + this.packageName + ")";
    }
}
