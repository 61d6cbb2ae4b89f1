package kr.cyvivan.wearable.core

/** 화면 구역. */
enum class Tier(
    /** 화면 머리글. */
    val korean: String,
) {
    /** 확실한 AI 기기. */
    CERTAIN("AI 기기 확실"),

    /** AI 기기 의심. */
    SUSPECT("AI 기기 의심"),

    /** 그 밖의 기기. */
    OTHER("일반 기기"),
}
