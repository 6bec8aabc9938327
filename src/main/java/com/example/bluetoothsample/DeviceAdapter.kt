/*
 * Backs a list of scanned BLE devices, giving each row a button whose label decides what a tap
 * does. A tap on 登録 posts the user id and full device name to the pairing endpoint on an OkHttp
 * thread. A 200 reply stores the device through SharedPreferencesManager and shows a confirmation;
 * anything else shows an error dialog. A tap on データ取得 hands the device address to the GattClient.
 * Rows are redrawn when the stored device id key changes and when the confirmation dialog closes,
 * so labels follow the saved registration.
 */
package com.example.bluetoothsample

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import com.example.bluetoothsample.model.BleDevice
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import unnamed.GattClient

/**
 * The context must be a BluetoothActivity, since every dialog is posted through a cast to it.
 */
class DeviceAdapter(context: Context, private val devices: List<BleDevice>, private val unregisterInfoTextView: TextView,
    private val unregisterButton: Button,  private val gattClient: GattClient): ArrayAdapter<BleDevice>(context, 0,
    devices
) {

    private var sharedPreferences: SharedPreferences? = null
    private var registeredDeviceName: String? = null
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener

    init {
        SharedPreferencesManager.initialize(context)
        sharedPreferences = SharedPreferencesManager.getSharedPreferencesObject()
        registeredDeviceName = SharedPreferencesManager.getDeviceId()

        // SharedPreferences keeps listeners weakly, so the adapter holds this one in a field.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if(key == SharedPreferencesManager.KEY_DEVICE_ID){
                // Any write to the device id key re-runs getView for every row, and getView reads
                // the stored id afresh to pick each label.
                registeredDeviceName = SharedPreferencesManager.getDeviceId()
                notifyDataSetChanged()
            }
        }
        sharedPreferences?.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled, so the text, label and click listener are all set again on each call,
        // and nothing carries over from the row's previous device.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_device, parent, false)
        val device = devices[position]
        val deviceNameTextView = view.findViewById<TextView>(R.id.deviceNameTextView)
        val registerButton = view.findViewById<Button>(R.id.registerButton)
        // Strips the name prefix plus firmware version and upper-cases the rest: a name made of
        // that prefix followed by ab12 shows AB12, while a name lacking the prefix is only
        // upper-cased.
        val deviceId: String = device.name.removePrefix(DeviceProfile.PREFIX_DEVICE_NAME + DeviceProfile.FIRMWARE_VERSION)
            .uppercase(Locale.ROOT)
        deviceNameTextView.text = "測定器番号：$deviceId"
        //登録済みの測定器はデータ取得ボタン、それ以外は登録ボタン
        if(device.name == SharedPreferencesManager.getDeviceId()){
            registerButton.text = "データ取得"
        }else{
            registerButton.text = "登録"
        }
        registerButton.setOnClickListener {//登録、またはデータ取得
            // The action is chosen from the label set above, so any change to either label text
            // must be matched here.
            if(registerButton.text == "登録") {
                checkDeviceAuthorization(device)
            }else{
                gattClient.connectToDevice(device.address)
            }
        }
        return view
    }

    private fun checkDeviceAuthorization(device: BleDevice) {
        val userId = SharedPreferencesManager.getUserId()
        val deviceId = device.name

        // Both ids go into the request body, so a missing one stops here with a dialog and makes
        // no network call.
        if(userId.isNullOrBlank() || deviceId.isNullOrBlank()){
            showAlertDialog("登録エラー", "ユーザーIDまたは測定器IDが見つかりません。")
            return
        }

        // ペアリング API のリクエストボディ
        val json = """{"userId": ${JSONObject.quote(userId)},"deviceId": ${JSONObject.quote(deviceId)},"flg": "1"}""".trimIndent()
        // Each id in the logged body has passed through JSONObject.quote, which escapes and wraps
        // it, so quotes in an id cannot break the JSON; flg is always 1 here.
        Log.i("DeviceAdapter", "[checkDeviceAuthorization] json=$json")

        val JSON = "application/json; charset=utf-8".toMediaType()
        val requestBody = json.toRequestBody(JSON)
        // Built as protocol + host + colon + port + path, so FSC_WEB_PROTOCOL must carry its own
        // scheme separator, as isAppOrigin in MainActivity also expects.
        val pairingUrl = UrlPath.FSC_WEB_PROTOCOL + UrlPath.FSC_WEB_HOST_NAME + ":" + UrlPath.FSC_WEB_PORT_NO + "/fsc/pairing"
        Log.d("DeviceAdapter", "[checkDeviceAuthorization] pairingUrl=$pairingUrl")

        //APIに対するリクエストを作成
        val request = Request.Builder().url(pairingUrl).post(requestBody)
            .addHeader("User-Agent", "Apidog/1.0.0 (https://apidog.com)")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "*/*")
            .addHeader("Host", UrlPath.FSC_WEB_HOST_NAME + ":" + UrlPath.FSC_WEB_PORT_NO)
            .addHeader("Connection", "keep-alive").build()

        //APIを呼び出し
        OkHttpClient().newCall(request).enqueue(object: Callback{

            // Runs on an OkHttp worker thread, so UI work below goes through runOnUiThread. Only
            // exactly 200 counts as success; any other code, redirects and 204 included, shows the
            // unauthorised message. The response is closed at once; only its code is used.
            override fun onResponse(call: Call, response: Response) {
                response.close()
                if(response.code == 200){
                    //測定器IDを保存
                    saveDeviceNameSecurely(device)
                }else {
                    showAlertDialog("登録エラー", "測定器の登録に失敗しました。\n認可されていない測定器です。")
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("DeviceAdapter", "[checkDeviceAuthorization] API call failed: ${e.localizedMessage}")
                //登録（エラー）
                showAlertDialog("登録エラー", "ネットワークエラーが発生しました。\n${e.localizedMessage}")
            }
        })
    }

    /**
     * Called on the OkHttp thread, so the save runs off the UI thread while the dialog is posted
     * to it. getView's label switch depends on getDeviceId() then matching device.name.
     */
    private fun saveDeviceNameSecurely(device: BleDevice) {
        SharedPreferencesManager.saveDeviceId(device)

        val deviceId: String = device.name.removePrefix(DeviceProfile.PREFIX_DEVICE_NAME + DeviceProfile.FIRMWARE_VERSION)
            .uppercase(Locale.ROOT)
        (context as BluetoothActivity).runOnUiThread {
            AlertDialog.Builder(context)
                .setTitle("測定器の登録完了")
                .setMessage("測定器を登録しました。\n（測定器番号: $deviceId ）")
                .setPositiveButton("閉じる") { dialog, _ ->
                    SharedPreferencesManager.updateDisplay(unregisterInfoTextView, unregisterButton)
                    // Closing the dialog refreshes the unregister views and redraws the rows, so
                    // this device's button turns into データ取得.
                    notifyDataSetChanged()
                    dialog.dismiss()
                }
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
        }
    }

    /**
     * Can be called from the OkHttp thread or the UI thread, because the dialog is always built
     * inside runOnUiThread.
     */
    private fun showAlertDialog(title: String, message: String) {
        (context as BluetoothActivity).runOnUiThread {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("閉じる") { dialog, _ -> dialog.dismiss() }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }
}
