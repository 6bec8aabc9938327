package com.example.bluetoothsample

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app's own preferences file, as SharedPreferencesManager opens it. */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("first-screening.com", Context.MODE_PRIVATE)

/** Sets up the phone: the Bluetooth permissions, the adapter switched on and BLE present, as asked. */
fun host(permissions: Boolean = true, bluetoothOn: Boolean = true, ble: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    if (permissions) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
    }
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(bluetoothOn)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
}

/** Runs the main looper, its clock moving on, until the condition holds (replies come on OkHttp's threads). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun AlertDialog.title() = shadowOf(this).title.toString()

fun AlertDialog.message() = shadowOf(this).message.toString()

/** Waits for a dialog with this title and returns it. */
fun awaitDialog(title: String): AlertDialog {
    waitUntil { dialog()?.takeIf { it.isShowing }?.title() == title }
    return dialog()!!
}

/** Presses the dialog's button with this word; the click reaches its listener through the main looper. */
fun AlertDialog.press(word: String) {
    val button = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { getButton(it) }
        .single { it?.text?.toString() == word }
    button.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
