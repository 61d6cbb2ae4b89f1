package kr.cyvivan.wearable.core

/** 식별 결과를 3등급(✅ / 🟡 / 🔘)으로 줄인다. */
fun tierOf(match: Match?): Tier = when {
    // A missing match becomes OTHER before category or confidence is read.
    match == null -> Tier.OTHER
    // 감시 대상이거나 신뢰도가 HIGH면 확정, 나머지는 의심 등급.
    match.category == Category.WATCHLIST || match.confidence == Confidence.HIGH -> Tier.CERTAIN
    else -> Tier.SUSPECT
}

/**
 * MAC에서 결정값 각도(0~359.9°)를 만든다. 신호 위치가 아니므로 placeholder임을 드러내는 값.
 * FNV-1a 해시를 써서 같은 주소는 항상 같은 방위가 된다.
 */
fun placeholderAngle(address: String): Double {
    var h = 0x811C9DC5.toInt()
    // Int multiplication wraps modulo 2^32, as 32-bit FNV-1a needs. The mask below reads h as
    // unsigned, so 4,000 gives 400, which is 40.0°.
    for (ch in address) h = (h xor ch.code) * 16777619
    // 0.1° 단위를 활용해 0~359.9°로 펼친다.
    return (h.toLong() and 0xFFFFFFFFL) % 3600 / 10.0
}

/**
 * RSSI→거리 환산값(추정)을 표시 문자열로 만든다.
 * 10m 미만은 소수 한 자리(최소 0.1m), 그 이상은 정수 미터로 표시한다.
 */
fun formatMeters(meters: Double): String =
    if (meters < 10) "%.1fm".format(meters.coerceAtLeast(0.1)) else "${meters.toInt()}m"
