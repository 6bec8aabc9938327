/*
 * Formats one Byte as two lowercase hex digits.
 */
package unnamed

internal object ByteToHex : (Byte) -> CharSequence {
    override operator fun invoke(byte: Byte): CharSequence =
        String.format("%02x", byte)
}
