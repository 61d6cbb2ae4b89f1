package kr.cyvivan.wearable.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/** A rough direction estimate to what we're tracking. */
data class Bearing(
    val degrees: Double,
    val contrastDb: Double, // strongest vs weakest compass bin (>=5dB accepted)
    val quality: BearingQuality,
)

fun normalizeDegrees(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0

/**
 * Estimate a bearing using a power-weighted average direction vector.
 * Returns null when the samples are too thin or the pattern is too
 * ambiguous to trust.
 */
fun estimateBearing(means: List<Double?>): Bearing? {
    val count = means.size
    // Ceiling of two thirds: with 8 bins at least 6 must have a reading.
    val minSamples = (count * 2 + 2) / 3 // ceil(count * 2/3)
    val present = means.filterNotNull()
    if (present.size < minSamples) return null

    val floor = present.min()
    val contrast = present.max() - floor
    if (contrast < 5.0) return null // too flat to trust

    val binAngle = 360.0 / count
    var x = 0.0
    var y = 0.0
    var total = 0.0
    means.forEachIndexed { i, mean ->
        if (mean == null) return@forEachIndexed
        // Weights are measured above the weakest bin, so none is negative and total is positive
        // once contrast passes 5 dB.
        val weight = mean - floor
        // Each bin points at its centre, e.g. with 8 bins bin 0 sits at 22.5°.
        val theta = Math.toRadians((i + 0.5) * binAngle)
        x += sin(theta) * weight
        y += cos(theta) * weight
        total += weight
    }
    // Ranges 0 to 1; 1 when all weight falls in one bin.
    val sharpness = hypot(x, y) / total
    if (sharpness < 0.2) return null // splatter → no clear peak

    val quality = if (contrast >= 8.0 && sharpness >= 0.3) BearingQuality.GOOD else BearingQuality.ROUGH
    return Bearing(normalizeDegrees(Math.toDegrees(atan2(x, y))), contrast, quality)
}

private val RELATIVE = listOf("앞", "오른쪽 앞", "오른쪽", "오른쪽 뒤", "뒤", "왼쪽 뒤", "왼쪽", "왼쪽 앞")

fun relativeDirection(relativeDegrees: Double): String =
    RELATIVE[floor((normalizeDegrees(relativeDegrees) + 22.5) / 45.0).toInt() % 8]

fun radarRadius(meters: Double, rangeMeters: Double): Float =
    (meters / rangeMeters).toFloat().coerceIn(0.04f, 1f)

fun gridTicks(rangeMeters: Double): List<Double> {
    // Ranges above 40 m find no step and throw.
    val step = listOf(0.25, 0.5, 1.0, 2.0, 5.0, 10.0).first { rangeMeters / it <= 4 }
    // Stopping short of 97% keeps a tick off the outer ring.
    return generateSequence(step) { it + step }.takeWhile { it < rangeMeters * 0.97 }.toList()
}

fun tickLabel(meters: Double): String =
    (if (meters == floor(meters)) meters.toInt().toString() else meters.toString()) + "m"
