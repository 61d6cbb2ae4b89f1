package kr.cyvivan.wearable.core

/** 화면에 그릴 기기 한 대의 표시용 스냅샷. */
data class DeviceView(
    val address: String,
    val name: String?,
    val companyIds: List<Int>,
    val serviceUuids: List<String>,
    val match: Match?,
    val rssi: Int,
    val trend: Trend,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val silentMs: Long,
) {
    /**
     * Recomputed from rssi on every read, so these never drift from it.
     */
    val proximity: Proximity get() = proximityOf(rssi)
    val meters: Double get() = estimateMeters(rssi)
    val signal: Float get() = signalFraction(rssi)
    /**
     * Strictly greater, so a device silent for exactly 15,000 ms is not yet stale.
     */
    val stale: Boolean get() = silentMs > DeviceRegistry.STALE_MS

    /** 사람이 읽을 표시 이름. 식별 라벨 > 광고 이름 > 제조사명 > 익명. */
    val title: String
        get() = match?.label
            ?: name
            ?: companyIds.firstNotNullOfOrNull { vendorName(it) }?.let { "$it 기기" }
            ?: "이름 없는 기기"
}
