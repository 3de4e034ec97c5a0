/*
 * Wraps a value in double quotes without escaping, e.g. abc becomes "abc", for use as a string
 * transform.
 */
package ru.wellenor.vpn.service

internal object QuotingTransform : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = "\"$value\""
}
