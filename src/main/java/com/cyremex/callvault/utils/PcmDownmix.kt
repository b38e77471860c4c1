package com.cyremex.callvault.utils

internal object PcmDownmix {
    // Averages interleaved 16-bit LE stereo into mono with (a+b)/2, truncating
    // toward zero. Returns the number of MONO bytes written to dst, which must
    // hold at least srcLen / 2.
    fun stereoToMono(src: ByteArray, srcLen: Int, dst: ByteArray): Int {
        var o = 0
        var i = 0
        // Trailing bytes short of a full 4-byte frame are ignored.
        while (i + 3 < srcLen) {
            // The high byte is sign-extended and the low byte masked, giving a signed sample.
            val l = (((src[i].toInt() and 0xFF) or (src[i + 1].toInt() shl 8)).toShort()).toInt()
            val r = (((src[i + 2].toInt() and 0xFF) or (src[i + 3].toInt() shl 8)).toShort()).toInt()
            // For -3 and 0 this gives -1, not -2.
            val m = ((l + r) / 2).toShort().toInt() // (a+b)/2 truncates toward zero
            dst[o] = (m and 0xFF).toByte()
            dst[o + 1] = ((m shr 8) and 0xFF).toByte()
            o += 2
            i += 4
        }
        return o
    }
}
