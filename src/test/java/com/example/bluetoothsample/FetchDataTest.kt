/*
 * Runs the data-fetch sequence end to end. The row's button makes the app connect to FscTesterStub
 * through Robolectric's gatt, run the date/time, status and result exchange, and post each record
 * to WebServiceStub, whose received list the tests read. registered() builds the whole setup.
 * After it, each test runs the main looper itself or waits for a dialog, because the service
 * replies arrive on OkHttp's threads. stopWeb shuts the web stub down after every test.
 */
package com.example.bluetoothsample

import android.bluetooth.BluetoothGatt
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.UrineSensorData
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager
import java.time.Duration
import java.time.LocalDateTime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FscTesterStub
import stubs.WebServiceStub

@RunWith(RobolectricTestRunner::class)
class FetchDataTest {
    /**
     * The same user id is used both for the pairing posted at the service and for the id stored in
     * the preferences.
     */
    private val userId = "user-1"
    private lateinit var web: WebServiceStub
    private lateinit var tester: FscTesterStub

    @After
    fun stopWeb() = web.stop()

    /**
     * Each record is measured at 2025-01-02 03:minute:05 and has samples 10, 20, 30 and so on.
     * record(4, 3), for example, holds 10, 20 and 30 taken at 03:04:05.
     */
    private fun record(minute: Int, samples: Int) =
        FscTesterStub.Record(LocalDateTime.of(2025, 1, 2, 3, minute, 5), (1..samples).map { it * 10 }, sensorParameter08 = 321)

