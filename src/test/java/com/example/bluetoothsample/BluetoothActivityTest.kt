/*
 * Drives BluetoothActivity under Robolectric and checks four things: what the screen does when it
 * opens in each phone state, what a scan lists, how a refused permission is handled, and that
 * closing the screen stops the scan. Each test calls host() first and writes the preferences
 * before start(), because the activity reads both while it is set up. The testers come from
 * FscTesterStub, whose advertisements Robolectric's scanner hands to scans started after they are
 * added.
 */
package com.example.bluetoothsample

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.example.bluetoothsample.model.BleDevice
import com.example.bluetoothsample.util.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FscTesterStub

@RunWith(RobolectricTestRunner::class)
class BluetoothActivityTest {
    /**
     * setup() runs create, start and resume, so each assertion sees the screen as it stands once
     * it has fully opened.
     */
    private fun start() = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()

    /**
     * Reads the list straight after the click, so this only works if the results are in the
     * adapter by the time performClick returns.
     */
    private fun BluetoothActivity.scan(): List<BleDevice> {
        findViewById<Button>(R.id.startScanButton).performClick()
        val list = findViewById<ListView>(R.id.scanResultsListView).adapter
        // Every row is cast to BleDevice, and an empty adapter gives an empty list.
        return (0 until list.count).map { list.getItem(it) as BleDevice }
    }

    @Test
    fun opensWithUnregisterViewsForStoredDevice() {
        host()
        // The expected button text "（AB12）" is the last four characters of this stored id,
        // upper-cased.
        prefs().edit().putString(SharedPreferencesManager.KEY_DEVICE_ID, "FSC-Tester-f3ab12").commit()
        val activity = start()
        // With permissions granted, Bluetooth on and BLE present, opening the screen brings up no
        // dialog and starts no other activity.
        assertNull(dialog())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.unregisterInfoTextView).visibility)
        val unregister = activity.findViewById<Button>(R.id.unregisterButton)
        assertEquals(View.VISIBLE, unregister.visibility)
        assertEquals("測定器（AB12）の登録解除", unregister.text.toString())

        // Clears the preferences and opens a second screen, to show that with no stored id both
        // unregister views are GONE.
        prefs().edit().clear().commit()
        val other = start()
        assertEquals(View.GONE, other.findViewById<TextView>(R.id.unregisterInfoTextView).visibility)
        assertEquals(View.GONE, other.findViewById<Button>(R.id.unregisterButton).visibility)
    }

    @Test
    fun scanListsTestersOnceAndNewScanClearsList() {
        host()
        // attach() already advertises at -60, and advertise(-70) adds a second result for the same
        // device, so the single row shows the tester is listed once.
        val tester = FscTesterStub("ab12", "00:11:22:33:44:55", emptyList()).attach()
        tester.advertise(-70)
        // This device advertises the same FSC service UUID with a stronger signal, so its absence
        // from the list shows that its name is what keeps it out.
        FscTesterStub("cd34", "00:11:22:33:44:66", emptyList()).apply { shadowOf(device).setName("Other-Device") }.advertise(-50)
        val activity = start()
        val found = activity.scan()
        assertEquals(listOf(tester.name), found.map { it.name })
        assertEquals("00:11:22:33:44:55", found[0].address)
        // This is the FSC service UUID, which the stub packs into the advertisement as 16
        // little-endian bytes.
        assertTrue(found[0].uuids.contains("e7ff824e-1de8-4055-933d-ce7babb4f9b8"))

        // The next scan gets the same results again, but now under the name "Renamed". The empty
        // list shows that a new scan also drops the rows left from the last one.
        shadowOf(tester.device).setName("Renamed")
        assertEquals(emptyList<BleDevice>(), activity.scan())
    }

    @Test
    fun refusedPermissionLeadsToAppSettings() {
        // Permissions are not granted, so setup requests them. The request is then answered with
        // every permission denied.
        host(permissions = false)
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        // The grant array has the same size as the request, with every entry PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.example.bluetoothsample", intent.dataString)
    }

    @Test
    fun bluetoothOffAsksToSwitchItOn() {
        // With the adapter off, opening the screen asks for ACTION_REQUEST_ENABLE through
        // startActivityForResult.
        host(bluetoothOn = false)
        val activity = start()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun noBleGivesClosingDialog() {
        // With BLE absent, the screen shows a dialog, and its button finishes the activity.
        host(ble = false)
        val activity = start()
        val dialog = dialog()!!
        assertTrue(dialog.message().contains("Bluetooth Low Energyをサポートしておらず"))
        dialog.press("アプリ終了")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanWithoutPermissionGivesDialog() {
        // The permission request made at start is left unanswered here. The scan therefore lists
        // nothing and shows the permission dialog instead.
        host(permissions = false)
        val activity = start()
        assertEquals(emptyList<BleDevice>(), activity.scan())
        assertTrue(dialog()!!.message().contains("Bluetooth機能の利用が許可されておりません"))
    }

    @Test
    fun backClosesScreenAndStopsScan() {
        host()
        // Keeps the controller so that the lifecycle can be driven on by hand after the back
        // button.
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java).setup()
        val activity = screen.get()
        activity.scan()
        val scanner = shadowOf(activity.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        // A scan registers exactly one callback with the LE scanner.
        assertEquals(1, scanner.scanCallbacks.size)
        activity.findViewById<Button>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
        // Finishing does not run the lifecycle under Robolectric, so pause, stop and destroy are
        // driven here. By the end of them the scan callback is gone.
        screen.pause().stop().destroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
