/*
 * Reorders inputs by bit reversal first so the in-place butterfly stages leave outputs in natural
 * order; each stage doubles the span, and twiddles advance by one complex multiply per butterfly
 * instead of fresh cos and sin calls.
 */
package com.cyremex.callvault.server.echo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Minimal in-place radix-2 Cooley-Tukey FFT. Requires `re.size == im.size`
 * and a power-of-two size; throws `IllegalArgumentException` otherwise.
 * The inverse transform is scaled by 1/n.
 */
internal object Fft {
    fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        // Example: n = 8 gives 8 and 7 = 0 and passes; n = 6 gives 6 and 5 = 4 and is rejected.
        require(n == im.size && n > 0 && n and (n - 1) == 0) { "FFT size must be a power of two" }
        bitReverse(re, im)
        var size = 2
        while (size <= n) {
            val angle = (if (inverse) 2.0 else -2.0) * PI / size
            val stepRe = cos(angle)
            val stepIm = sin(angle)
            var start = 0
            while (start < n) {
                var twRe = 1.0
                var twIm = 0.0
                val half = size / 2
                for (k in 0 until half) {
                    val evenIndex = start + k
                    val oddIndex = evenIndex + half
                    val oddRe = re[oddIndex] * twRe - im[oddIndex] * twIm
                    val oddIm = re[oddIndex] * twIm + im[oddIndex] * twRe
                    // Both updates need the original even values, so the odd slot must be written
                    // before the even slot is incremented.
                    re[oddIndex] = re[evenIndex] - oddRe
                    im[oddIndex] = im[evenIndex] - oddIm
                    re[evenIndex] += oddRe
                    im[evenIndex] += oddIm
                    val nextRe = twRe * stepRe - twIm * stepIm
                    twIm = twIm * stepRe + twRe * stepIm
                    twRe = nextRe
                }
                start += size
            }
            size = size shl 1
        }
        if (inverse) {
            for (i in 0 until n) { re[i] /= n; im[i] /= n }
        }
    }

    private fun bitReverse(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Advances j as a bit-reversed counter by clearing set bits from the top down, then
            // setting the first clear one; for n = 8, i = 1, 2, 3 give j = 4, 2, 6.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var tmp = re[j]; re[j] = re[i]; re[i] = tmp
                tmp = im[j]; im[j] = im[i]; im[i] = tmp
            }
        }
    }
}
