/*
 * Tests direction finding: estimateBearing turns eight evenly spaced readings into a direction or
 * null, and SweepSession gathers readings per visited heading until a full turn is covered.
 */
package kr.cyvivan.wearable.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BearingTest {

    @Test
    fun estimateBearingFindsThePeakAndRejectsThinFlatOrSplitPatterns() {
        // The first slot is loudest with equal -60 neighbours, so the result sits at that slot's
        // centre, 360/8/2 = 22.5°, and contrast is -50 minus -70, 20 dB.
        val peaked = estimateBearing(listOf(-50.0, -60.0, -70.0, -70.0, -70.0, -70.0, -70.0, -60.0))!!
        assertEquals(22.5, peaked.degrees, 1e-6)
        assertEquals(20.0, peaked.contrastDb, 1e-9)
        assertEquals(BearingQuality.GOOD, peaked.quality)
        // Null for three missing slots, for a spread of only 4 dB, and for two equal -50 peaks
        // half a turn apart.
        assertNull(estimateBearing(listOf(-50.0, -70.0, -70.0, -70.0, -70.0, null, null, null)))
        assertNull(estimateBearing(listOf(-60.0, -62.0, -64.0, -62.0, -60.0, -62.0, -64.0, -62.0)))
        assertNull(estimateBearing(listOf(-50.0, -70.0, -70.0, -70.0, -50.0, -70.0, -70.0, -70.0)))
    }

    @Test
    fun aFullSweepCompletesAndPointsAtTheLoudestDirection() {
        val sweep = SweepSession()
        sweep.addSample("X", -30) // 방위를 아직 모른다: 버린다
        var now = 0L
        for (bin in 0 until 12) {
            repeat(10) {
                sweep.visit(bin * 30 + 15.0, now)
                now += 100
                sweep.addSample("X", if (bin == 3) -50 else -70)
                sweep.addSample("Y", -60)
            }
            assertEquals(bin == 11, sweep.complete)
        }
        val bearings = sweep.bearings()
        // Y reads -60 in every sector, a flat pattern, so only X gets a bearing.
        assertEquals(setOf("X"), bearings.keys)
        // X is loudest in sector 3, whose visits were centred at 3*30+15 = 105°.
        assertEquals(105.0, bearings.getValue("X").degrees, 1e-6)
    }
}
