/*
 * Orders indexed servers by country, then puts isCheburnet servers after the others within a
 * country, then compares names cleaned by ScreenFactory.cleanServerName. Both comparisons are
 * case-sensitive String.compareTo, and the index is not consulted.
 */
package ru.wellenor.vpn.ui

import ru.wellenor.vpn.AndroidServer

class ServerSortComparator(
    private val screenFactory: ScreenFactory
) : (IndexedValue<AndroidServer>, IndexedValue<AndroidServer>) -> Int {

    override fun invoke(a: IndexedValue<AndroidServer>, b: IndexedValue<AndroidServer>): Int {
        var compareTo = a.value.country.compareTo(b.value.country)
        if (compareTo == 0) compareTo = if (a.value.isCheburnet != b.value.isCheburnet) if (a.value.isCheburnet) 1 else -1 else ScreenFactory.cleanServerName(a.value.name).compareTo(ScreenFactory.cleanServerName(b.value.name))
        return compareTo
    }
}
