package ru.wellenor.vpn

/** Форматирует байт в hex-строку. */
object HexByteFormatter : ((Byte) -> CharSequence) {
    /**
     * Produces two lowercase hex digits. A negative byte is formatted as unsigned, so -1 becomes
     * "ff".
     */
    override fun invoke(b: Byte): CharSequence = String.format("%02x", b)
}