    /**
     * The phone ready, the user logged in with the tester registered (paired at the service when
     * asked), the Bluetooth screen listing it; returns the row's データ取得 button.
     */
    private fun registered(records: List<FscTesterStub.Record>, paired: Boolean = true, attach: Boolean = true): Button {
        host()
        tester = FscTesterStub("ab12", "00:11:22:33:44:55", records)
        // Without attach the device is only advertised, so it is still listed but has no
        // connection interceptor. connectGatt then never connects.
        if (attach) tester.attach() else tester.advertise(-60)
        web = WebServiceStub(UrlPath.FSC_WEB_PORT_NO.toInt(), listOf(tester.name)).start()
        if (paired) {
            // The pairing is posted straight to the web stub before the app opens. With paired =
            // false the service never learns the pair, and it refuses the upload.
            val url = UrlPath.FSC_WEB_PROTOCOL + UrlPath.FSC_WEB_HOST_NAME + ":" + UrlPath.FSC_WEB_PORT_NO + "/fsc/pairing"
            val body = """{"userId":"$userId","deviceId":"${tester.name}","flg":"1"}""".toRequestBody("application/json".toMediaType())
            OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { assertEquals(200, it.code) }
        }
        // Storing both ids makes the row offer data fetch instead of registration.
        prefs().edit().putString(SharedPreferencesManager.KEY_USER_ID, userId)
            .putString(SharedPreferencesManager.KEY_DEVICE_ID, tester.name).commit()
        val activity = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.startScanButton).performClick()
        val list = activity.findViewById<ListView>(R.id.scanResultsListView)
        // Draws row 0 afresh; the tester is the only device listed.
        return list.adapter.getView(0, null, list).findViewById<Button>(R.id.registerButton)
            .also { assertEquals("データ取得", it.text.toString()) }
    }

    /**
     * Takes the newest connection, so after a retry this is the second gatt.
     */
    private fun gatt(): BluetoothGatt = shadowOf(tester.device).bluetoothGatts.last()

    /** Writes a frame on the tester's RX characteristic over the app's connection, as the app writes. */
    private fun write(vararg frame: Int) {
        // The stub's gatt callback hands every RX write to receive on the main looper, so a frame
        // written here reaches the tester the same way the app's frames do.
        val rx = gatt().getService(DeviceProfile.FSC_SERVICE_UUID).getCharacteristic(DeviceProfile.FSC_CHAR_1_RX)
        rx.value = frame.map { it.toByte() }.toByteArray()
        assertTrue(gatt().writeCharacteristic(rx))
    }

    @Test
    fun fetchesRecordsAndPostsThem() {
        // The stub sends 4 samples per notify. The 6-sample record therefore takes 2 notifies (4 +
        // 2) and the 9-sample record takes 3 (4 + 4 + 1), which matches the expected
        // measurementResult sizes.
        registered(listOf(record(4, 6), record(5, 9))).performClick()
        val done = awaitDialog("データ取得完了")
        assertEquals(listOf("2025-01-02T03:04:05", "2025-01-02T03:05:05"),
            web.received.map { it.getAsJsonObject("resultResponseAnalysisData").get("measurementDateTime").asString })
        assertEquals(listOf(2, 3), web.received.map { it.getAsJsonArray("measurementResult").size() })
        assertEquals(321, web.received[0].getAsJsonObject("resultResponseAnalysisData").get("sensorParameter08").asInt)
        // The tester drops each record once its last notify is confirmed OK. Nothing is left in
        // storage once the upload has gone through.
        assertTrue(tester.records.isEmpty())
        assertNull(SharedPreferencesManager.getUrineSensorData())
        done.press("通信終了")
        // Pressing 通信終了 closes the connection.
        assertTrue(shadowOf(gatt()).isClosed)
    }

    @Test
    fun abnormalRecordIsNotPosted() {
        // measurementResult 0 marks this record abnormal (the default is 1). It is still read from
        // the tester, but only the normal record is posted.
        val abnormal = FscTesterStub.Record(LocalDateTime.of(2025, 1, 2, 3, 6, 5), listOf(10), measurementResult = 0)
        registered(listOf(record(4, 6), abnormal)).performClick()
        awaitDialog("データ取得完了")
        assertEquals(listOf("2025-01-02T03:04:05"),
            web.received.map { it.getAsJsonObject("resultResponseAnalysisData").get("measurementDateTime").asString })
    }

    @Test
    fun responseInWrongStateEndsSequenceWithErrorCode() {
        registered(listOf(record(4, 6))).performClick()
        shadowOf(Looper.getMainLooper()).idle() // connected, notifications on; the date/time request is 200 ms away
        // The bytes after the header add up to 0x11 + 0x00 + 0xEF = 0x100, whose low byte is 0.
        // The stub therefore takes the frame as well formed and answers with a 0x91 status.
        write(0xFA, 0xFF, 0x11, 0x00, 0xEF) // the tester's status response arrives while none was asked
        val error = awaitDialog("測定器との通信エラー")
        // An unexpected response makes the app end the sequence, report code 2002 and close the
        // gatt.
        assertTrue(error.message().contains("(エラーコード: 2002)"))
        assertTrue(shadowOf(gatt()).isClosed)
        error.press("閉じる")
    }

    @Test
    fun deviceErrorFrameEndsSequence() {
        registered(listOf(record(4, 6))).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The bytes add up to 0x11, not 0, so the stub sends 0xAA with the id 0x11 and the code
        // 0x01.
        write(0xFA, 0xFF, 0x11, 0x00, 0x00) // bad checksum: the tester answers 0xAA
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(gatt()).isClosed)
        // The sequence ends before any result is requested, so the tester still holds its one
        // record.
        assertEquals(1, tester.records.size)
    }

    @Test
    fun noConnectionGivesRetryDialog() {
        val button = registered(listOf(record(4, 6)), attach = false)
        button.performClick()
        // Moves the clock past the app's connect timeout, because the unattached device never
        // answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceProfile.deviceConnectTimeoutMillis))
        awaitDialog("測定器との接続に失敗").press("再試行")
        // Two gatts: the first attempt and the retry.
        assertEquals(2, shadowOf(tester.device).bluetoothGatts.size)
    }

    @Test
    fun leftoversArePostedWhenDeviceHasNone() {
        val button = registered(emptyList())
        // Stores a leftover frame before the click. The tester reports 0 records, so only that
        // leftover is posted, and it is then cleared from storage.
        SharedPreferencesManager.saveUrineSensorData(UrineSensorData(getResultResponse = "faff95"))
        button.performClick()
        awaitDialog("残データ送信完了")
        assertEquals(1, web.received.size)
        assertNull(SharedPreferencesManager.getUrineSensorData())
    }

    @Test
    fun nothingStoredAndNothingNewIsConfirmed() {
        registered(emptyList()).performClick()
        // With neither leftovers nor new records, the app shows a confirmation dialog and posts
        // nothing.
        assertTrue(awaitDialog("確認").message().contains("新たなデータはありません"))
        assertEquals(0, web.received.size)
    }

    @Test
    fun refusedUploadKeepsData() {
        // The service answers the unpaired upload with HTTP 403. The fetched record stays stored
        // (size 1), and nothing reaches received.
        registered(listOf(record(4, 6)), paired = false).performClick()
        assertTrue(awaitDialog("データ送信エラー").message().contains("HTTP 403"))
        assertEquals(1, SharedPreferencesManager.getUrineSensorData()!!.size)
        assertEquals(0, web.received.size)
    }
}
