/*
 * Groups one NavTab value with the four views of its dock entry: a frame container, an indicator,
 * an icon and a label. Equality, hashing and the text form cover all five fields.
 */
package ru.wellenor.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class DockItem {
    public final NavTab screen;
    public final FrameLayout container;
    public final View indicator;
    public final ImageView icon;
    public final TextView label;

    public DockItem(NavTab screen, FrameLayout container, View indicator, ImageView icon, TextView label) {
        // Only screen is null-checked; the four view arguments are stored as passed.
        Intrinsics.checkNotNullParameter(screen, "screen");
        this.screen = screen;
        this.container = container;
        this.indicator = indicator;
        this.icon = icon;
        this.label = label;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DockItem)) return false;
        DockItem that = (DockItem) other;
        // Enum constants are singletons, so an identity comparison is enough for screen; the views
        // go through null-safe equality.
        if (this.screen != that.screen) return false;
        if (!Intrinsics.areEqual(this.container, that.container)) return false;
        if (!Intrinsics.areEqual(this.indicator, that.indicator)) return false;
        if (!Intrinsics.areEqual(this.icon, that.icon)) return false;
        return Intrinsics.areEqual(this.label, that.label);
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold as AppHolder: screen is weighted by 31^4 and label is added
        // last, unweighted.
        return this.label.hashCode() + ((this.icon.hashCode() + ((this.indicator.hashCode() + ((this.container.hashCode() + (this.screen.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "DockItem(screen=" + this.screen + ", container=" + this.container + ", indicator=" + this.indicator + ", icon=" + this.icon + ", label=" + this.label + ")";
    }
}
