/*
 * Tests RssiTracker: -70 then -60 smooths to -67, the new reading weighted 0.3, and trend compares
 * the latest reading with one about three seconds older.
 */
package kr.cyvivan.wearable.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RssiTrackerTest {

    @Test
    fun smoothsAndReadsTheTrendOverItsWindow() {
        val tracker = RssiTracker()
        tracker.add(-70, 0)
        tracker.add(-60, 1_000)
        assertEquals(-67.0, tracker.smoothed!!, 1e-9)
        assertEquals(Trend.STEADY, tracker.trend(2_000)) // 3초 전 표본이 아직 없다
        tracker.add(-50, 3_000)
        assertEquals(Trend.APPROACHING, tracker.trend(3_000))
        tracker.add(-100, 6_000)
        assertEquals(Trend.RECEDING, tracker.trend(6_000))
    }
}
