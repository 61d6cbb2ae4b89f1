package kr.cyvivan.wearable.core

/**
 * 기기별 신호 추적: EMA 평활화 + 접근/이탈 추세.
 *
 * 추세는 현재 평활값과 [trendWindowMs] 이전 평활값의 차로 판단한다.
 */
class RssiTracker(
    private val alpha: Double = 0.3,
    private val trendWindowMs: Long = 3_000L,
) {
    var smoothed: Double? = null
        private set
    private val history = ArrayDeque<Pair<Long, Double>>() // (시각, 평활값)

    /** [rssi]를 반영한다. [nowMs]는 단조 시계 기준 시각. */
    fun add(rssi: Int, nowMs: Long) {
        // The first sample seeds the average as-is. After that, smoothed −70 and rssi −60 with
        // alpha 0.3 give −67.
        val value = smoothed?.let { it + alpha * (rssi - it) } ?: rssi.toDouble()
        smoothed = value
        history.addLast(nowMs to value)
        // 최소 2개는 남기고, [trendWindowMs]의 두 배보다 오래된 표본은 버린다
        while (history.size > 2 && nowMs - history.first().first > trendWindowMs * 2) {
            history.removeFirst()
        }
    }

    fun trend(nowMs: Long): Trend {
        val current = smoothed ?: return Trend.STEADY
        // Takes the newest sample at least trendWindowMs old. Until one exists, the trend stays
        // STEADY.
        val past = history.lastOrNull { nowMs - it.first >= trendWindowMs }?.second
            ?: return Trend.STEADY
        val diff = current - past
        // Both bounds are inclusive, so an exact 4 dB change already counts.
        return when {
            diff >= 4 -> Trend.APPROACHING   // 평활값이 4 dB 이상 세졌다 → 접근 중
            diff <= -4 -> Trend.RECEDING     // 반대로 약해졌다 → 멀어지는 중
            else -> Trend.STEADY
        }
    }
}
