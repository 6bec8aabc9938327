/*
 * Exercises registering and unregistering the listed tester from BluetoothActivity against
 * WebServiceStub, whose list of known devices decides whether a request is accepted. start() sets
 * the stored user, the service and a finished scan before the tests press any button. rowButton()
 * redraws the row every time, so its text always follows the current stored device id. Refusals
 * are checked both before any request is sent and from the service, and network failures are
 * checked with the service stopped.
 */
package com.example.bluetoothsample

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.FscTesterStub
import stubs.WebServiceStub

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Nullable because some tests stop the service partway through; stopWeb skips a null service.
     */
    private var web: WebServiceStub? = null
    private lateinit var tester: FscTesterStub
    private lateinit var activity: BluetoothActivity

    @After
    fun stopWeb() {
        web?.stop()
    }

    /** The phone ready, the tester advertising, the user as given and the service knowing these devices. */
    private fun start(userId: String?, knownDevices: List<String>?) {
        host()
        tester = FscTesterStub("ab12", "00:11:22:33:44:55", emptyList()).attach()
        // A null list leaves no service running.
        web = knownDevices?.let { WebServiceStub(UrlPath.FSC_WEB_PORT_NO.toInt(), it).start() }
        userId?.let { prefs().edit().putString(SharedPreferencesManager.KEY_USER_ID, it).commit() }
        activity = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.startScanButton).performClick()
    }

    /** The listed tester's row button, as the list draws it now. */
    private fun rowButton(): Button {
        val list = activity.findViewById<ListView>(R.id.scanResultsListView)
        // Passing null as the old view builds a new row rather than reusing one.
        return list.adapter.getView(0, null, list).findViewById(R.id.registerButton)
    }

    private fun unregisterButton() = activity.findViewById<Button>(R.id.unregisterButton)

    @Test
    fun registersListedDevice() {
        // The known name is the one the stub builds for id "ab12".
        start("user-1", listOf("FSC-Tester-f3ab12"))
        // The row reads 登録 before registration. Afterwards the stored id is the tester's name, the
        // row reads データ取得 and the unregister button shows.
        rowButton().apply { assertEquals("登録", text.toString()) }.performClick()
        awaitDialog("測定器の登録完了").press("閉じる")
        assertEquals(tester.name, SharedPreferencesManager.getDeviceId())
        assertEquals("データ取得", rowButton().text.toString())
        assertEquals(View.VISIBLE, unregisterButton().visibility)
    }

    @Test
    fun unregistersStoredDevice() {
        start("user-1", listOf("FSC-Tester-f3ab12"))
        rowButton().performClick()
        awaitDialog("測定器の登録完了").press("閉じる")
        // Unregistering removes the stored id, hides both unregister views and turns the row back
        // to 登録.
        unregisterButton().performClick()
        awaitDialog("測定器の登録解除")
        assertNull(prefs().getString(SharedPreferencesManager.KEY_DEVICE_ID, null))
        assertEquals(View.GONE, unregisterButton().visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.unregisterInfoTextView).visibility)
        assertEquals("登録", rowButton().text.toString())
    }

    @Test
    fun registrationRefusals() {
        // With no stored user, the request is refused locally.
        start(null, listOf("FSC-Tester-f3ab12"))
        rowButton().performClick()
        // Refused before any request: the dialog is there at once.
        assertTrue(dialog()!!.message().contains("ユーザーIDまたは測定器IDが見つかりません"))
        dialog()!!.press("閉じる")

        prefs().edit().putString(SharedPreferencesManager.KEY_USER_ID, "user-1").commit()
        web!!.stop()
        // The new service knows only another device, so it refuses this tester.
        web = WebServiceStub(UrlPath.FSC_WEB_PORT_NO.toInt(), listOf("FSC-Tester-f3zz99")).start()
        rowButton().performClick()
        assertTrue(awaitDialog("登録エラー").message().contains("認可されていない測定器です"))
        dialog()!!.press("閉じる")

        // With no service the request fails on an OkHttp thread, so the test polls for the dialog,
        // and the stored id stays empty.
        web!!.stop()
        web = null
        rowButton().performClick()
        waitUntil { dialog()!!.message().contains("ネットワークエラーが発生しました") }
        assertEquals("", SharedPreferencesManager.getDeviceId())
    }

    @Test
    fun unregisterRefusals() {
        start("user-1", listOf("FSC-Tester-f3ab12"))
        // No device id is stored yet, so unregistering is refused locally.
        unregisterButton().performClick()
        assertTrue(dialog()!!.message().contains("ユーザーIDまたは測定器IDが見つかりません"))
        dialog()!!.press("閉じる")

        // Stored here, but not paired at the service.
        prefs().edit().putString(SharedPreferencesManager.KEY_DEVICE_ID, tester.name).commit()
        // The service knows the device name but has no pairing for it, so it refuses.
        unregisterButton().performClick()
        assertTrue(awaitDialog("登録解除エラー").message().contains("認可されていない測定器です"))
        dialog()!!.press("閉じる")

        web!!.stop()
        web = null
        unregisterButton().performClick()
        waitUntil { dialog()!!.message().contains("ネットワークエラーが発生しました") }
        // The network failure leaves the stored id in place.
        assertEquals(tester.name, SharedPreferencesManager.getDeviceId())
    }
}
