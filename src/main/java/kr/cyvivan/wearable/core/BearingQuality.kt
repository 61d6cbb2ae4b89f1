/*
 * Grades a bearing: GOOD needs at least 8 dB contrast and 0.3 sharpness, otherwise ROUGH.
 */
package kr.cyvivan.wearable.core

enum class BearingQuality(val korean: String) {
    ROUGH("대략"), GOOD("뚜렷"),
}
