package kr.cyvivan.wearable.core

import kotlin.math.roundToInt

/**
 * Every device currently being listened to, keyed by address.
 *
 * Sightings accumulate: the name one advert carries and the manufacturer ID
 * another arrives in merge onto the same entry, so detection can improve as
 * more packets arrive.
 */
class DeviceRegistry {

    companion object {
        /** Devices not heard from in this long count as stale. */
        const val STALE_MS = 15_000L

        /** Devices forgotten entirely after this long. */
        const val FORGET_MS = 120_000L
    }

    private class Entry(val address: String, val firstSeenMs: Long) {
        var name: String? = null
        val companyIds = linkedSetOf<Int>()
        val serviceUuids = linkedSetOf<String>()
        val tracker = RssiTracker()
        var lastSeenMs = firstSeenMs
        var match: Match? = null
    }

    private val entries = LinkedHashMap<String, Entry>()

    var customRules: List<CustomRule> = emptyList()
        set(value) {
            field = value
            // Reclassifies every kept entry at once, so new rules apply without waiting for
            // packets.
            for (entry in entries.values) entry.match = classify(entry.advert(), value)
        }

    /**
     * Fold one advertisement in. Returns true exactly when this newly
     * identifies the device (it was unmatched before and matches now).
     */
    fun onSighting(address: String, advert: Advert, rssi: Int, nowMs: Long): Boolean {
        val entry = entries.getOrPut(address) { Entry(address, nowMs) }
        // A missing or blank name never wipes one learned earlier.
        if (!advert.name.isNullOrBlank()) entry.name = advert.name
        // Sets drop repeated IDs while keeping first-seen order.
        entry.companyIds += advert.companyIds
        entry.serviceUuids += advert.serviceUuids
        entry.lastSeenMs = nowMs
        entry.tracker.add(rssi, nowMs)

        // Read before reclassifying; an entry that loses its match can report true again later.
        val wasUnmatched = entry.match == null
        entry.match = classify(entry.advert(), customRules)
        return wasUnmatched && entry.match != null
    }

    fun snapshot(nowMs: Long): List<DeviceView> {
        // Pruning happens only here, dropping entries silent for over 120 s.
        entries.values.removeIf { nowMs - it.lastSeenMs > FORGET_MS }
        return entries.values.map { e ->
            DeviceView(
                address = e.address,
                name = e.name,
                companyIds = e.companyIds.toList(),
                serviceUuids = e.serviceUuids.toList(),
                match = e.match,
                rssi = (e.tracker.smoothed ?: -100.0).roundToInt(),
                trend = e.tracker.trend(nowMs),
                firstSeenMs = e.firstSeenMs,
                lastSeenMs = e.lastSeenMs,
                silentMs = nowMs - e.lastSeenMs,
            )
        }.sortedWith(
            compareBy<DeviceView> { it.match?.category?.ordinal ?: Int.MAX_VALUE }.thenByDescending { it.rssi }
        )
    }

    fun clear() = entries.clear()

    private fun Entry.advert() = Advert(name, companyIds.toList(), serviceUuids.toList())
}
