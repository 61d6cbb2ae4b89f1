/*
 * Tests DeviceRegistry merging sightings by address, reporting a newly found match only once,
 * snapshot order and age-out, and reclassification when customRules change.
 */
package kr.cyvivan.wearable.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRegistryTest {

    @Test
    fun sightingsOfOneAddressMergeAndReportANewMatchOnce() {
        val registry = DeviceRegistry()
        assertFalse(registry.onSighting("A", Advert(name = "Cam"), -60, 0))
        // Company 962 adds a match, so this sighting returns true.
        assertTrue(registry.onSighting("A", Advert(companyIds = listOf(962)), -60, 100))
        // The match is unchanged, so false, and the blank name does not replace Cam.
        assertFalse(registry.onSighting("A", Advert(name = " ", companyIds = listOf(962)), -60, 200))
        val view = registry.snapshot(300).single()
        assertEquals("Cam", view.name)
        assertEquals(listOf(962), view.companyIds)
        assertEquals("Snap Spectacles", view.match?.label)
        // 300 minus the last sighting at 200.
        assertEquals(100L, view.silentMs)
    }

    @Test
    fun snapshotSortsByCategoryThenSignalAndForgetsSilentDevices() {
        val registry = DeviceRegistry()
        registry.onSighting("old", Advert(name = "Rokid"), -30, 0)
        registry.onSighting("plain", Advert(name = "Speaker"), -40, 1_000)
        registry.onSighting("weak", Advert(name = "PLAUD NotePin"), -90, 1_000)
        registry.onSighting("strong", Advert(name = "PLAUD Note"), -50, 1_000)
        registry.onSighting("glasses", Advert(name = "Rokid"), -95, 1_000)
        // At 121000 ms, old has been silent 121 s and is dropped while the rest, silent 120 s,
        // stay; glasses leads by category despite -95, then the PLAUD pair by signal, unmatched
        // last.
        val order = registry.snapshot(121_000).map { it.address }
        assertEquals(listOf("glasses", "strong", "weak", "plain"), order)
    }

    @Test
    fun settingCustomRulesReclassifiesKeptDevices() {
        val registry = DeviceRegistry()
        registry.onSighting("plain", Advert(name = "Speaker"), -40, 0)
        registry.customRules = listOf(CustomRule(namePrefix = "speak"))
        assertEquals(Category.WATCHLIST, registry.snapshot(0).single().match?.category)
    }
}
