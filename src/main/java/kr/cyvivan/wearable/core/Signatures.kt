/*
 * Labels one Bluetooth advertisement as AI glasses, another AI wearable or a user-watched device,
 * or leaves it unlabelled, and gives a confidence and a reason with each label. classify trims the
 * name and turns advertised UUIDs into 16-bit numbers through shortUuid. User rules are checked
 * first and stop at the first hit. If none hits, every built-in signature is tested by company id,
 * then service, then name, and the strongest result is kept. vendorName, hex and suggestNamePrefix
 * support display and rule creation.
 */
package kr.cyvivan.wearable.core

// ---- 규칙 표기 도우미 ----
private fun word(keyword: String) =
    Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(keyword) + "(?![\\p{L}])", RegexOption.IGNORE_CASE)

/**
 * Unlike word, these patterns set their own anchors, so a name must start with the form or equal
 * it.
 */
private fun rx(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE)

/**
 * Order matters, because among equal confidences classify keeps the earliest signature. A word
 * pattern needs no letter or digit before the keyword and no letter after it, so a trailing digit
 * still matches: "INMO2" hits "INMO", but "Solosx" misses "Solos".
 */
private val SIGNATURES = listOf(
    // AI 안경 ─────────────────────────────────────
    Signature("Meta 스마트 안경 (Ray-Ban·Oakley Meta)", Category.AI_GLASSES,
        companyIds = setOf(3411),
        names = listOf(word("Ray-Ban"), word("RayBan"), word("RB Meta"),
            word("Meta RB"), word("Oakley Meta")),
        nameConfidence = Confidence.HIGH),
    Signature("Meta 기기 (스마트 안경 또는 VR 헤드셋)", Category.AI_GLASSES,
        companyIds = setOf(427, 1422),
        services16 = setOf(0xFD5F),
        idConfidence = Confidence.MEDIUM),
    Signature("Snap Spectacles", Category.AI_GLASSES,
        companyIds = setOf(962),
        idConfidence = Confidence.MEDIUM, names = listOf(word("Spectacles"))),
    Signature("Even Realities 안경 (G1·G2)", Category.AI_GLASSES,
        names = listOf(rx("^even[ _-]?(g\\d|realities)"),
            rx("^g[12][ _-]\\d*[ _-]?[lr][ _-]"), word("Even Realities")),
        nameConfidence = Confidence.HIGH),
    Signature("XREAL 안경", Category.AI_GLASSES,
        names = listOf(word("XREAL"), word("Nreal"))),
    Signature("Rokid 안경", Category.AI_GLASSES,
        names = listOf(word("Rokid"))),
    Signature("RayNeo 안경", Category.AI_GLASSES,
        names = listOf(word("RayNeo"), word("Thunderbird"))),
    Signature("INMO 안경", Category.AI_GLASSES,
        names = listOf(word("INMO"))),
    Signature("Vuzix 안경", Category.AI_GLASSES,
        names = listOf(word("Vuzix"))),
    Signature("Brilliant Labs 안경 (Frame·Monocle)", Category.AI_GLASSES,
        names = listOf(rx("^frame( [0-9a-f]{2})?$"), rx("^monocle")),
        nameConfidence = Confidence.LOW),
    Signature("Solos 안경", Category.AI_GLASSES,
        names = listOf(word("Solos"), word("AirGo"))),
    Signature("Amazon Echo Frames", Category.AI_GLASSES,
        names = listOf(word("Echo Frames"))),
    Signature("스마트 안경 (그 밖의 제조사)", Category.AI_GLASSES,
        names = listOf(word("Looktech"), word("Halliday"), word("Mentra"), word("Viture"))),
    Signature("스마트 안경으로 보이는 이름", Category.AI_GLASSES,
        names = listOf(word("Glasses"), word("Smart Glass"), word("AI Glass"), word("Eyewear")),
        nameConfidence = Confidence.LOW),
    // AI 소형 기기 ─────────────────────────────────
    Signature("AI 녹음기 (PLAUD)", Category.AI_WEARABLE,
        names = listOf(word("PLAUD"))),
    Signature("AI 펜던트 (Limitless)", Category.AI_WEARABLE,
        names = listOf(word("Limitless"), word("Pendant"))),
    Signature("AI 펜던트 (Omi·Friend)", Category.AI_WEARABLE,
        names = listOf(rx("^omi([ _-]|\$)"), rx("^friend([ _-]|\$)")),
        nameConfidence = Confidence.LOW),
    Signature("AI 핀 (Humane)", Category.AI_WEARABLE,
        names = listOf(word("Humane"))),
)

