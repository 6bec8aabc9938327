/*
 * The start: plays the host's (Android's) part under Robolectric. It brings up the web service
 * stand-in (stubs/WebServiceStub.kt) where UrlPath's setting points, switches the phone's Bluetooth
 * on with BLE present, attaches the FSC tester stand-in (stubs/FscTesterStub.kt) so that the
 * Bluetooth screen, once opened, finds it, and launches MainActivity, the manifest's launcher
 * activity. The app's log goes to the terminal (robolectric.logging=stdout, set by the start profile).
 * Run it with: mvn -q -Pstart test
 */
package com.example.bluetoothsample

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import com.example.bluetoothsample.model.UrlPath
import java.time.LocalDateTime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FscTesterStub
import stubs.WebServiceStub

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val tester = FscTesterStub("a1b2c3", "00:11:22:33:44:55",
            listOf(FscTesterStub.Record(LocalDateTime.now().minusHours(1), (1..12).toList())))
        val web = WebServiceStub(UrlPath.FSC_WEB_PORT_NO.toInt(), listOf(tester.name)).start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        tester.attach()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        web.stop()
    }
}
