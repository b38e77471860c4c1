/*
 * Estimates how far the near signal trails the far reference by PHAT-weighted cross-correlation:
 * both are zero-padded into reused buffers, transformed by Fft, multiplied spectrum by spectrum,
 * transformed back, and searched for the strongest lag in [minLag, maxLag].
 */
package com.cyremex.callvault.server.echo

import kotlin.math.abs
import kotlin.math.sqrt

internal class EchoLagEstimator(
    private val size: Int,
    private val minLag: Int,
    private val maxLag: Int,
) {
    /**
     * Twice size so inputs up to size samples correlate without circular wrap; size * 2 must be a
     * power of two for Fft.
     */
    private val nRe = DoubleArray(size * 2)
    private val nIm = DoubleArray(size * 2)
    private val fRe = DoubleArray(size * 2)
    private val fIm = DoubleArray(size * 2)

    // Null if the far reference is too quiet to trust.
    fun estimate(near: DoubleArray, far: DoubleArray, minFarRms: Double): Estimate? {
        if (rms(far) < minFarRms) return null
        // The buffers persist between calls, so stale samples must be cleared first.
        nRe.fill(0.0); nIm.fill(0.0); fRe.fill(0.0); fIm.fill(0.0)
        near.copyInto(nRe); far.copyInto(fRe)
        Fft.transform(nRe, nIm, false)
        Fft.transform(fRe, fIm, false)
        for (i in nRe.indices) {
            val cr = nRe[i] * fRe[i] + nIm[i] * fIm[i]             // N * conj(F)
            val ci = nIm[i] * fRe[i] - nRe[i] * fIm[i]
            val mag = sqrt(cr * cr + ci * ci) + 1e-12              // PHAT weighting
            nRe[i] = cr / mag; nIm[i] = ci / mag
        }
        Fft.transform(nRe, nIm, true)
        var best = minLag; var zeroMean = 0.0
        for (k in minLag..maxLag) {
            zeroMean += nRe[k] * nRe[k]
            if (abs(nRe[k]) > abs(nRe[best])) best = k
        }
        // Example: five lags whose squares sum to 0.05 give a floor of 0.1, so a 0.5 peak scores
        // prominence 5.
        val floor = sqrt(zeroMean / (maxLag - minLag + 1)) + 1e-12
        return Estimate(best, abs(nRe[best]), abs(nRe[best]) / floor)
    }

    private fun rms(x: DoubleArray): Double {
        var s = 0.0; for (v in x) s += v * v
        return sqrt(s / x.size)
    }

    // [prominence] is the peak relative to the RMS of the correlation over the searched lag range.
    data class Estimate(val lag: Int, val peak: Double, val prominence: Double)
}
