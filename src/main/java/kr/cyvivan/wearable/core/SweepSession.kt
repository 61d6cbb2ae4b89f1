package kr.cyvivan.wearable.core

/**
 * 한 바퀴 도는 방위 조사. 방위를 [bins]개 칸으로 나눠 칸마다 머문 시간과 기기별 신호 세기를 모은다.
 * 머문 시간이 [minDwellMs] 이상인 칸은 "이미 돌았음"으로 친다.
 */
class SweepSession(private val bins: Int = 12, private val minDwellMs: Long = 900) {

    private class Acc(bins: Int) {
        val sum = DoubleArray(bins)
        val count = IntArray(bins)
    }

    private val dwell = LongArray(bins)
    private var lastVisitMs: Long? = null
    private val samples = HashMap<String, Acc>()
    private var heading: Double? = null

    /**
     * With 12 bins each covers 30°, so 45° lands in bin 1. coerceIn keeps the index in 0..bins-1
     * even if the quotient reaches bins.
     */
    private fun bin(degrees: Double): Int =
        (normalizeDegrees(degrees) / (360.0 / bins)).toInt().coerceIn(0, bins - 1)

    /** 지금 방위가 [headingDegrees]다. 직전 호출 이후의 시간(최대 300ms)을 그 칸의 머문 시간에 더한다. */
    fun visit(headingDegrees: Double, nowMs: Long) {
        // Time is credited to the bin of the new heading. Gaps are capped at 300 ms so a pause
        // cannot fill a bin, and negative gaps count as zero. The first call only records the
        // timestamp.
        lastVisitMs?.let { dwell[bin(headingDegrees)] += (nowMs - it).coerceIn(0, 300) }
        lastVisitMs = nowMs
        heading = headingDegrees
    }

    /** 기기 신호 한 표본을 지금 방위 칸에 적는다. 방위를 아직 모르면 버린다. */
    fun addSample(address: String, rssi: Int) {
        val h = heading ?: return
        val acc = samples.getOrPut(address) { Acc(bins) }
        val b = bin(h)
        acc.sum[b] += rssi
        acc.count[b]++
    }

    fun visited(): List<Boolean> = dwell.map { it >= minDwellMs }
    val complete: Boolean
        get() = dwell.all { it >= minDwellMs }

    /** 기기별 방위 — 칸마다 평균을 낸 그림을 [estimateBearing]에 건넨다. */
    fun bearings(): Map<String, Bearing> {
        val out = HashMap<String, Bearing>()
        for ((addr, acc) in samples) {
            // Bins with no samples are passed as null rather than 0, so an unvisited direction
            // does not read as a very weak signal.
            val means = List(bins) { if (acc.count[it] > 0) acc.sum[it] / acc.count[it] else null }
            estimateBearing(means)?.let { out[addr] = it }
        }
        return out
    }
}
