package kr.cyvivan.wearable.core

/**
 * 근접 구간. RSSI를 소수점 거리로 펴는 대신 구간으로 끊어 보여 준다.
 * 순서가 곧 층위의 안쪽→바깥 순서다.
 */
enum class Proximity(val korean: String, val range: String) {
    /**
     * Declaration order is inner to outer, so ordinal comparisons follow distance.
     */
    VERY_NEAR("바로 옆", "1m 이내"),
    NEAR("가까움", "1~3m"),
    MID("중간", "3~8m"),
    FAR("멂", "8m 이상"),
}
