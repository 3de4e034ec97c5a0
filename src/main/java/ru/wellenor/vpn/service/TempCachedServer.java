/*
 * Immutable value record for a cached server entry: index, name, address, port, raw JSON text and
 * three boolean flags. equals covers all eight fields, so two entries that differ only in rawJson
 * or in one flag are unequal. hashCode and toString use the same fields. port has no getter and is
 * read through its public field.
 */
package ru.wellenor.vpn.service;

import format.TextFormatter;
import kotlin.jvm.internal.Intrinsics;

public final class TempCachedServer {
    public final String address;
    public final int index;
    public final boolean isCheburnet;
    public final boolean isDirect;
    public final boolean isWhitelist;
    public final String name;
    public final int port;
    public final String rawJson;

    public TempCachedServer(int index, String name, String address, int port, String rawJson, boolean isWhitelist, boolean isCheburnet, boolean isDirect) {
        this.index = index;
        this.name = name;
        this.address = address;
        this.port = port;
        this.rawJson = rawJson;
        this.isWhitelist = isWhitelist;
        this.isCheburnet = isCheburnet;
        this.isDirect = isDirect;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TempCachedServer)) {
            return false;
        }
        TempCachedServer other = (TempCachedServer) obj;
        // The three strings are compared with Intrinsics.areEqual, under which two nulls count as
        // equal. The remaining fields are compared with ==.
        return this.index == other.index && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.address, other.address) && this.port == other.port && Intrinsics.areEqual(this.rawJson, other.rawJson) && this.isWhitelist == other.isWhitelist && this.isCheburnet == other.isCheburnet && this.isDirect == other.isDirect;
    }

    public final String getAddress() {
        return this.address;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getName() {
        return this.name;
    }

    public final String getRawJson() {
        return this.rawJson;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order index, name, address, port, rawJson,
        // then isWhitelist, isCheburnet and isDirect. It uses the same fields as equals, so equal
        // entries hash alike as long as hashCombine depends only on its arguments.
        return Boolean.hashCode(this.isDirect) + ((Boolean.hashCode(this.isCheburnet) + ((Boolean.hashCode(this.isWhitelist) + TextFormatter.hashCombine(this.rawJson, (Integer.hashCode(this.port) + TextFormatter.hashCombine(this.address, TextFormatter.hashCombine(this.name, Integer.hashCode(this.index) * 31, 31), 31)) * 31, 31)) * 31)) * 31);
    }

    public final boolean isCheburnet() {
        return this.isCheburnet;
    }

    public final boolean isDirect() {
        return this.isDirect;
    }

    public final boolean isWhitelist() {
        return this.isWhitelist;
    }

    @Override
    public final String toString() {
        // The label reads TempCachedSrv rather than the class name, and rawJson is printed in
        // full.
        return "TempCachedSrv(index=" + this.index + ", name=" + this.name + ", address=" + this.address + ", port=" + this.port + ", rawJson=" + this.rawJson + ", isWhitelist=" + this.isWhitelist + ", isCheburnet=" + this.isCheburnet + ", isDirect=" + this.isDirect + ")";
    }
}
