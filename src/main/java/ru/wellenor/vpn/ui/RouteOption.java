/*
 * A fixed value describing one route entry: an id, a title, a description, an icon resource, an
 * accent and an optional NavTab target. equals, hashCode and toString each use all six fields, so
 * two options with the same fields are interchangeable as map keys or list entries.
 */
package ru.wellenor.vpn.ui;

import format.TextFormatter;
import kotlin.jvm.internal.Intrinsics;

public final class RouteOption {

    public final String routeId;

    public final String title;
    public final int iconRes;
    public final int accent;
    /**
     * May be null. hashCode counts a null here as 0, and equals compares this field with ==.
     */
    public final NavTab subScreen;

    public final String description;

    public RouteOption(String routeId, String title, String description, int iconRes, int accent, NavTab subScreen) {
        // Only description is checked for null here. The other references are stored as given.
        Intrinsics.checkNotNullParameter(description, "desc");
        this.routeId = routeId;
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
        this.accent = accent;
        this.subScreen = subScreen;
    }

    @Override
    public final int hashCode() {
        // Calling routeId.hashCode() here means routeId must not be null when hashing. equals, by
        // contrast, compares it through Intrinsics.areEqual, which accepts null.
        int hashCode = (Integer.hashCode(this.iconRes) + TextFormatter.hashCombine(this.description, TextFormatter.hashCombine(this.title, this.routeId.hashCode() * 31, 31), 31)) * 31;
        int accent = this.accent;
        int i = (Integer.hashCode(accent) + hashCode) * 31;
        NavTab navTab = this.subScreen;
        return i + (navTab == null ? 0 : navTab.hashCode());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteOption)) {
            return false;
        }
        RouteOption other = (RouteOption) obj;
        String otherRouteId = other.routeId;
        if (!Intrinsics.areEqual(this.routeId, otherRouteId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, other.description)) {
            return false;
        }
        if (this.iconRes != other.iconRes) {
            return false;
        }
        if (this.accent != other.accent) {
            return false;
        }
        // This returns true only after the id, title, description, icon and accent have all
        // matched.
        return this.subScreen == other.subScreen;
    }

    @Override
    public final String toString() {
        return "RouteOption(id=" + this.routeId + ", title=" + this.title + ", desc=" + this.description + ", iconRes=" + this.iconRes + ", accent=" + this.accent + ", subScreen=" + this.subScreen + ")";
    }
}
