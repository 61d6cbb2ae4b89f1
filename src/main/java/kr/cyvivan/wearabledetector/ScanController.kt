package kr.cyvivan.wearabledetector

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.VibratorManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import kr.cyvivan.wearable.core.Advert
import kr.cyvivan.wearable.core.CustomRule
import kr.cyvivan.wearable.core.DeviceRegistry
import kr.cyvivan.wearable.core.DeviceView
import kr.cyvivan.wearable.core.SweepSession
import kr.cyvivan.wearable.core.classify

/**
 * 관심 범위 안의 BLE 광고를 받아 의심 기기 후보로 분류해 보여준다.
 *
 * 앱이 내려가면 스캔을 완전히 멈추고, 포그라운드일 때만 구동한다.
 */
class ScanController(private val context: Context) {

  private val registry = DeviceRegistry()
  private val prefs: SharedPreferences = context.getSharedPreferences("rules", Context.MODE_PRIVATE)
  private val handler = Handler(Looper.getMainLooper())

  var scanning by mutableStateOf(false)
    private set
  var devices by mutableStateOf<List<DeviceView>>(emptyList())
    private set
  var customRules by mutableStateOf<List<CustomRule>>(emptyList())
    private set
  var error by mutableStateOf<String?>(null)
    private set

  /** 방금 새로 잡힌 의심 기기 이름. 화면에서 띄운 뒤 비운다. */
  var alert by mutableStateOf<String?>(null)

  /** 새 의심 기기 알림 진동 사용여부. */
  var alertVibration by mutableStateOf(true)

  // ── 방향 찾기 ──────────────────────────────────────────

  /** 0=북, 시계방향(도). */
  var heading by mutableFloatStateOf(0f)
    private set

  /** 방향 센서가 이 단말에 있는지. 없으면 방향 찾기를 시작하지 않는다. */
  var hasCompass by mutableStateOf(false)
    private set

  /** 360° 회전 측정 중 여부. */
  var sweeping by mutableStateOf(false)
    private set

  /** 회전 중 섹터별 측정 완료 여부. */
  var sweepVisited by mutableStateOf<List<Boolean>>(emptyList())
    private set

  /** 완료된 측정의 기기별 방향. */
  var bearings by mutableStateOf<Map<String, BearingFix>>(emptyMap())
    private set

  /** 방향 찾기 안내 문구(완료 결과·타임아웃 등). */
  var sweepMessage by mutableStateOf<String?>(null)
    private set

  private val sensorManager =
      context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
  private val rotationSensor =
      sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
  private val rotation = FloatArray(9)
  private val orientation = FloatArray(3)

  // 센서 튐 방지: 방위각을 단위벡터(sin/cos)로 바꿔 지수평활한 뒤 다시 각도로 푼다.
  // 0°/360° 경계를 넘을 때 각도 그대로 평균하면 튀기 때문.
  private var headingX = 0.0
  private var headingY = 0.0
  private var headingReady = false

  private var sweep: SweepSession? = null

  private val compassListener =
      object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          SensorManager.getRotationMatrixFromVector(rotation, event.values)
          SensorManager.getOrientation(rotation, orientation)
          val rad = orientation[0].toDouble()
          // The first reading seeds the vector directly, so the heading does not creep up from 0°
          // after registration.
          if (!headingReady) {
            headingX = sin(rad)
            headingY = cos(rad)
            headingReady = true
          } else {
            // Each event moves the smoothed vector 25% of the way toward the new reading. A jump
            // from 0° to 90° shows about 18° after one event.
            val a = 0.25
            headingX += a * (sin(rad) - headingX)
            headingY += a * (cos(rad) - headingY)
          }
          // atan2(sin, cos) gives the clockwise angle from north in (-180°, 180°]; adding 360 and
          // taking the remainder maps it to [0°, 360°). For example, averaging readings of 350°
          // and 10° this way gives 0°, not 180°.
          val deg = (Math.toDegrees(atan2(headingX, headingY)) + 360.0) % 360.0
          heading = deg.toFloat()

