/*
 * Device categories with Korean labels; declaration order sets snapshot sort priority, unmatched
 * devices last.
 */
package kr.cyvivan.wearable.core

enum class Category(val korean: String) {
    WATCHLIST("내가 추가한 의심 기기"),
    AI_GLASSES("AI·스마트 안경"),
    AI_WEARABLE("AI 녹음·촬영 웨어러블"),
}
