/*
 * Drives one measuring session with a BLE measuring device and then uploads the stored results to
 * a web server. connectToDevice opens the GATT link and arms a timeout that offers a retry dialog.
 * The callback object created with this client handles the GATT events, and setNotification
 * subscribes to the device's transmit characteristic. A session then runs startSequence and the
 * request methods, which write checksummed command frames to the receive characteristic and record
 * the pending command in myState. httpPostData posts the stored normal readings as JSON and ends
 * with a dialog whose button calls endSequence, which unsubscribes, closes the link and resets the
 * state.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ProgressBar

import com.example.bluetoothsample.model.BleProtocolStatus
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.ResultResponseAnalysisData
import com.example.bluetoothsample.model.SensorData
import com.example.bluetoothsample.model.UrineSensorData
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager

import java.io.IOException
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// 測定器とのBLE GATT通信と、取得した測定データのサーバー送信を行うクラス
@SuppressLint("MissingPermission")
class GattClient(private val context: Context, @SuppressLint("StaticFieldLeak") private val progressBar: ProgressBar) {

    /**
     * Public and mutable; the upload in httpPostData takes the user and device ids from
     * SharedPreferencesManager, not from these two fields.
     */
    var _userId: String = ""
    var _deviceId: String = ""

    var _msgSensorData: SensorData = SensorData()
    var _msgUrineSensorData: UrineSensorData = UrineSensorData()

    /**
     * Besides being set by startSequence, it is cleared by endSequence, which every error path and
     * the completion dialog's button reach.
     */
    var _is_sequence: Boolean = false // 制御シーケンス中かどうかのフラグ、startSequenceでtrue、シーケンス終了時falseを設定。
    var _progress_value: Double = 0.0

    /**
     * Assigned only by startConnectionTimeout, so stopConnectionTimeout throws an
     * uninitialized-property exception if it runs before any connectToDevice call that found a
     * device.
     */
    private lateinit var timeoutRunnable: Runnable
    /**
     * Bound to the main looper, so the timeout check and the retry dialog it opens run on the UI
     * thread.
     */
    private val getDataHandler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, inside connectToDevice, and given this client so the callback can call
     * back into it.
     */
    private val bleGattCallback: BluetoothGattCallback by lazy { BleGattCallback(this) } // GATTサーバーからのコールバックを処理するための実装

    init {
        // Runs before any other member is used, so every later SharedPreferencesManager read or
        // delete in this class works on an initialized store.
        SharedPreferencesManager.initialize(context) // SharedPreferencesManagerの初期化
    }

    var macAddress = ""  // 接続しているBluetooth LEデバイスのMACアドレス

    var bluetoothGatt: BluetoothGatt? = null

    /**
     * The no-argument constructor binds to the looper of the thread that creates the client, and
     * startSequence posts its delayed time-setting request there.
     */
    val handler = Handler()

    /**
     * startSequence puts it back to -1 at the start of each session.
     */
    var mInitialResultCount = -1
    var mResultCount = 0  // 測定データカウント数
    var mTotalSampleCount = 0  // 測定サンプルカウント数

    var dataCount = 0

    /**
     * Each request method writes its state here just before writing the command, so the state
     * already names the pending command when the device's reply arrives; endSequence returns it to
     * idle.
     */
    var myState = BleProtocolStatus.idle

    /**
     * lateinit: setNotification and resetNotification (and so endSequence) throw if they run
     * before this list has been assigned.
     */
    lateinit var services: List<BluetoothGattService>

    /**
     * Cleared here and in disconnect; the timeout only opens the retry dialog while this is still
     * false when it fires.
     */
    var isConnected = false // 接続をチェックしているフラグ

    // BLE GATTサーバーへの接続を開始する
    // @param deviceAddress：MACアドレス
    fun connectToDevice(deviceAddress: String) {
        Log.d("GattClient",
            "[connectToDevice] GATTサーバーへの接続を開始する (MAC Address -> $deviceAddress)"
        )
        macAddress = deviceAddress

        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        // The BluetoothAdapter documentation says getRemoteDevice throws IllegalArgumentException
        // for a malformed MAC address.
        val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
        if (device != null) {
            showLoading(true)
            // autoConnect is false, so the platform makes a single direct attempt, and
            // TRANSPORT_LE forces a low-energy link on dual-mode devices. The returned handle is
            // kept so that the request methods and disconnect can use it.
            bluetoothGatt = device.connectGatt(context, false, bleGattCallback, BluetoothDevice.TRANSPORT_LE)
            // Reset before arming the timer so a flag left over from an earlier connection cannot
            // suppress the timeout.
            isConnected = false
            startConnectionTimeout(deviceAddress)
        }
    }

    // ローディング中の表示切替
    fun showLoading(show: Boolean) {

        // The work is posted to the main looper, so callers on GATT or OkHttp background threads
        // can change the progress bar's visibility.
        Handler(Looper.getMainLooper()).post {
            Log.d("GattClient",
                "[showLoading] ローディング中の表示切替：" + show
            )

            progressBar.visibility = if (show) VISIBLE else GONE
        }

    }

    // BLE GATTサーバーへの接続の正否のチェックタイマーを開始する
    //　@param deviceAddress：MACアドレス
    private fun startConnectionTimeout(deviceAddress: String) {

        // The check only reads isConnected when the delay expires; nothing here stops the
        // connection attempt itself.
        timeoutRunnable = Runnable {

            if (!isConnected) {
                Log.d("GattClient",
                    "[startConnectionTimeout] Connection Timeout"
                )

                showRetryDialog(deviceAddress)

            }

        }

        // タイマー実行
        getDataHandler.postDelayed(timeoutRunnable, DeviceProfile.deviceConnectTimeoutMillis) // 接続チェック開始

    }

    // BLE GATTサーバーへの接続の正否のチェックタイマーを止める
    fun stopConnectionTimeout() {
        Log.d("GattClient",
            "[stopConnectionTimeout] Stop Connection Timeout"
        )

        // Removes only the runnable currently held in timeoutRunnable from the main-looper queue.
        getDataHandler.removeCallbacks(timeoutRunnable)
    }

    // 接続タイムアウトが発生した場合のリトライダイアログ表示
    private fun showRetryDialog(deviceAddress: String) {

        
        showLoading(false)
        val builder = AlertDialog.Builder(context)
        builder.setTitle("測定器との接続に失敗")
        builder.setMessage("タイムアウトしました。\n測定器の電源を入れなおし再実行してください。")
        // Closes the old GATT handle before reconnecting, so a fresh connectGatt and a fresh
        // timeout start from a clean state.
        builder.setPositiveButton("再試行") { _, _ ->
            // リトライ処理（前回の接続は閉じる）
            disconnect()
            connectToDevice(deviceAddress)
        }
        builder.setNegativeButton("閉じる") { dialog, _ -> // ダイアログを閉じる
            disconnect()
            dialog.dismiss()
        }
        // Not cancelable, so the user has to pick retry or close, and either choice runs
        // disconnect.
        builder.setCancelable(false)
        builder.create().show()

    }

    // BLEデバイスとの通信を切断する
    fun disconnect() {
        Log.d("GattClient",
            "[disconnect] 測定器のGATTサーバーから切断する"
        )

        // disconnect is called before close, and the reference is then cleared, so later request
        // methods find no service and take their error path instead of using a closed handle.
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        isConnected = false // 接続NG設定
    }

    // 指定のアクションをブロードキャストする
    fun broadcastUpdate(action: String) {
        // Sends an implicit broadcast carrying only the action string, for example one of the
        // companion constants, with no extras.
        val intent = Intent(action)
        context.sendBroadcast(intent)
    }

    // 測定器から通信を受け取るために
    //  測定結果の通知を登録するメソッドです。（連絡先を作るようなイメージ）
    fun setNotification() {

        Log.d("GattClient",
            "[setNotification] Notifications 開始"
        )

        
        // Only the transmit characteristic of the FSC service is subscribed. Every other service
        // and characteristic is passed over by the continue branches before any property check
        // runs.
        for (gattService in services) {
            val gattCharacteristics = gattService.characteristics
            for (characteristic in gattCharacteristics) {
                if (gattService.uuid == DeviceProfile.FSC_SERVICE_UUID) {
                    if (characteristic.uuid == DeviceProfile.FSC_CHAR_1_TX) {
                        Log.d("GattClient",
                            "[setNotification] setCharacteristicNotification. " +
                                    "SERVICE_UUID=" + gattService.uuid +
                                    ", CHARACTERISTIC_UUID=" + characteristic.uuid
                        )
                    } else {
                        continue
                    }
                } else {
                    continue
                }

                val charaProp = characteristic.properties
                val canNotify = charaProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
                val canIndicate = charaProp and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0
                var value: ByteArray? = null

                // A return here ends the whole method, not just this characteristic, so nothing
                // after it in the loop is processed.
                if (!canIndicate && !canNotify) {
                    Log.e("set_notification_error", "the characteristic cannot notify or indicate")
                    return
                }

                // When both properties are present, the notify check below overwrites this, so
                // notification is preferred over indication.
                if (canIndicate) value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                if (canNotify) {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }

                bluetoothGatt?.let {

                    // Enables local delivery of value changes to the GATT callback; the device
                    // only starts sending once the descriptor write below has also reached it.
                    val ok = it.setCharacteristicNotification(characteristic, true)
                    if (!ok) {
                        Log.e("GattClient",
                            "[set_notification_error] could not set characteristic notifications to : true"
                        )

                        return
                    }
                }

                Log.d("GattClient",
                    "[writeDescriptor] canIndicate = $canIndicate, canNotify = $canNotify"
                )

                // Writes the enable value into the client characteristic configuration descriptor.
                // This uses the older value-on-object API, so the descriptor's value must be set
                // before writeDescriptor is called.
                val descriptor =
                    characteristic.getDescriptor(DeviceProfile.CLIENT_CHARACTERISTIC_CONFIG)
                descriptor.value = value
                bluetoothGatt?.writeDescriptor(descriptor)
            }
        }

    }

    // 測定器から通信を受け取るための登録を解除するメソッドです。（連絡先を削除するようなイメージ）
    private fun resetNotification() {

        Log.d("GattClient",
            "[resetNotification] resetNotification 開始"
        )

        
        // Uses the same filter as setNotification but only turns off local delivery with
        // setCharacteristicNotification(false); it writes no descriptor.
        for (gattService in services) {
            val gattCharacteristics = gattService.characteristics
            for (characteristic in gattCharacteristics) {
                if (gattService.uuid == DeviceProfile.FSC_SERVICE_UUID) {
                    if (characteristic.uuid == DeviceProfile.FSC_CHAR_1_TX) {
                        Log.d("GattClient",
                            "[setNotification] setCharacteristicNotification. " +
                                    "SERVICE_UUID=" + gattService.uuid +
                                    ", CHARACTERISTIC_UUID=" + characteristic.uuid
                        )
                    } else {
                        continue
                    }
                } else {
                    continue
                }

                val charaProp = characteristic.properties
                val canNotify = charaProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
                val canIndicate = charaProp and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0
                var value: ByteArray? = null

                if (!canIndicate && !canNotify) {
                    Log.e("set_notification_error", "the characteristic cannot notify or indicate")
                    return
                }

                if (canIndicate) value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                if (canNotify) {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }

                bluetoothGatt?.let {

                    // A failed call returns at once, so endSequence still goes on to disconnect
                    // afterwards.
                    val ok = it.setCharacteristicNotification(characteristic, false)
                    if (!ok) {
                        Log.e("GattClient",
                            "[set_notification_error] could not set characteristic notifications to : false"
                        )

                        return
                    }
                }

            }
        }

    }

    // 測定器との通信シーケンスを開始する
    fun startSequence() {

        Log.d("GattClient",
            "[startSequence] 測定器との通信シーケンス開始"
        )
        // Counters are reset before the first command, so a repeated session starts counting from
        // the same values.
        _is_sequence = true
        // 応答確認データ送信回数カウンター復帰
        mInitialResultCount = -1
        dataCount = 1

        // 200ms待ってから時刻設定要求を送る
        handler.postDelayed({ requestSetDatetime() }, 200)


    }

    // 測定器・BLE GATTサーバーの接続解除、以降の処理プロトコルの状態の解放と制御状態のリセット
    fun endSequence() {

        Log.d("GattClient",
            "[endSequence] 測定器との通信シーケンス終了"
        )

        
        // Unsubscribing runs before disconnect because resetNotification needs bluetoothGatt still
        // set; after disconnect the reference is null.
        resetNotification()
        disconnect()

        _is_sequence = false
        myState = BleProtocolStatus.idle
    }

    // 本体時刻校正のためのコマンド発行
    private fun requestSetDatetime() {
        Log.d("GattClient",
            "[requestSetDatetime] 時刻設定要求 開始"
        )

        // A null handle, for example after disconnect, gives a null service here and leads to
        // error code 1001 like a missing service.
        val service = bluetoothGatt?.getService(DeviceProfile.FSC_SERVICE_UUID)
        if (service == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] Bluetoothサービスが見つかりません"
            )

            handleConnectionError("1001")
            return
        }

        val characteristic = service.getCharacteristic(DeviceProfile.FSC_CHAR_1_RX)
        if (characteristic == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] キャラクタリスティックが見つかりません"
            )

            handleConnectionError("1001")
            return
        }

        // 現在時刻の読み取り
        val calendar = Calendar.getInstance() // 現在時刻を使用
        // The device receives a two-digit year, and Calendar.MONTH starts at 0, so 1 is added to
        // send months 1 to 12.
        val year = calendar.get(Calendar.YEAR) % 100
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        // 仕様に基づく時刻設定要求
        val bytes = byteArrayOf(
            0xFA.toByte(),
            0xFF.toByte(),
            0x02.toByte(),
            0x06.toByte(),
            (year.toByte()),
            (month.toByte()),
            (day.toByte()),
            (hour.toByte()),
            (minute.toByte()),
            (second.toByte()),
            ((0x02 + 0x06 + year + month + day + hour + minute + second).inv() + 1
                and 0xFF).toByte() // チェックサム（2の補数）
        )

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // BLEデバイスに要求を書き込む
        characteristic.value = bytes
        // The state is set before the write so that a reply arriving right after the write is
        // matched to this request.
        myState = BleProtocolStatus.requestDataTime
        // A false or null result means the write was never queued. The session is then ended with
        // code 1001 and an error dialog.
        val ok = bluetoothGatt?.writeCharacteristic(characteristic)
        if (ok == true) {
            Log.d("GattClient",
                "[requestSetDatetime] 時刻設定要求が書き込まれました"
            )

        } else {
            Log.e("GattClient",
                "[requestSetDatetime] 時刻設定要求の書き込みに失敗しました"
            )

            handleConnectionError("1001")
        }

        Log.d("GattClient",
            "[requestSetDatetime] 時刻設定要求 終了"
        )

    }

    // 本体測定状態を把握するためのコマンド発行
    fun requestStatus() {
        Log.d("GattClient",
            "[requestStatus] ステータス取得要求 開始"
        )

        // Starts each status request with an empty urine record, discarding whatever the previous
        // record held.
        _msgUrineSensorData = UrineSensorData()

        val service = bluetoothGatt?.getService(DeviceProfile.FSC_SERVICE_UUID)
        if (service == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] Bluetoothサービスが見つかりません"
            )

            handleConnectionError("1002")
            return
        }

        val characteristic = service.getCharacteristic(DeviceProfile.FSC_CHAR_1_RX)
        if (characteristic == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] キャラクタリスティックが見つかりません"
            )

            handleConnectionError("1002")
            return
        }

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // BLEデバイスに要求を書き込む
        characteristic.value = byteArrayOf(0xFA.toByte(), 0xFF.toByte(), 0x11.toByte(), 0x00.toByte(), ((0x11 + 0x00).inv() + 1 and 0xFF).toByte())
        myState = BleProtocolStatus.requestStatus
        val ok = bluetoothGatt?.writeCharacteristic(characteristic)
        if (ok == true) {
            Log.d("GattClient",
                "[requestStatus] ステータス取得要求が書き込まれました"
            )

        } else {
            Log.e("GattClient",
                "[requestStatus] ステータス取得要求の書き込みに失敗しました"
            )

            handleConnectionError("1002")
        }

        Log.d("GattClient",
            "[requestStatus] ステータス取得要求 終了"
        )

    }

    // 測定結果を要求するためのコマンド発行
    fun requestMeasurementResult() {
        Log.d("GattClient",
            "[requestMeasurementResult] 測定結果取得要求 開始"
        )

        val service = bluetoothGatt?.getService(DeviceProfile.FSC_SERVICE_UUID)
        if (service == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] Bluetoothサービスが見つかりません"
            )

            handleConnectionError("1003")
            return
        }

        val characteristic = service.getCharacteristic(DeviceProfile.FSC_CHAR_1_RX)
        if (characteristic == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] キャラクタリスティックが見つかりません"
            )

            handleConnectionError("1003")
            return
        }

        // 書き込みパラメータ設定

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // BLEデバイスにデータを書き込む
        characteristic.value = byteArrayOf(0xFA.toByte(), 0xFF.toByte(), 0x15.toByte(), 0x00.toByte(), ((0x15 + 0x00).inv() + 1 and 0xFF).toByte()) // データ要求
        myState = BleProtocolStatus.requestMeasurementResult
        val ok = bluetoothGatt?.writeCharacteristic(characteristic)
        if (ok == true) {
            Log.d("GattClient",
                "[requestMeasurementResult] 測定結果取得要求が書き込まれました"
            )

        } else {
            Log.e("GattClient",
                "[requestMeasurementResult] 測定結果取得要求の書き込みに失敗しました"
            )

            handleConnectionError("1003")
        }

        Log.d("GattClient",
            "[requestMeasurementResult] 測定結果取得要求 終了"
        )

    }
    // 測定結果確認をリトライ付きで送信する
    // @param okNg：測定結果
    // 戻り値：測定結果の送信結果
    //
    fun confirmMeasurementResultWithRetry(okNg: Boolean): Boolean {
        var result = false // confirmMeasurementResultの初期化

        // Makes up to ten attempts. After each failed attempt the calling thread sleeps 50 ms,
        // including after the tenth, so ten failures block for about 500 ms before error 1004 is
        // raised.
        for (i in 0..9) {
            // 最大10回まで送信を試みる
            result = confirmMeasurementResult(okNg)
            if (result) {
                break

            }
            delayed(50) // リトライ間隔

        }

        if (!result) {
            Log.e("GattClient",
                "[confirmMeasurementResultWithRetry] 測定器への測定結果確認の送信に失敗しました。(エラーコード: 1004)"
            )

            // handleConnectionError ends the session, so a caller that receives false must not
            // issue further commands on this connection.
            handleConnectionError("1004")
        }

        return result
    }

    // 測定結果確認のためのコマンド発行
    // @param okNg：測定結果
    // 戻り値：測定結果の送信結果
    private fun confirmMeasurementResult(okNg: Boolean): Boolean {
        // Unlike the other request methods, a missing service or characteristic here only returns
        // false and leaves error handling to the retry wrapper.
        var result = false
        Log.d("GattClient",
            "[confirmMeasurementResult] 測定結果確認 開始"
        )

        
        val service = bluetoothGatt?.getService(DeviceProfile.FSC_SERVICE_UUID)
        if (service == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] Bluetoothサービスが見つかりません"
            )

            return result
        }

        val characteristic = service.getCharacteristic(DeviceProfile.FSC_CHAR_1_RX)
        if (characteristic == null) {
            Log.e("GattClient",
                "[requestMeasurementResult] キャラクタリスティックが見つかりません"
            )

            return result
        }


        // 書き込みパラメータ設定
        val setValue = if (okNg) {
            byteArrayOf(0xFA.toByte(), 0xFF.toByte(), 0x06.toByte(), 0x01.toByte(), 0x00.toByte(), ((0x06 + 0x01 + 0x00).inv() + 1 and 0xFF).toByte()) // OK
        } else {
            byteArrayOf(0xFA.toByte(), 0xFF.toByte(), 0x06.toByte(), 0x01.toByte(), 0x01.toByte(), ((0x06 + 0x01 + 0x01).inv() + 1 and 0xFF).toByte()) // NG
        }

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // BLEデバイスの書き込み
        characteristic.value = setValue
        myState = BleProtocolStatus.confirmMeasurementResult
        // Any exception from the write is logged and counted as a failed attempt, so the retry
        // loop keeps going.
        try {
            val ok = bluetoothGatt?.writeCharacteristic(characteristic)
            if (ok == true) {
                Log.i("GattClient",
                    "[confirmMeasurementResult] 測定結果確認が書き込まれました"
                )

                result = true


            } else {
                Log.e("GattClient",
                    "[confirmMeasurementResult] 測定結果確認でエラー発生。"
                )

            }
        } catch (e: Exception) {
            Log.e("GattClient",
                "[confirmMeasurementResult] 測定結果確認でエラー発生。\n$e"
            )

        }

        Log.d("GattClient",
            "[confirmMeasurementResult] 測定結果確認 終了"
        )

        return result
    }

    // 接続エラー発生時にシーケンスを終了し、エラーダイアログを表示する
    // @param errorCode：エラーコード
    fun handleConnectionError(errorCode: String) {
        // The session is ended before the dialog appears, so the GATT link is already closed when
        // the user sees the error code.
        endSequence()
        // ダイアログ表示
        showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: $errorCode)")
    }

    // エラーメッセージダイアログの表示
    // @param title：タイトル
    // @param msg：メッセージ
    //
    fun showErrorMessageDialog(title: String, msg: String) {


        // The progress bar is hidden first, and the dialog is posted to the main looper so this
        // method can be called from GATT or network callback threads.
        showLoading(false)
        val handler = Handler(context.mainLooper)
        handler.post {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("閉じる") { dialog, _ ->
                    dialog.dismiss() // 明示的な遷移はないのでダイアログを抜けるだけ
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show()
        }
    }

    // 完了ダイアログの表示 テキスト付き、OKでシーケンスを終了する
    // @param title：タイトル
    // @param msg：メッセージ
    // @param isError：エラーかどうか
    //
    fun showDialogCompleted(
        title: String,
        msg: String,
        isError: Boolean = false
    ) {


        // Same threading as showErrorMessageDialog, but here the session ends only when the user
        // presses the button, so the link stays open while the dialog is shown.
        showLoading(false)
        val handler = Handler(context.mainLooper)
        handler.post {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("通信終了") { dialog, _ ->

                    endSequence()
                    _is_sequence = false
                    dialog.dismiss()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show()
        }
    }


    // 呼び出したスレッドを指定時間停止する
    // @param millis：ウェイト時間
    // 
    private fun delayed(millis: Long) {
        try {
            // Blocks the calling thread. An interrupt is only printed, the wait is cut short, and
            // the interrupt flag is not restored.
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    // 測定結果が0、または検査結果が1、またはセンサーパラメータ08が999の場合は異常データとして扱う
    private fun isAbnormal(res: ResultResponseAnalysisData) =
        res.measurementResult == 0 || res.checkResult == 1 || res.sensorParameter08 == 999

    // 尿測定器の測定結果データの送信内容をチェックする
    private fun checkUrineSensorData(): MutableList<String> {
        // SharedPreferencesManagerのメンバを借りる
        val urineSensorDataList = SharedPreferencesManager.getUrineSensorData() ?: mutableListOf()
        val abnormalMeasurementTimes = mutableListOf<String>()
        for (data in urineSensorDataList) {
            val res = data.resultResponseAnalysisData ?: continue
            if (isAbnormal(res)) {
                val time = res.measurementDateTime
                if (time != null) abnormalMeasurementTimes.add(time)
            }

        }
        if (abnormalMeasurementTimes.isNotEmpty()) {
            Log.i("UrineSensorDataAnalysis",
                "Abnormal measurement times: " + abnormalMeasurementTimes.joinToString(", ")
            )

        } else {
            Log.i("UrineSensorDataAnalysis",
                "No abnormalities found."
            )

        }

        return abnormalMeasurementTimes
    }


    // 尿測定器の測定結果データの送信
    // @param isRemainingData：残データの送信かどうか
    fun httpPostData(isRemainingData: Boolean = false) {

        if (isRemainingData) {
            Log.i("GattClient",
                "[httpPostData] 残データ送信"
            )

        } else {
            Log.i("GattClient",
                "[httpPostData] 測定器の全データの取得完了"
            )

        }

        val urineSensorDataList = SharedPreferencesManager.getUrineSensorData()
        // ここで送信JSON単位にクラスを作る
        val dataPacket = SensorData(
            DeviceProfile.mobileTypeAndroid,
            SharedPreferencesManager.getUserId(),
            SharedPreferencesManager.getDeviceId()
        )
        val sendList = mutableListOf<String>()

        if (urineSensorDataList != null) {
            for (urineSensorData in urineSensorDataList) {
                // 解析データのあるものを送信対象にする（異常データは送信対象外）
                val res = urineSensorData.resultResponseAnalysisData
                // Records with no analysis data and abnormal records are both left out of the
                // upload. Only the abnormal ones show up later through checkUrineSensorData.
                if (res == null || isAbnormal(res)) {
                    continue
                } else {
                    dataPacket.urineSensorDataList.add(urineSensorData)

                    val time = (
                            urineSensorData.resultResponseAnalysisData?.measurementDateTime ?: ""
                            ).replace("T", " ")

                    val sparam8 =
                        urineSensorData.resultResponseAnalysisData?.sensorParameter08

                    // 送信リストに追加
                    sendList.add("$time ($sparam8)")

                }

            }
        }

        val abnormalMeasurementTimes = checkUrineSensorData()

        // With nothing to send, no request is made, and the completion dialog leaves the session
        // open until its button ends it.
        if (dataPacket.urineSensorDataList.size == 0) { // データがない場合

            Log.i("GattClient",
                "[httpPostData] no post data.\n" +
                        if (abnormalMeasurementTimes.size > 0) {
                            "送信データがありませんでした。\n\n下記時間の測定データに異常がありました（送信対象外です）\n" +
                                    abnormalMeasurementTimes.joinToString("\n").replace("T", " ") + "\n"
                        } else {
                            "送信データがありませんでした。\n"
                        }
            )


            // 完了メッセージダイアログを表示する
            showDialogCompleted(
                "確認",
                "新たなデータはありません。\n\n「通信終了」を押してください。",
                false
            )



        } else { // データがある場合にWEBサーバーに送信する
            // The body is sent as raw JSON with a UTF-8 media type rather than as form fields.
            val json = dataPacket.toJson()
            Log.i("GattClient", "[httpPostData] POSTデータ:\n$json")

            val JSON =
                "application/json; charset=utf-8".toMediaType() // FormBodyでなくrawでRequestBodyとして取得する
            val body: RequestBody = json.toRequestBody(JSON)

            // WEBサーバーへ送信する 
            val urineSensorDataListUrl =
                UrlPath.FSC_WEB_PROTOCOL + UrlPath.FSC_WEB_HOST_NAME + ":" +
                        UrlPath.FSC_WEB_PORT_NO +
                        "/fsc/urineSensorDataList"
            Log.d("GattClient",
                "[httpPostData] urineSensorDataListUrl=$urineSensorDataListUrl"
            )

            // A new client is created for each upload, and enqueue runs the call asynchronously,
            // so httpPostData returns before the server answers.
            val client = OkHttpClient()

            val request = Request.Builder()
                .url(urineSensorDataListUrl)
                .post(body)
                .addHeader("User-Agent", "Apidog/1.0.0 (https://apidog.com)")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "*/*")
                .addHeader(
                    "Host",
                    "${UrlPath.FSC_WEB_HOST_NAME}:${UrlPath.FSC_WEB_PORT_NO}"
                )
                .addHeader("Connection", "keep-alive")
                .build()


            client.newCall(request).enqueue(object : Callback {

                // Runs on an OkHttp background thread. The stored data is kept, so the same
                // records are sent again by the next upload.
                override fun onFailure(
                    call: Call,
                    e: IOException
                ) { // リクエスト送信自体に失敗した場合
                
                    Log.e("GattClient",
                        "[httpPostData] (サーバー送信エラー) サーバーへのリクエスト送信に失敗しました: " + e.localizedMessage
                    )

                    // エラーダイアログを表示する
                    showDialogCompleted(
                        "データ送信エラー",
                        "サーバーへの測定データ送信が失敗しました:\n${
                            e.localizedMessage
                        }\n\n「通信終了」を押してください。",
                        true
                    )

                }

                override fun onResponse(
                    call: Call,
                    response: Response
                ) { // サーバからのレスポンスを受信した場合

                    // use closes the response, and with it the body, on every branch, including
                    // the error branch that never reads the body.
                    response.use { response ->

                        if (!response.isSuccessful) { // HTTPステータスコードが成功(200)かチェックして異常なError対応
                            val message =
                                "[httpPostData] (サーバー送信エラー) サーバーからのレスポンスのHTTPステータスコードが成功(200)ではありません: HTTP " + response.code

                            Log.e("GattClient", message)

                            // エラーダイアログを表示する
                            showDialogCompleted(
                                "データ送信エラー",
                                "サーバーからのレスポンスのHTTPステータスコードが成功(200)ではありません: HTTP ${
                                    response.code
                                }\n\n「通信終了」を押してください。",
                                true
                            )

                        } else { // HTTPステータスコードが成功(200)の場合
                        
                            // The body is read only to drain it, and its content is ignored.
                            response.body?.string()

                            // 送信したデータは削除する
                            
                            SharedPreferencesManager.deleteUrineSensorData()

                            var messages =
                                "測定器から取得した正常な測定データをサーバーに送信しました。\n" +
                                        sendList.joinToString("\n")

                            // 異常な測定データがある場合はメッセージに追記する
                            if (abnormalMeasurementTimes.size > 0) {
                                messages += "\n下記時間の測定データに異常がありました（送信対象外です）" +
                                        "\n${
                                            abnormalMeasurementTimes.joinToString("\n")
                                                .replace("T", " ")
                                        }\n"
                            }

                            // The two success cases differ only in their log text and dialog
                            // wording; the combined message with abnormal times goes only to the
                            // log.
                            if (isRemainingData) { // 残データ送信完了の場合
                                Log.i("GattClient",
                                    "[httpPostData] サーバーに残データの送信が完了しました。\n$messages"
                                )

                                showDialogCompleted(
                                    "残データ送信完了",
                                    "サーバーに残データの送信が完了しました。\n\n「通信終了」を押してください。",
                                    false
                                )

                            } else { // 通常データ送信完了の場合
                                Log.i("GattClient",
                                    "[httpPostData] サーバーにデータ送信が完了しました。\n$messages"
                                )

                                showDialogCompleted(
                                    "データ取得完了",
                                    "サーバーにデータ送信が完了しました。\n\n「通信終了」を押してください。",
                                    false
                                )

                            }

                        }
                    }

                }

            })

        }

    }

    // ByteArray を16進文字列に変換します。
    // 「gattClient.toHex(bytes)」で呼び出し、1バイトずつ ByteToHex で2桁にします。
    fun toHex(bytes: ByteArray): String {

        // Applies ByteToHex to each byte in order and joins the results with no separator, so an
        // empty array gives an empty string.
        return bytes.joinToString(separator = "", transform = ByteToHex)

    }

    /**
     * Action strings that broadcastUpdate can send so that receivers elsewhere in the app can
     * follow connection and service discovery events.
     */
    companion object {
        const val ACTION_GATT_CONNECTED: String =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED: String =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED: String =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
    }

}
