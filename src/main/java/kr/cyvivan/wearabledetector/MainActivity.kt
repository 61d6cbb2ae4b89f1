/*
 * Builds a ScanController in onCreate, asks for any permissions it lacks and still calls start
 * right away. Each onResume brings the controller to the foreground and reloads the paired list,
 * and onPause sends it to the background before the superclass call.
 */
package kr.cyvivan.wearabledetector

import android.app.Activity
import android.os.Bundle

/** 앱의 시작점. [ScanController]를 만들고, 화면이 보이는 동안만 스캔과 방향 센서를 돌린다. */
class MainActivity : Activity() {

  lateinit var controller: ScanController
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    controller = ScanController(this)
    // 권한을 받으면 다음 onResume에서 스캔이 이어진다.
    if (!controller.hasPermissions()) requestPermissions(controller.permissions, 1)
    controller.start()
  }

  override fun onResume() {
    super.onResume()
    controller.onForeground()
    controller.refreshPaired()
  }

  override fun onPause() {
    controller.onBackground()
    super.onPause()
  }
}
