/*
 * Three confidence levels, declared lowest to highest, each with a Korean display label.
 */
package kr.cyvivan.wearable.core

enum class Confidence(val korean: String) {
    LOW("낮음"), MEDIUM("보통"), HIGH("높음"),
}