/** 대표 제조사 번호와 이름. */
private val VENDORS = mapOf(
    76 to "Apple", 224 to "Google", 6 to "Microsoft",
    911 to "Xiaomi", 637 to "Huawei", 117 to "Samsung",
    427 to "Meta", 1422 to "Meta", 3411 to "Luxottica",
    962 to "Snap", 135 to "Garmin", 158 to "Bose", 301 to "Sony",
)

/**
 * Unknown ids give null.
 */
fun vendorName(companyId: Int): String? = VENDORS[companyId]

/** 0x004C 꼴의 표기. */
fun hex(companyId: Int) = "0x" + companyId.toString(16).uppercase().padStart(4, '0')

private const val BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb"

/** 표준 베이스 UUID면 16비트 서비스 번호를 구하고, 아니면 null. */
fun shortUuid(uuid: String): Int? {
    val u = uuid.lowercase()
    // Only the 36-character form with a "0000" head and the standard tail is reduced, and case is
    // ignored. "0000180D-0000-1000-8000-00805F9B34FB" gives "180d", which is 0x180D = 6157.
    if (u.length != 36 || !u.startsWith("0000") || !u.endsWith(BASE_UUID_TAIL)) return null
    // Gives null if those four characters are not hex.
    return u.substring(4, 8).toIntOrNull(16)
}

/** 기기 이름에서 규칙으로 쓸 앞머리를 짐작한다. 앞뒤 공백을 떼고, 4자 이상의 앞머리 뒤에
 *  '_'가 오면(예: "Mivi DuoPods F60_FE7C") 그 앞까지만 남긴다. */
fun suggestNamePrefix(name: String): String {
    val trimmed = name.trim()
    val cut = trimmed.indexOf('_')
    // Only the first underscore counts, and it must have at least four characters before it.
    // "Ring01_A_B" becomes "Ring01", but "Tag_01" stays whole.
    return if (cut >= 4) trimmed.substring(0, cut) else trimmed
}

/**
 * 광고 하나를 분류. 못 맞히면 null. 내가 직접 추가한 규칙이 내장 규칙보다 항상 먼저다.
 * 내장 규칙이 여럿 맞을 때는 신뢰도가 더 높은 쪽을, 같으면 먼저 나온 규칙을 택한다.
 */
fun classify(advert: Advert, customRules: List<CustomRule> = emptyList()): Match? {
    // A missing name becomes empty, and trimming keeps leading spaces from defeating the prefix
    // and ^ anchors.
    val name = advert.name?.trim().orEmpty()
    // UUIDs that are not in the standard short form are dropped, so they never match services16.
    val services = advert.serviceUuids.mapNotNull { shortUuid(it) }.toSet()

    // 내가 직접 추가한 갈래.
    for (rule in customRules) {
        val byCompany = rule.companyId != null && rule.companyId in advert.companyIds
        // A null id or a blank prefix never matches, so an empty prefix cannot catch every name.
        val byName = !rule.namePrefix.isNullOrBlank() && name.startsWith(rule.namePrefix, ignoreCase = true)
        if (byCompany || byName) {
            // The first matching rule in list order decides, always with HIGH confidence.
            return Match(Category.WATCHLIST, "내가 추가한 의심 기기", Confidence.HIGH,
                "직접 추가한 규칙: ${rule.display}")
        }
    }

    // 내장 규칙 — 제조사 번호, 서비스 번호, 이름 순으로 일치를 본다.
    var best: Match? = null
    for (sig in SIGNATURES) {
        // Within one signature a company match outranks a service match, and a service match
        // outranks a name match. The reason names the first matching id in advert order.
        val company = advert.companyIds.firstOrNull { it in sig.companyIds }
        val service = services.firstOrNull { it in sig.services16 }
        val nameHit = name.isNotEmpty() && sig.names.any { it.containsMatchIn(name) }
        // Company and service hits share idConfidence. Name hits use nameConfidence.
        val hit = when {
            company != null -> Match(sig.category, sig.label, sig.idConfidence,
                "제조사 번호 ${hex(company)} 일치")
            service != null -> Match(sig.category, sig.label, sig.idConfidence,
                "서비스 번호 ${hex(service)} 일치")
            nameHit -> Match(sig.category, sig.label, sig.nameConfidence, "기기 이름 \"$name\" 일치")
            else -> null
        } ?: continue
        // 신뢰도가 더 높을 때만 바꾼다.
        if (best == null || hit.confidence > best.confidence) best = hit
    }
    // Only a strictly higher Confidence by its ordering replaces best, so ties keep the earlier
    // signature. The result is null when nothing matched.
    return best
}
