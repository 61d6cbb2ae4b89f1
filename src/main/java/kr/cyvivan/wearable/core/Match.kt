package kr.cyvivan.wearable.core

/** 인식된 기기 한 대의 분류 결과. */
data class Match(
    val category: Category,
    val label: String,         // 사람이 읽을 이름 (예: "Apple AirTag")
    val confidence: Confidence,
    /** "왜" 이렇게 판단했는지 한 줄 설명 */
    val reason: String,
)
