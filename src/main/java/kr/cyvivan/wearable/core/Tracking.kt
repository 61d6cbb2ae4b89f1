package kr.cyvivan.wearable.core

// 신호 세기(RSSI)로 가까움을 가늠하는 순수 계산.

/** 신호 세기 → 가까움 단. */
fun proximityOf(rssi: Int): Proximity = when {
    // Checked from strongest down, so each bound is inclusive: -55 is VERY_NEAR, -68 NEAR, -80
    // MID, -81 FAR.
    rssi >= -55 -> Proximity.VERY_NEAR
    rssi >= -68 -> Proximity.NEAR
    rssi >= -80 -> Proximity.MID
    else -> Proximity.FAR
}

/**
 * (참고용) 로그거리 모형 거리 환산.
 * [rssiAtOneMeter]는 1m 기준 신호세기, [pathLoss]는 경로손실 지수.
 */
fun estimateMeters(rssi: Int, rssiAtOneMeter: Int = -59, pathLoss: Double = 2.5): Double =
    Math.pow(10.0, (rssiAtOneMeter - rssi) / (10.0 * pathLoss))

/**
 * 시각화용 정규화 0~1. [rssi]의 -100(0, 멂)~-40(1, 매우 가까움)을 직선으로 잇는다.
 */
fun signalFraction(rssi: Int): Float =
    ((rssi + 100) / 60f).coerceIn(0f, 1f)
