/*
 * Lets the user scan for nearby Bluetooth Low Energy devices whose advertised name starts with a
 * fixed prefix, list them, and cancel a stored device registration through an HTTP POST. onCreate
 * first asks for runtime permissions and for Bluetooth to be switched on, then builds the list
 * adapter over scanResultsList, which the scan callback fills on the UI thread. The start button
 * calls scanLeDevice, which re-checks permissions and clears the list before each scan. The
 * unregister button reads the user and device IDs from SharedPreferencesManager and, on a 200
 * reply, deletes the stored device ID and refreshes the views. Dialogs built by showAlertDialog
 * report errors and can close the activity.
 */
package com.example.bluetoothsample

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.bluetoothsample.model.BleDevice
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import unnamed.GattClient

class BluetoothActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar

    /**
     * True between the startScan and stopScan calls issued by scanLeDevice; a running scan is
     * stopped before a new one starts, so the same callback is never started twice.
     */
    private var runScaning = false

    /**
     * Backing list shared with the adapter; it is changed only on the UI thread and each change is
     * followed by notifyDataSetChanged so the ListView stays in step.
     */
    private val scanResultsList = mutableListOf<BleDevice>()
    private lateinit var scanResultsAdapter: ArrayAdapter<BleDevice>

    /**
     * Resolved on first use, after the activity has a context; null when the device has no
     * Bluetooth adapter, and every use goes through ?. so such devices skip the enable request and
     * scanning.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * Null whenever bluetoothAdapter is null, in which case the startScan and stopScan calls below
     * do nothing.
     */
    private val bleScanner: BluetoothLeScanner? by lazy {
        bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; launched from requestBluetoothPermissions.
     */
    private val requestPermissionsResultLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allPermissionsGranted = permissions.entries.all { it.value }
            if (allPermissionsGranted) {
                Toast.makeText(this, "Bluetooth接続できます。", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Bluetooth接続できません。", Toast.LENGTH_LONG).show()
                // On any denial the user is sent to this app's system settings page, where
                // permissions can be granted by hand.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.example.bluetoothsample")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }

    /**
     * Receives the outcome of the system dialog that asks to switch Bluetooth on; RESULT_OK means
     * the user accepted, anything else shows a warning that leaves the activity open.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                Toast.makeText(this, "ご使用の端末のBluetooth機能が有効になりました。", Toast.LENGTH_LONG).show()
            } else {
                showAlertDialog("ご注意", "ご使用の端末のBluetooth機能が有効になっておらず測定器の利用はできません。", false)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth)

        // The permission request, the enable request and the BLE feature check may each show their
        // own UI, but none of them blocks the rest of onCreate.
        requestBluetoothPermissions()

        turnOnBluetooth()

        bleNotSupportedCheck()

        // Must run before updateDisplay, which reads the stored IDs to fill the unregister text
        // and button.
        SharedPreferencesManager.initialize(this)
        val unregisterButton: Button = findViewById(R.id.unregisterButton)
        val unregisterInfoTextView: TextView = findViewById(R.id.unregisterInfoTextView)
        SharedPreferencesManager.updateDisplay(unregisterInfoTextView, unregisterButton)

        progressBar = findViewById(R.id.progressBar)
        val gattClient = GattClient(this, progressBar)

        // The list, the unregister views and the GattClient built above are all handed to
        // DeviceAdapter, so list rows and this screen share the same views.
        scanResultsAdapter = DeviceAdapter(
            this,
            scanResultsList,
            unregisterInfoTextView,
            unregisterButton,
            gattClient
        )
        val scanResultsListView: ListView = findViewById(R.id.scanResultsListView)
        scanResultsListView.adapter = scanResultsAdapter

        unregisterButton.setOnClickListener {
            unregisterDevice(unregisterInfoTextView, unregisterButton)
        }

        // Each tap restarts scanning; in this class scanLeDevice(false) is reached only through
        // that restart path and onDestroy.
        findViewById<Button>(R.id.startScanButton).setOnClickListener {
            scanLeDevice(true)
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    // A running scan is stopped when the screen goes, so the system drops its callback.
    override fun onDestroy() {
        if (runScaning) scanLeDevice(false)
        super.onDestroy()
    }

    /**
     * Android 12 (VERSION_CODES.S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime,
     * and older releases need location access to see scan results. The whole set is requested if
     * any one is missing, and nothing happens when all are held.
     */
    private fun requestBluetoothPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

        val ungrantedPermissions = permissions.any {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (ungrantedPermissions) {
            requestPermissionsResultLauncher.launch(permissions)
        }
    }

    private fun turnOnBluetooth() {
        // Comparing with false rather than negating means a null adapter does not start the enable
        // request.
        if (bluetoothAdapter?.isEnabled == false) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activityResultLauncher.launch(intent)
        }
    }

    private fun bleNotSupportedCheck() {
        // Passing true makes the dialog's only button close the activity, since the screen cannot
        // work without BLE.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showAlertDialog(
                "ご注意",
                "ご使用の端末はBluetooth Low Energyをサポートしておらず測定器の利用はできません。\n\n対応したスマートフォンが必要です。",
                true
            )
        }
    }

    /**
     * finishFlag picks both the button label (exit app or close) and whether tapping it finishes
     * the activity; the dialog has no other button.
     */
    fun showAlertDialog(title: String, message: String, finishFlag: Boolean) {
        val positiveButtonTitle = if (finishFlag) "アプリ終了" else "閉じる"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonTitle) { dialog, _ ->
                dialog.dismiss()
                if (finishFlag) {
                    finish()
                }
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Returns true only when every permission in the same API-level set is granted, Bluetooth is
     * on and the device reports BLE support. A null adapter passes the isEnabled test because null
     * == false is false.
     */
    private fun bluetoothPermissionsCheck(): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

        if (permissions.any {
                ContextCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }
        ) return false

        if (bluetoothAdapter?.isEnabled == false) return false

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false

        return true
    }

    private fun scanLeDevice(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                showAlertDialog(
                    "ご注意",
                    "Bluetooth機能の利用が許可されておりません。\n\nアプリを再起動してBluetooth機能の許可をお願いいたします。",
                    true
                )
                return
            }
        }

        // Any failed check shows a dialog whose button closes the activity, and the scan state is
        // left unchanged.
        if (!bluetoothPermissionsCheck()) {
            showAlertDialog(
                "ご注意",
                "Bluetooth機能の利用が許可されておりません。\n\nアプリを再起動してBluetooth機能の許可をお願いいたします。",
                true
            )
            return
        }

        // Restart the scan if one is already running
        if (enable && runScaning) {
            runScaning = false
            // The nested call passes the same checks again and then stops the running scan; with
            // enable false it cannot recurse further.
            scanLeDevice(false)
        }

        if (enable) {
            // Clearing first means results from an earlier scan disappear as soon as a new scan
            // begins.
            scanResultsList.clear()
            scanResultsAdapter.notifyDataSetChanged()

            runScaning = true
            // Start and stop share one callback object, so stopScan with leScanCallback ends
            // exactly the scan that startScan began.
            bleScanner?.startScan(leScanCallback)
        } else {
            runScaning = false
            bleScanner?.stopScan(leScanCallback)
        }
    }

    /**
     * Both views are passed in so the network callback can refresh them after a successful reply.
     */
    private fun unregisterDevice(
        unregisterInfoTextView: TextView,
        unregisterButton: Button
    ) {
        val userId = SharedPreferencesManager.getUserId()
        val deviceId = SharedPreferencesManager.getDeviceId()

        // Null or blank IDs end the call before any request is built.
        if (userId.isNullOrBlank() || deviceId.isNullOrBlank()) {
            runOnUiThread {
                showAlertDialog("登録解除エラー", "ユーザーIDまたは測定器IDが見つかりません。", false)
            }
            return
        }

        // JSONデータを作成
        val jsonBody = """{"userId": "$userId","deviceId": "$deviceId","flg": "0"}""".trimIndent()
        Log.i(TAG, "[unregisterDevice] json=$jsonBody")

        // RequestBody を作成
        val requestBody = jsonBody.toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        // APIのURL
        val pairingUrl =
            "${UrlPath.FSC_WEB_PROTOCOL}${UrlPath.FSC_WEB_HOST_NAME}:${UrlPath.FSC_WEB_PORT_NO}/fsc/pairing"
        Log.d(TAG, "[unregisterDevice] pairingUrl=$pairingUrl")

        // HTTPリクエストを作成
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(pairingUrl)
            .post(requestBody)
            .addHeader("User-Agent", "Apidog/1.0.0 (https://apidog.com)")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "*/*")
            .addHeader(
                "Host", "${UrlPath.FSC_WEB_HOST_NAME}:${UrlPath.FSC_WEB_PORT_NO}"
            )
            .addHeader("Connection", "keep-alive")
            .build()

        // enqueue runs the request off the main thread, and both callbacks arrive on an OkHttp
        // worker thread, which is why every UI change below goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "[unregisterDevice] API call failed", e)
                runOnUiThread {
                    showAlertDialog("登録解除エラー", "ネットワークエラーが発生しました。", false)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                runOnUiThread {
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, shows the unauthorized-device error.
                    if (response.code == 200) {
                        // The stored device ID is deleted before updateDisplay so the display
                        // shows the unregistered state, and the list is then redrawn.
                        SharedPreferencesManager.deleteDeviceID()
                        SharedPreferencesManager.updateDisplay(
                            unregisterInfoTextView,
                            unregisterButton
                        )
                        scanResultsAdapter.notifyDataSetChanged()
                        showAlertDialog("測定器の登録解除", "測定器の登録を解除しました。", false)
                    } else {
                        showAlertDialog(
                            "登録解除エラー",
                            "測定器の解除に失敗しました。\n認可されていない測定器です。",
                            false
                        )
                    }
                }
            }
        })
    }

    /**
     * Called for each advertisement seen during a scan; only devices whose name starts with
     * DeviceProfile.PREFIX_DEVICE_NAME are listed.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            Log.d("onScanResult", "start")
            if (result == null) return
            // On Android 12 and later, reading device.name needs BLUETOOTH_CONNECT. Without it, or
            // when the name is null, the name becomes "Unknown Device", so such devices are listed
            // only if that text starts with the prefix.
            val deviceName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            this@BluetoothActivity,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        result.device.name ?: "Unknown Device"
                    } else {
                        "Unknown Device"
                    }
                } else {
                    result.device.name ?: "Unknown Device"
                }
            if (deviceName.startsWith(DeviceProfile.PREFIX_DEVICE_NAME)) {
                val deviceAddress = result.device.address
                val scanRecord = result.scanRecord
                // Service UUIDs are joined with the default ", " separator, so two UUIDs give
                // "uuid1, uuid2"; a missing record or UUID list gives "No UUIDs".
                val uuids = scanRecord?.serviceUuids?.joinToString { it.toString() } ?: "No UUIDs"

                val bleDevice = BleDevice(deviceName, deviceAddress, uuids)
                // contains uses BleDevice's equals to skip repeated advertisements, and it runs on
                // the UI thread like the clear in scanLeDevice, so the check and the add never
                // overlap a clear.
                runOnUiThread {
                    if (!scanResultsList.contains(bleDevice)) {
                        scanResultsList.add(bleDevice)
                        scanResultsAdapter.notifyDataSetChanged()
                    }
                }
            }
            super.onScanResult(callbackType, result)
        }

        override fun onBatchScanResults(results: List<ScanResult>?) {
            super.onBatchScanResults(results)
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }
    }

    companion object {
        /**
         * Log tag used for the unregisterDevice messages.
         */
        const val TAG = "DeviceAdapter"
    }
}
