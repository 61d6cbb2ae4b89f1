package kr.cyvivan.wearable.core

/** A rule the user added by hand. */
data class CustomRule(
    val companyId: Int? = null,
    val namePrefix: String? = null,
) {
    /**
     * companyId wins when both are set; otherwise the name prefix is shown.
     */
    val display: String
        get() = if (companyId != null) "제조사 번호 ${hex(companyId)}" +
            (vendorName(companyId)?.let { " ($it)" } ?: "")
        else "이름 \"$namePrefix…\""
}
