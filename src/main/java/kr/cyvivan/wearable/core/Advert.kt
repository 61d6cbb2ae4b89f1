package kr.cyvivan.wearable.core

/** Minimal picture of what one Bluetooth advertisement carries. */
data class Advert(
    val name: String? = null,
    val companyIds: List<Int> = emptyList(),
    val serviceUuids: List<String> = emptyList(),
)
