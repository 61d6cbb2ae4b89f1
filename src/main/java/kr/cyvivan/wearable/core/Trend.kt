package kr.cyvivan.wearable.core

/** 신호 세기의 추세(가까워지는지 멀어지는지). */
enum class Trend(
    val korean: String,
) {
    /**
     * korean holds the label text. Declaration order fixes each ordinal.
     */
    APPROACHING("가까워지는 중"),
    STEADY("비슷함"),
    RECEDING("멀어지는 중"),
}