          // Sweep bookkeeping runs only while a session exists. cancelSweep() nulls it, so later
          // events after completion do nothing.
          val s = sweep ?: return
          s.visit(deg, SystemClock.elapsedRealtime())
          val v = s.visited()
          // The state is assigned only when the list changed, which avoids redrawing on every
          // sensor event.
          if (v != sweepVisited) sweepVisited = v
          if (s.complete) finishSweep()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
      }

  private val sweepTimeout = Runnable {
    if (sweeping) {
      cancelSweep()
      sweepMessage = "시간이 지나 방향 찾기를 멈췄습니다. 다시 눌러 천천히 한 바퀴 돌아 주세요."
    }
  }

  init {
    customRules = loadRules()
    registry.customRules = customRules
  }

  /** 필요한 권한 목록: BLE 스캔 + 위치 + 연결. */
  val permissions: Array<String> =
      buildList {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.BLUETOOTH_CONNECT)
          }
          .toTypedArray()

  /** 사용자가 스캔을 원하는 상태인지(포그라운드 복귀 시 자동 재개 판단용). */
  private var wantScanning = false

  // ── 연결 목록(인지) ────────────────────────────────────

  var paired by mutableStateOf<List<PairedDevice>>(emptyList())
    private set

  private fun granted(permission: String) =
      context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

  fun hasPermissions() =
      granted(Manifest.permission.BLUETOOTH_SCAN) &&
          granted(Manifest.permission.ACCESS_FINE_LOCATION)

  /** 연결 목록·페어링 목록을 읽어 지금 기기에 붙어 있는 기기를 갱신한다. */
  fun refreshPaired() {
    if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) return
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
    val adapter = manager.adapter ?: return
    if (!adapter.isEnabled) return
    try {
      // This set is kept apart from the map because the map also holds bonded devices that are not
      // currently connected.
      val gattConnected =
          manager.getConnectedDevices(BluetoothProfile.GATT).map { it.address }.toSet()
      // 중복을 없애려 주소를 키로 모은다. GATT 연결 기기는 보통 이미 페어링돼 있어 겹친다.
      val all = LinkedHashMap<String, BluetoothDevice>()
      for (d in adapter.bondedDevices.orEmpty()) all[d.address] = d
      // A connected device with the same address replaces the bonded entry, and the map keeps the
      // first insertion order.
      for (d in manager.getConnectedDevices(BluetoothProfile.GATT)) all[d.address] = d
      val list =
          all.values.map { d ->
                val name = d.name ?: d.address
                PairedDevice(
                    name = name,
                    address = d.address,
                    connected = d.address in gattConnected,
                    // 페어링된 기기에는 제조사 ID가 없으므로 장치명만으로 분류한다.
                    match = classify(Advert(name), customRules),
                )
              }
              // 주목해야 할 기기를 위로: 의심 기기 → 연결 기기 → 나머지, 같은 그룹 안에서는 이름순.
              .sortedWith(
                  compareBy({ it.match == null }, { !it.connected }, { it.name }))
      if (list != paired) paired = list
    } catch (_: SecurityException) {
      // 조회 사이에 권한이 회수된 드문 경우: 조용히 넘어간다.
    }
  }

  private fun adapter() =
      (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  fun bluetoothOn() = adapter()?.isEnabled == true

  fun locationOn(): Boolean {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    return lm?.isLocationEnabled == true
  }

  /**
   * 스캔 시작 요청. 권한이 있을 때는 즉시 스캔하고, 빠졌으면 스캔하지 않는다.
   */
  fun start() {
    wantScanning = true
    startInternal()
  }

  fun stop() {
    wantScanning = false
    cancelSweep()
    stopInternal()
  }

  // ── 생명주기 훅(화면이 보일 때만 구동) ─────────────────

  /** 앱이 포그라운드로 왔을 때 호출: 방향 센서 등록 + 스캔 재개. */
  fun onForeground() {
    if (rotationSensor != null) {
      // The flag comes from the registration result, so a sensor that exists but fails to register
      // counts as no compass.
      hasCompass =
          sensorManager?.registerListener(
              compassListener, rotationSensor, SensorManager.SENSOR_DELAY_UI) == true
    }
    // Scanning resumes only if the user asked for it and has not stopped since.
    if (wantScanning && !scanning) startInternal()
  }

  /** 앱이 백그라운드로 내려갔을 때 호출: 센서 해제 + 스캔 중단(은닉 스캔 금지). */
  fun onBackground() {
    sensorManager?.unregisterListener(compassListener)
    cancelSweep()
    stopInternal()
  }

  @SuppressLint("MissingPermission")
  private fun startInternal() {
    if (scanning) return
    // If permissions are missing, it returns with no error message.
    error = null
    if (!hasPermissions()) return
    val scanner = adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
    if (scanner == null) {
      error = "블루투스가 꺼져 있습니다."
      return
    }
    val settings =
        ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
    try {
      // Passing null filters reports every advertisement in range.
      scanner.startScan(null, settings, callback)
    } catch (e: RuntimeException) {
      error = "스캔을 시작하지 못했습니다: ${e.message}"
      return
    }
    // scanning turns true only after startScan succeeds, so publish and restart are never
    // scheduled for a failed start.
    scanning = true
    handler.post(publish)
    handler.postDelayed(restart, RESTART_MS)
  }

  private fun stopInternal() {
    // Pending callbacks are removed even when not scanning, so neither can fire after a stop.
    handler.removeCallbacks(publish)
    handler.removeCallbacks(restart)
    if (!scanning) return
    scanning = false
    try {
      adapter()?.bluetoothLeScanner?.stopScan(callback)
    } catch (_: RuntimeException) {
      // 권한이 철회됐거나 어댑터가 꺼진 드문 경우: 어차피 스캔이 멈춘 상태다.
    }
    // 멈추기 직전 상태를 목록에 한 번 더 반영한다.
    devices = registry.snapshot(SystemClock.elapsedRealtime())
  }

  // 20분마다 스캔을 끊었다 다시 시작한다.
  private val restart =
      Runnable {
        // stopInternal() clears scanning first, so the following startInternal() is not skipped by
        // its guard.
        if (scanning) {
          stopInternal()
          startInternal()
        }
      }

  private val callback =
      object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = handle(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
          results.forEach(::handle)
        }

        @SuppressLint("MissingPermission")
        override fun onScanFailed(errorCode: Int) {
          // Clearing wantScanning keeps onForeground() from retrying automatically after a
          // failure.
          stopInternal()
          wantScanning = false
          error =
              "스캔을 시작하지 못했습니다 (코드 $errorCode). 블루투스를 껐다 켠 뒤 다시 눌러 주세요."
        }
      }

  private fun handle(result: ScanResult) {
    val record = result.scanRecord
    val manufacturerIds = mutableListOf<Int>()
    // Manufacturer IDs are the keys of the sparse array, in its order.
    record?.manufacturerSpecificData?.let { sparse ->
      for (i in 0 until sparse.size()) manufacturerIds.add(sparse.keyAt(i))
    }
    // 광고된 서비스 UUID와 서비스 데이터의 UUID를 소문자로 모은다.
    val serviceUuids = mutableSetOf<String>()
    record?.serviceUuids?.forEach { serviceUuids.add(it.uuid.toString().lowercase()) }
    record?.serviceData?.keys?.forEach { serviceUuids.add(it.uuid.toString().lowercase()) }
    val advert = Advert(
        name = record?.deviceName,
        companyIds = manufacturerIds,
        serviceUuids = serviceUuids.toList(),
    )
    // 측정이 돌고 있으면 이 기기의 한 바퀴 RSSI 표본을 함께 쌓는다.
    val address = result.device.address
    sweep?.addSample(address, result.rssi)
    if (registry.onSighting(address, advert, result.rssi, SystemClock.elapsedRealtime())) {
      // 새 의심 기기일 때만 알린다. 매 패킷 알리면 연속 진동이 된다.
      alert =
          registry.snapshot(SystemClock.elapsedRealtime()).find { it.address == address }?.title
              ?: "의심 기기"
      // Pattern: start at once, 120 ms on, 80 ms off, 120 ms on.
      if (alertVibration) vibrate(longArrayOf(0, 120, 80, 120))
    }
  }

  // ── 방향 찾기: 360° 회전 측정 ───────────────────────────

  /** 360° 회전 측정 시작. 스캔이 꺼져 있으면 먼저 켠다. */
  fun startSweep() {
    if (rotationSensor == null) {
      sweepMessage = "이 휴대폰에는 방향 센서가 없어 방향을 잴 수 없습니다."
      return
    }
    if (!scanning) start()
    // start() can return without scanning, for example with no permission or Bluetooth off, so
    // this checks again before opening a session.
    if (!scanning) return // start() 실패(권한/블루투스) 시
    sweep = SweepSession()
    sweepVisited = emptyList()
    sweepMessage = null
    sweeping = true
    // The old timeout is removed first, so restarting a sweep never leaves two timers pending.
    handler.removeCallbacks(sweepTimeout)
    handler.postDelayed(sweepTimeout, SWEEP_TIMEOUT_MS)
  }

  /** 회전 측정 중단. */
  fun cancelSweep() {
    handler.removeCallbacks(sweepTimeout)
    sweep = null
    sweeping = false
    sweepVisited = emptyList()
  }

  private fun finishSweep() {
    val s = sweep ?: return
    val now = SystemClock.elapsedRealtime()
    // Every bearing carries the same completion time.
    val fixes = s.bearings().mapValues { BearingFix(it.value, now) }
    // The session is cleared before the results are published, so a further sensor event cannot
    // call finishSweep() a second time.
    cancelSweep()
    bearings = fixes
    // This uses the last published list, which can be up to PUBLISH_MS old.
    val suspects = devices.filter { it.match != null }
    val located = suspects.count { fixes.containsKey(it.address) }
    sweepMessage =
        when {
          suspects.isEmpty() -> "한 바퀴 측정을 마쳤습니다. 지금은 의심 기기가 없습니다."
          located == suspects.size -> "의심 기기 ${suspects.size}대의 방향을 찾았습니다."
          else ->
              "의심 기기 ${suspects.size}대 중 ${located}대의 방향을 찾았습니다. " +
                  "나머지는 방향 차이가 뚜렷하지 않습니다(너무 가깝거나 가려진 경우)."
        }
    vibrate(longArrayOf(0, 60, 60, 60)) // 완료 알림: 짧게 두 번
  }

  /** 짧게 한 번 진동한다. */
  fun pulse(ms: Long = 35L) = vibrate(longArrayOf(0, ms))

  /** 패턴 진동(off로 시작해 on·off 교대, 반복 없음). */
  private fun vibrate(pattern: LongArray) {
    val v = context.getSystemService(VibratorManager::class.java)?.defaultVibrator ?: return
    // -1 means the pattern plays once with no repeat.
    v.vibrate(VibrationEffect.createWaveform(pattern, -1))
  }

  /** 감지 기록을 모두 지운다. */
  fun clearDevices() {
    registry.clear()
    devices = emptyList()
    bearings = emptyMap() // 방향도 함께 지운다.
    sweepMessage = null
    alert = null
  }

  // ── 개인 규칙 (사용자가 잡고 싶은 기기 추가) ───────────

  fun addRule(rule: CustomRule) {
    // A rule equal to one already listed is ignored.
    if (rule in customRules) return
    setRules(customRules + rule)
  }

  fun removeRule(rule: CustomRule) {
    setRules(customRules - rule)
  }

  private fun setRules(rules: List<CustomRule>) {
    customRules = rules
    registry.customRules = rules
    // 규칙이 바뀌면 목록도 곧바로 다시 그린다.
    devices = registry.snapshot(SystemClock.elapsedRealtime())
    // Rules are saved as a set, so order is lost; loadRules() sorts them by display.
    prefs.edit().putStringSet(KEY_RULES, rules.map(::encode).toSet()).apply()
  }

  private fun loadRules(): List<CustomRule> =
      prefs.getStringSet(KEY_RULES, emptySet())
          .orEmpty()
          .mapNotNull(::decode)
          .sortedBy { it.display }

  /**
   * For example, company ID 76 is stored as "C:76", and a name rule is stored as "N:" plus its
   * prefix.
   */
  private fun encode(r: CustomRule) = if (r.companyId != null) "C:${r.companyId}" else "N:${r.namePrefix}"

  private fun decode(s: String): CustomRule? =
      when {
        // Entries whose ID does not parse as an Int are dropped rather than failing the load.
        s.startsWith("C:") -> s.substring(2).toIntOrNull()?.let { CustomRule(it) }
        // A bare "N:" with nothing after it is dropped.
        s.startsWith("N:") && s.length > 2 -> CustomRule(namePrefix = s.substring(2))
        else -> null
      }

  private val publish =
      object : Runnable {
        override fun run() {
          devices = registry.snapshot(SystemClock.elapsedRealtime())
          // Reposting stops once scanning is false; stopInternal() also removes any pending run.
          if (scanning) handler.postDelayed(this, PUBLISH_MS)
        }
      }

  private companion object {
    const val PUBLISH_MS = 500L
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, which is 20 minutes.
     */
    const val RESTART_MS = 20 * 60 * 1000L
    const val KEY_RULES = "custom_rules"

    /**
     * A sweep that does not complete within 90 s is cancelled by sweepTimeout.
     */
    const val SWEEP_TIMEOUT_MS = 90_000L
  }
}
