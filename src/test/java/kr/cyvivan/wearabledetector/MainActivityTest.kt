/*
 * Robolectric tests drive MainActivity and its ScanController through shadowed Bluetooth, sensor
 * and vibrator services. Helpers enable the adapter, feed raw advertising bytes into the
 * registered scan callback, send rotation-vector events for a heading, and advance the main looper
 * so delayed work runs. Each launch makes a fresh controller, so state seen across launches must
 * have been persisted.
 */
package kr.cyvivan.wearabledetector

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.VibratorManager
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import kr.cyvivan.wearable.core.Category
import kr.cyvivan.wearable.core.CustomRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(BluetoothManager::class.java)!!
  private val adapter = manager.adapter
  private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  /**
   * Tests that expect a scan call this before launch, because onCreate checks permissions and
   * start needs the adapter enabled.
   */
  private fun ready() {
    shadowOf(app)
        .grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  /**
   * setup runs create, start and resume, so onForeground and refreshPaired have already run when
   * the controller is read.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * single() also asserts that exactly one scan callback is registered.
   */
  private fun callback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

  /** 이름(0x09)과 제조사 데이터(0xFF) 광고 구조로 스캔 결과를 만든다. */
  private fun hear(address: String, name: String?, rssi: Int, companyId: Int? = null) {
    // Each structure is a length byte counting the type byte plus data; name.length counts chars,
    // so this holds for ASCII names.
    var bytes = byteArrayOf()
    if (name != null) bytes += byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
    if (companyId != null) {
      // Length 3 covers the 0xFF type and the company id, written low byte first.
      bytes += byteArrayOf(3, 0xFF.toByte(), companyId.toByte(), (companyId shr 8).toByte())
    }
    // parseFromBytes is a hidden static method, so it is called by reflection with a null
    // receiver.
    val parse = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
    val record = parse.invoke(null, bytes) as ScanRecord
    callback().onScanResult(1, ScanResult(adapter.getRemoteDevice(address), record, rssi, 0))
  }

  /** 방위 [degrees]를 가리키는 회전 벡터 이벤트(z축 회전). */
  private fun face(degrees: Double) {
    // The angle is negated and halved to form a z-axis rotation quaternion (x, y, z, w), and the
    // compass test checks that 90° reads back as heading 90.
    val half = Math.toRadians(-degrees) / 2
    val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
    val values = floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
    shadowOf(sensors)
        .sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
  }

  /**
   * Without this the device has no rotation vector sensor, which sweepNeedsARotationSensor relies
   * on.
   */
  private fun addCompass() =
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))

  @Test
  fun startAsksForPermissionsThenNeedsBluetoothThenScans() {
    val blocked = launch().get()
    // Nothing is granted yet, so no scan runs and no error is set, and the request carries exactly
    // controller.permissions.
    assertFalse(blocked.controller.scanning)
    assertNull(blocked.controller.error)
    assertArrayEquals(
        blocked.controller.permissions,
        shadowOf(blocked).lastRequestedPermission.requestedPermissions)

    shadowOf(app)
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    // The adapter is still disabled, so the error says Bluetooth is off.
    assertEquals("블루투스가 꺼져 있습니다.", launch().get().controller.error)

    ready()
    assertTrue(launch().get().controller.scanning)
    assertEquals("웨어러블 탐지기", app.getString(R.string.app_name))
  }

  @Test
  fun advertsAreClassifiedSortedAndANewSuspectAlertsOnce() {
    ready()
    val controller = launch().get().controller
    hear("00:00:00:00:00:01", "Speaker", -40)
    hear("00:00:00:00:00:02", null, -70, companyId = 3411)
    // The list is still empty right after the adverts and only appears after idling, while the
    // alert for company 3411 is set at once.
    assertEquals(emptyList<Any>(), controller.devices)
    assertEquals("Meta 스마트 안경 (Ray-Ban·Oakley Meta)", controller.alert)
    // Vibrate 120 ms, pause 80 ms, vibrate 120 ms.
    assertArrayEquals(longArrayOf(0, 120, 80, 120), vibrator.pattern)

    idle(500)
    // The matched device sorts ahead of the louder unmatched one.
    assertEquals(listOf("00:00:00:00:00:02", "00:00:00:00:00:01"), controller.devices.map { it.address })
    assertEquals(Category.AI_GLASSES, controller.devices[0].match?.category)

    controller.alert = null
    idle(1_000)
    assertFalse(vibrator.isVibrating)
    // Same address and same match, so no new alert and no vibration.
    hear("00:00:00:00:00:02", "Ray-Ban", -60, companyId = 3411)
    assertNull(controller.alert)
    assertFalse(vibrator.isVibrating)

    controller.alertVibration = false
    // With alertVibration off, a new match still sets the alert but does not vibrate.
    hear("00:00:00:00:00:03", "Rokid", -60)
    assertEquals("Rokid 안경", controller.alert)
    assertFalse(vibrator.isVibrating)
  }

  @Test
  fun watchRulesReclassifyAtOnceAndPersist() {
    ready()
    val controller = launch().get().controller
    hear("00:00:00:00:00:01", "Mivi DuoPods F60_FE7C", -50)
    controller.addRule(CustomRule(namePrefix = "Mivi"))
    // The duplicate rule is stored only once.
    controller.addRule(CustomRule(namePrefix = "Mivi"))
    controller.addRule(CustomRule(companyId = 76))
    assertEquals(Category.WATCHLIST, controller.devices.single().match?.category)

    // A fresh launch reads the rules back in the order they were added.
    val again = launch().get().controller
    assertEquals(
        listOf(CustomRule(namePrefix = "Mivi"), CustomRule(companyId = 76)), again.customRules)
    again.removeRule(CustomRule(namePrefix = "Mivi"))
    assertEquals(listOf(CustomRule(companyId = 76)), launch().get().controller.customRules)
  }

  @Test
  fun pauseStopsTheScanResumeRestartsItButNotAfterAFailure() {
    ready()
    val activity = launch()
    val controller = activity.get().controller
    activity.pause()
    assertFalse(controller.scanning)
    assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    activity.resume()
    assertTrue(controller.scanning)

    // SCAN_FAILED_INTERNAL_ERROR is code 3, which the message shows.
    callback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    assertEquals(
        "스캔을 시작하지 못했습니다 (코드 3). 블루투스를 껐다 켠 뒤 다시 눌러 주세요.", controller.error)
    activity.pause().resume()
    // After a failure, resuming does not restart the scan.
    assertFalse(controller.scanning)
  }

  @Test
  fun pairedListShowsEachDeviceOnceSuspectsThenConnectedThenByName() {
    ready()
    fun device(address: String, name: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    val speaker = device("00:00:00:00:00:01", "Speaker")
    val glasses = device("00:00:00:00:00:02", "Rokid Max")
    val alpha = device("00:00:00:00:00:03", "Alpha")
    val zeta = device("00:00:00:00:00:04", "Zeta")
    val bose = device("00:00:00:00:00:05", "Bose")
    shadowOf(adapter).setBondedDevices(setOf(speaker, glasses, zeta, bose))
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, zeta)
    // Zeta is both bonded and connected, and Alpha is only connected.
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, alpha)

    val paired = launch().get().controller.paired
    // Each device appears once: the Rokid suspect first, then connected devices by name, then the
    // rest by name.
    assertEquals(listOf("Rokid Max", "Alpha", "Zeta", "Bose", "Speaker"), paired.map { it.name })
    assertEquals(listOf(false, true, true, false, false), paired.map { it.connected })
    assertEquals("Rokid 안경", paired[0].match?.label)
  }

  @Test
  fun compassSweepFindsTheLoudestDirection() {
    addCompass()
    ready()
    val controller = launch().get().controller
    assertTrue(controller.hasCompass)
    face(90.0)
    assertEquals(90f, controller.heading, 0.01f)

    controller.startSweep()
    assertTrue(controller.sweeping)
    var target = 90.0
    // Turns 3° every 100 ms and stops when the sweep ends or after 810° of turning.
    while (controller.sweeping && target < 900) {
      face(target)
      // 방위 120~150°쪽에서 가장 세게 들린다.
      hear("00:00:00:00:00:01", "Rokid", if (target % 360 in 120.0..150.0) -50 else -75)
      idle(100)
      target += 3
    }
    assertFalse(controller.sweeping)
    val fix = controller.bearings.getValue("00:00:00:00:00:01")
    // Within 20° of 135, the middle of the loud arc.
    assertEquals(135.0, fix.bearing.degrees, 20.0)
    assertEquals("의심 기기 1대의 방향을 찾았습니다.", controller.sweepMessage)
    // Two 60 ms pulses, 60 ms apart.
    assertArrayEquals(longArrayOf(0, 60, 60, 60), vibrator.pattern)

    controller.clearDevices()
    assertEquals(emptyList<Any>(), controller.devices)
    assertEquals(emptyMap<String, BearingFix>(), controller.bearings)
    assertNull(controller.alert)
  }

  @Test
  fun sweepStopsAfterNinetySeconds() {
    addCompass()
    ready()
    val controller = launch().get().controller
    controller.startSweep()
    // No heading events arrive, and after 90 s the sweep gives up with a timeout message.
    idle(90_000)
    assertFalse(controller.sweeping)
    assertEquals(
        "시간이 지나 방향 찾기를 멈췄습니다. 다시 눌러 천천히 한 바퀴 돌아 주세요.", controller.sweepMessage)
  }

  @Test
  fun sweepNeedsARotationSensor() {
    ready()
    val controller = launch().get().controller
    // No rotation vector sensor was added, so the sweep refuses to start.
    controller.startSweep()
    assertFalse(controller.sweeping)
    assertEquals("이 휴대폰에는 방향 센서가 없어 방향을 잴 수 없습니다.", controller.sweepMessage)
  }
}
