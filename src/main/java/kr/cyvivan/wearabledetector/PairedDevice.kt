package kr.cyvivan.wearabledetector

import kr.cyvivan.wearable.core.Match

/** 페어링됐거나 지금 연결된 기기 한 대. [match]는 이름으로만 분류한 결과. */
data class PairedDevice(
    val name: String,
    val address: String,
    val connected: Boolean,
    val match: Match?,
)
