/*
 * Tests display helpers: tiers from matches, signal bands, radar geometry and labels, name prefix
 * suggestions, short UUIDs, rule text, and DeviceView title and staleness.
 */
package kr.cyvivan.wearable.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayTest {

    private fun match(category: Category, confidence: Confidence) = Match(category, "라벨", confidence, "")

    @Test
    fun tiersAndProximityBands() {
        assertEquals(Tier.OTHER, tierOf(null))
        // WATCHLIST ranks CERTAIN even at LOW confidence.
        assertEquals(Tier.CERTAIN, tierOf(match(Category.WATCHLIST, Confidence.LOW)))
        assertEquals(Tier.CERTAIN, tierOf(match(Category.AI_WEARABLE, Confidence.HIGH)))
        assertEquals(Tier.SUSPECT, tierOf(match(Category.AI_GLASSES, Confidence.MEDIUM)))
        // -80 is the weakest MID reading and -81 is already FAR.
        assertEquals(
            listOf(Proximity.VERY_NEAR, Proximity.NEAR, Proximity.MID, Proximity.FAR),
            listOf(-55, -68, -80, -81).map(::proximityOf),
        )
    }

    @Test
    fun radarDirectionsRingsAndDistances() {
        assertEquals(listOf("앞", "오른쪽"), listOf(-22.4, 90.0).map(::relativeDirection))
        assertEquals(listOf(2.0, 4.0, 6.0), gridTicks(8.0))
        assertEquals(listOf("0.5m", "3m"), listOf(0.5, 3.0).map(::tickLabel))
        // 0 m maps to 0.04, 5 m of a 10 m range to 0.5, and 30 m is capped at 1.
        assertEquals(listOf(0.04f, 0.5f, 1f), listOf(0.0, 5.0, 30.0).map { radarRadius(it, 10.0) })
        // 0.01 shows as 0.1m, 2.46 rounds to 2.5m, and 12.7 shows whole metres only.
        assertEquals(listOf("0.1m", "2.5m", "12m"), listOf(0.01, 2.46, 12.7).map(::formatMeters))
    }

    @Test
    fun namesRulesAndTitles() {
        // Trims the spaces and drops the trailing _FE7C, while ab_c is kept unchanged.
        assertEquals("Mivi DuoPods F60", suggestNamePrefix("  Mivi DuoPods F60_FE7C "))
        assertEquals("ab_c", suggestNamePrefix("ab_c"))
        assertEquals(0xFD5F, shortUuid("0000FD5F-0000-1000-8000-00805F9B34FB"))
        // Null because this UUID does not begin with 0000.
        assertNull(shortUuid("1234fd5f-0000-1000-8000-00805f9b34fb"))
        assertEquals("제조사 번호 0x004C (Apple)", CustomRule(companyId = 76).display)
        assertEquals("제조사 번호 0x0005", CustomRule(companyId = 5).display)
        assertEquals("이름 \"Mivi…\"", CustomRule(namePrefix = "Mivi").display)

        fun view(name: String?, companyIds: List<Int>, match: Match?, silentMs: Long) =
            DeviceView("A", name, companyIds, emptyList(), match, -60, Trend.STEADY, 0, 0, silentMs)
        // The title prefers the match label, then the name, then the vendor of a known company id
        // (5 is skipped in favour of 76), then a fallback.
        assertEquals("라벨", view("Cam", listOf(76), match(Category.AI_GLASSES, Confidence.LOW), 0).title)
        assertEquals("Cam", view("Cam", listOf(76), null, 0).title)
        assertEquals("Apple 기기", view(null, listOf(5, 76), null, 0).title)
        assertEquals("이름 없는 기기", view(null, listOf(5), null, 0).title)
        // Stale only beyond 15000 ms of silence.
        assertFalse(view(null, emptyList(), null, 15_000).stale)
        assertTrue(view(null, emptyList(), null, 15_001).stale)
    }
}
