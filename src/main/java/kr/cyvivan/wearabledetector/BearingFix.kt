package kr.cyvivan.wearabledetector

import kr.cyvivan.wearable.core.Bearing

/** 한 바퀴 측정으로 얻은 기기 방향과, 측정을 마친 시각(elapsedRealtime, ms). */
data class BearingFix(val bearing: Bearing, val atMs: Long)
