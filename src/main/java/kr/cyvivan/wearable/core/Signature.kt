package kr.cyvivan.wearable.core

// ---- 식별기 시그니처 사전 항목 ----

internal class Signature(
    val label: String,
    val category: Category,
    val companyIds: Set<Int> = emptySet(),
    val services16: Set<Int> = emptySet(),
    val idConfidence: Confidence = Confidence.HIGH,
    // 이름 패턴 목록과, 이름만으로 매칭될 때의 신뢰도.
    val names: List<Regex> = emptyList(),
    val nameConfidence: Confidence = Confidence.MEDIUM,
)
