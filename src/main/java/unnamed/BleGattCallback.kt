/*
 * Receives the Android GATT callbacks for one connection and drives a request/response protocol
 * with a measurement device through the shared GattClient. Setup runs in this order: connect,
 * request the MTU, discover services, call setNotification, and on a successful descriptor write
 * call startSequence. After that, each notification on the TX characteristic is routed by its
 * command ID byte, and it is accepted only when GattClient.myState names the request awaiting that
 * reply. A mismatch ends the sequence and shows an error dialog with a code. Replies fill shared
 * GattClient fields (counters, dataCount, _msgUrineSensorData), are saved through
 * SharedPreferencesManager, and the next request is posted on gattClient.handler after a fixed
 * delay.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import androidx.annotation.RequiresPermission

import com.example.bluetoothsample.model.BleProtocolStatus
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.SensorData
import com.example.bluetoothsample.model.UrineSensorData
import com.example.bluetoothsample.util.ResultResponseAnalysisDataManager
import com.example.bluetoothsample.util.SharedPreferencesManager

/**
 * Holds no state of its own; every flag, counter and record it reads or writes lives on
 * gattClient, so GattClient and this callback must agree on those fields.
 */
class BleGattCallback(private val gattClient: GattClient) : BluetoothGattCallback() {

    /**
     * Branches only on newState; the status argument is ignored, and states other than connected
     * and disconnected fall through with no action.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Log.d(TAG, "[connectToDevice] onConnectionStateChange")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i(TAG, "Connected to GATT server.")
                gattClient.isConnected = true  // 接続フラグをtrueに設定
                gattClient.stopConnectionTimeout()  // 接続成功したのでタイムアウトタイマーを停止
                gattClient.broadcastUpdate(ACTION_GATT_CONNECTED)
                // The MTU is requested before service discovery, and discovery starts from
                // onMtuChanged. If this request fails, onMtuChanged never fires, so discovery
                // starts here instead.
                val success = gattClient.bluetoothGatt?.requestMtu(512)
                // success is a nullable Boolean: null when bluetoothGatt is null, and that case
                // also takes the else branch, where discoverServices is then a no-op through the
                // safe call.
                if (success == true) {
                    Log.d(TAG, "Requested MTU successfully")
                } else {
                    Log.d(TAG, "Failed to request MTU")
                    gattClient.bluetoothGatt?.discoverServices()
                }
            }

            // Hides the loading indicator and clears the flag before broadcasting, so receivers of
            // the broadcast already see isConnected as false; gattClient.disconnect() runs last.
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.i(TAG, "Disconnected from GATT server.")
                gattClient.showLoading(false)
                gattClient.isConnected = false  // 接続フラグをfalseに設定
                gattClient.broadcastUpdate(ACTION_GATT_DISCONNECTED)
                gattClient.disconnect()
            }
        }
    }

    /**
     * Ignores both the negotiated mtu and status, so discovery goes ahead even when negotiation
     * failed; a null gatt argument skips discovery entirely.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Log.d(TAG, "[onMtuChanged] Mtu Changed")
        gatt?.let {
            // Calls discovery on gattClient.bluetoothGatt rather than on the callback's gatt
            // argument, which is only checked for null.
            val success = gattClient.bluetoothGatt?.discoverServices()
            if (success == true) {
                Log.d(TAG, "[onMtuChanged] Started discovering services")
            } else {
                // A failed start is only logged; nothing here retries, so setup stops at this
                // point.
                Log.d(TAG, "[onMtuChanged] Failed to start discovering services")
            }
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        Log.d(TAG, "[connectToDevice] onServicesDiscovered")
        super.onServicesDiscovered(gatt, status)
        // Only on success are the services stored and notifications enabled; a failed discovery is
        // logged and leaves the connection up with no further setup.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            gattClient.broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
            gatt?.let {
                // services must be set before setNotification, which runs next and reads them from
                // gattClient.
                gattClient.services = it.services
                gattClient.setNotification()
            }
        } else {
            Log.e(TAG, "Service discovery failed with status: ${status}")
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        Log.d(TAG, "[onDescriptorWrite] uuid: ${descriptor?.uuid} status: $status")
        super.onDescriptorWrite(gatt, descriptor, status)

        when (status) {
            // Each successful descriptor write calls startSequence; failure and other status codes
            // only log, so the protocol never starts.
            BluetoothGatt.GATT_SUCCESS -> {
                Log.d(TAG, "Descriptor Write success")
                gattClient.startSequence()
            }
            BluetoothGatt.GATT_FAILURE -> {
                Log.e(TAG, "Descriptor write failure")
            }
            else -> {
                Log.e(TAG, "Descriptor write error: $status")
            }
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        Log.d(TAG, "[onCharacteristicWrite] uuid: ${characteristic?.uuid} status: ${status}")

        // Writes drive nothing here; all three branches only log, and the next step of the
        // protocol is triggered by notifications instead.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic?.let {
                // Logs the bytes held on the characteristic object, shown as hex through
                // gattClient.toHex.
                Log.d(TAG, "[onCharacteristicWrite] Data write success. write時の送信したコマンドデータ: ${gattClient.toHex(it.value)}")
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            Log.e(TAG, "Data write failure")
        } else {
            Log.e(TAG, "Data write error: $status")
        }

        super.onCharacteristicWrite(gatt, characteristic, status)
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        Log.d(TAG, "[connectToDevice] onCharacteristicRead")
        super.onCharacteristicRead(gatt, characteristic, value, status)
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        Log.d(TAG, "[connectToDevice] onCharacteristicChanged.")
        super.onCharacteristicChanged(gatt, characteristic)
        // Notifications from any characteristic other than FSC_CHAR_1_TX are ignored.
        if (characteristic.uuid == DeviceProfile.FSC_CHAR_1_TX) {
            val data = characteristic.value

            Log.d(TAG, "[onCharacteristicChanged] 測定器から取得したバイナリ値: ${gattClient.toHex(data)}")

            // Every branch checks data.size > posCommandId before indexing, so a packet too short
            // to hold a command ID reaches the final else instead of throwing.
            if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_DATETIME_RESPONSE) {
                Log.i(TAG, "[onCharacteristicChanged] 時刻設定応答. 現在のステータス:${gattClient.myState}")
                // Every reply branch below uses the same guard: if myState is not the state
                // awaiting this reply, the sequence ends and a dialog with a distinct code (2001
                // to 2005) is shown.
                if (gattClient.myState != BleProtocolStatus.requestDataTime) {
                    gattClient.endSequence()
                    Log.e(TAG, "[測定器との通信エラー] Message:通信ステータスが時刻設定応答待ち(requestDataTime)ではないのに、時刻設定応答が受信されました。現在の通信ステータス:${gattClient.myState} (エラーコード: 2001)")
                    gattClient.showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: 2001)")
                } else {
                    // The reply to the time setting leads to a status request 200 ms later.
                    gattClient.handler.postDelayed({
                        gattClient.requestStatus()
                    }, 200)
                }

            } else if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_STATUS_RESPONSE) {
                Log.i(TAG, "[onCharacteristicChanged] ステータス取得応答. 現在のステータス:${gattClient.myState}")
                if (gattClient.myState != BleProtocolStatus.requestStatus) {
                    gattClient.endSequence()
                    Log.e(TAG, "[測定器との通信エラー] Message:通信ステータスがステータス取得応答待ち(requestStatus)ではないのに、ステータス取得応答が受信されました。現在の通信ステータス:${gattClient.myState} (エラーコード: 2002)")
                    gattClient.showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: 2002)")
                } else {
                    if (data.size > DeviceProfile.posStatusResultCount) {
                        // The count is read as an unsigned byte: a raw byte of 0xFF, which is -1
                        // as a Kotlin Byte, becomes 255. If the packet is too short, mResultCount
                        // keeps its previous value.
                        gattClient.mResultCount = data[DeviceProfile.posStatusResultCount].toInt() and 0xFF
                        // A negative mInitialResultCount means nothing has been recorded yet, so
                        // only the first status reply that holds a count sets it.
                        if (gattClient.mInitialResultCount < 0) {
                            gattClient.mInitialResultCount = gattClient.mResultCount
                        }
                    }
                    gattClient._msgUrineSensorData.getStatusResponse = gattClient.toHex(data)
                    Log.d(TAG, "[onCharacteristicChanged] ステータス取得応答 (${gattClient.dataCount}件目) getStatusResponse: ${gattClient._msgUrineSensorData.getStatusResponse}")
                    Log.d(TAG, "[onCharacteristicChanged] ステータス取得応答 (${gattClient.dataCount}件目) mResultCount: ${gattClient.mResultCount}")
                    Log.d(TAG, "[onCharacteristicChanged] ステータス取得応答 (${gattClient.dataCount}件目) mInitialResultCount: ${gattClient.mInitialResultCount}")


                    // Results are fetched only inside a sequence when the device reports at least
                    // one result. Otherwise stored data decides: none shows the no-new-data
                    // dialog, and any is posted with httpPostData(true).
                    if (gattClient._is_sequence && gattClient.mResultCount > 0) {
                        gattClient.handler.postDelayed({
                            gattClient.requestMeasurementResult()
                        }, 200)  // 次の送信を200ms後に保留
                    } else {
                        val dataList = SharedPreferencesManager.getUrineSensorData()
                        if (dataList.isNullOrEmpty()) {
                            Log.i("UrineSensorDataAnalysis", "No data available.")
                            gattClient.showDialogCompleted("確認",
                                "新たなデータはありません。\n\n「通信終了」を押してください。", false)
                        } else {
                            gattClient.httpPostData(true)
                        }
                    }
                }

            } else if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_RESULT_RESPONSE) {
                Log.i(TAG, "[onCharacteristicChanged] 測定結果取得応答. 現在のステータス:${gattClient.myState}")
                if (gattClient.myState != BleProtocolStatus.requestMeasurementResult) {
                    gattClient.endSequence()
                    Log.e(TAG, "[測定器との通信エラー] Message:通信ステータスが測定結果取得応答待ち(requestMeasurementResult)ではないのに、測定結果取得応答が受信されました。現在の通信ステータス:${gattClient.myState} (エラーコード: 2003)")
                    gattClient.showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: 2003)")
                } else {
                    // The state moves to waitNotifyMeasurementResult before parsing, so the result
                    // notifications that follow pass the 2004 check.
                    gattClient.myState = BleProtocolStatus.waitNotifyMeasurementResult  // 測定結果通知待ちに遷移
                    // 総サンプル数を取得
                    gattClient.mTotalSampleCount = 0
                    // The total is a little-endian 16-bit value: low 0x10 and high 0x02 give 16 +
                    // 2 * 256 = 528. It stays 0 when the packet is too short to hold both bytes.
                    if (data.size > DeviceProfile.posResultTotalSampleCount + 1) {
                        val lowByte = data[DeviceProfile.posResultTotalSampleCount].toInt() and 0xFF
                        val highByte = data[DeviceProfile.posResultTotalSampleCount + 1].toInt() and 0xFF
                        gattClient.mTotalSampleCount = lowByte + (highByte * 256)
                    }

                    gattClient._msgUrineSensorData.getResultResponse = gattClient.toHex(data)
                    Log.i(TAG, "[onCharacteristicChanged] 測定結果取得応答 (${gattClient.dataCount}件目) getStatusResponse: ${gattClient._msgUrineSensorData.getResultResponse}")
                    Log.i(TAG, "[onCharacteristicChanged] 測定結果取得応答 (${gattClient.dataCount}件目) mTotalSampleCount: ${gattClient.mTotalSampleCount}")

                    // バイナリデータを解析
                    val manager = ResultResponseAnalysisDataManager()
                    // The parser takes the hex string of the packet, not the raw bytes. Its fields
                    // are then copied one by one into the resultResponseAnalysisData object
                    // already on the current record.
                    val analysisData = manager.getAnalysisDataObj(gattClient.toHex(data))
                    Log.d(TAG, "バイナリデータ解析結果: $analysisData")

                    gattClient._msgUrineSensorData.resultResponseAnalysisData.startMark = analysisData.startMark
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.commandNumber = analysisData.commandNumber
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.dataLength = analysisData.dataLength
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.measurementResult = analysisData.measurementResult
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.checkResult = analysisData.checkResult
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.measurementDateTime = analysisData.measurementDateTime
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.mode = analysisData.mode
                    gattClient._msgUrineSensorData.resultResponseAnalysisData.sensorParameter08 = analysisData.sensorParameter08
                }
            } else if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_RESULT_NOTIFY) {
                Log.i(TAG, "[onCharacteristicChanged] 測定結果通知. 現在のステータス:${gattClient.myState}")
                // 測定結果通知は、測定結果通知待ちで受信する
                if ((gattClient.myState != BleProtocolStatus.waitNotifyMeasurementResult) && (gattClient.myState != BleProtocolStatus.confirmMeasurementResult)) {
                    gattClient.endSequence()
                    Log.e(TAG, "[測定器との通信エラー] Message:通信ステータスが測定結果通知待ち(waitNotifyMeasurementResult/confirmMeasurementResult)ではないのに、測定結果通知が受信されました。現在の通信ステータス:${gattClient.myState} (エラーコード: 2004)")
                    gattClient.showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: 2004)")
                } else if (data.size <= maxOf(DeviceProfile.posMeasurementLeadingSampleCount, DeviceProfile.posMeasurementSampleCount) + 1) {
                    Log.e(TAG, "[onCharacteristicChanged] 測定結果通知のデータ長が不足しています. データ長:${data.size} 現在のステータス:${gattClient.myState}")
                    gattClient.endSequence()
                } else {
                    // 先行サンプル数
                    val leadingSampleCount = (data[DeviceProfile.posMeasurementLeadingSampleCount].toInt() and 0xFF) +
                            ((data[DeviceProfile.posMeasurementLeadingSampleCount + 1].toInt() and 0xFF) * 256)
                    // 取得したデータ数
                    val sampleCount = (data[DeviceProfile.posMeasurementSampleCount].toInt() and 0xFF) +
                            ((data[DeviceProfile.posMeasurementSampleCount + 1].toInt() and 0xFF) * 256)
                    // Every accepted notification is appended as hex to the current record's
                    // measurementResult list.
                    gattClient._msgUrineSensorData.measurementResult.add(gattClient.toHex(data))
                    Log.i(TAG, "[onCharacteristicChanged] 測定結果通知 (${gattClient.dataCount}件目) measurementResult: ${gattClient._msgUrineSensorData.measurementResult}")
                    Log.i(TAG, "[onCharacteristicChanged] 測定結果通知 (${gattClient.dataCount}件目) leadingSampleCount: $leadingSampleCount, sampleCount: $sampleCount")

                    // The confirmation is posted for every accepted notification before the
                    // completeness check, so the last packet of a result is confirmed too.
                    gattClient.handler.postDelayed({
                        gattClient.confirmMeasurementResultWithRetry(true)
                    }, 50)  // 測定結果通知の受信確認を50ms後に保留

                    // The result is complete only when leading plus current samples equal the
                    // total from the result reply exactly: total 528, leading 500 and count 28
                    // match. Until they match, nothing is saved and no further request is made
                    // here.
                    if (gattClient.mTotalSampleCount == (leadingSampleCount + sampleCount)) {

                        // The filled record is saved before any of the branches below replace
                        // _msgUrineSensorData with a new one.
                        SharedPreferencesManager.saveUrineSensorData(gattClient._msgUrineSensorData)

                        Log.d(TAG, "[onCharacteristicChanged] 測定器の保有データ件数と何件目データ. mResultCount: ${gattClient.mResultCount}, dataCount: ${gattClient.dataCount}")
                        // dataCount is the index of the result being fetched. While the device
                        // holds more results, a new record is started, and 1200 ms later dataCount
                        // is incremented and the next result is requested. dataCount therefore
                        // changes only when that request goes out.
                        if (gattClient.mResultCount > gattClient.dataCount) {
                            Log.d(TAG, "[onCharacteristicChanged] 測定器にまだデータが残っている場合、次のデータを取得する (${gattClient.mResultCount}件中、${gattClient.dataCount}件目のデータまで取得) ")
                            // UrineSensorDataを再初期化
                            gattClient._msgUrineSensorData = UrineSensorData()
                            gattClient.handler.postDelayed({
                                gattClient.dataCount += 1
                                gattClient.requestMeasurementResult()
                            }, 1200)  // 次の送信を1.2秒(1200ms)後に保留
                        } else {
                            // シーケンス中の場合
                            if (gattClient._is_sequence) {
                                // SensorDataを再初期化
                                gattClient._msgSensorData = SensorData()
                                // UrineSensorDataを再初期化
                                gattClient._msgUrineSensorData = UrineSensorData()

                                // After the last result, stored data decides the outcome: none
                                // shows the completion dialog, and any is posted with
                                // httpPostData(false).
                                val dataList = SharedPreferencesManager.getUrineSensorData()
                                if (dataList.isNullOrEmpty()) {
                                    Log.i("UrineSensorDataAnalysis", "No data available.")
                                    gattClient.showDialogCompleted("データ取得完了",
                                        "送信データがありませんでした。\n\n「通信終了」を押してください。", false)
                                } else {
                                    gattClient.httpPostData(false)
                                }
                            }
                        }

                    }
                }
            } else if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_SUMMARY_RESPONSE) {
                Log.i(TAG, "[onCharacteristicChanged] サマリー応答. 現在のステータス:${gattClient.myState}")

                // The summary reply ends the sequence in both branches; only a state mismatch adds
                // the error dialog.
                if (gattClient.myState != BleProtocolStatus.requestSummary) {
                    gattClient.endSequence()
                    Log.e(TAG, "[測定器との通信エラー] Message:通信ステータスがサマリー応答待ち(requestSummary)ではないのに、サマリー応答が受信されました。現在の通信ステータス:${gattClient.myState} (エラーコード: 2005)")
                    gattClient.showErrorMessageDialog("測定器との通信エラー", "測定器との通信中にエラーが発生しました。\nお手数ですが、再度実行してください。\n(エラーコード: 2005)")
                } else {
                    gattClient.endSequence()
                }
            } else if (data.size > DeviceProfile.posCommandId && data[DeviceProfile.posCommandId] == DeviceProfile.COMMAND_ID_ERROR_RESPONSE) {
                Log.i(TAG, "[onCharacteristicChanged] エラーレスポンス. 現在のステータス:${gattClient.myState}")

                // getOrNull keeps a short error packet from throwing. The sequence ends whatever
                // these bytes hold, and they are logged and shown.
                val errorMessageId = data.getOrNull(DeviceProfile.posErrorMessageId)
                val errorCode = data.getOrNull(DeviceProfile.posErrorCode)

                Log.e(TAG, "[測定器との通信エラー] Message:測定器からエラーレスポンスが受信されました。エラーメッセージID:$errorMessageId (エラーコード: $errorCode)")
                // The code reaches handleConnectionError as a decimal string, which is "null" when
                // the packet was too short.
                gattClient.handleConnectionError("$errorCode")
            } else if (data.size > DeviceProfile.posCommandId) {
                Log.i(TAG, "[onCharacteristicChanged] posCommandIdの長さが異常. 現在のステータス:${gattClient.myState}")
                gattClient.endSequence()
            } else {
                // Reached only when the packet is too short to hold a command ID; the sequence
                // ends without a dialog.
                Log.i(TAG, "[onCharacteristicChanged] その他のエラー. 現在のステータス:${gattClient.myState}")
                gattClient.endSequence()
            }
        }
    }

    companion object {
        /**
         * A single log tag is shared with GattClient's own logs. The action strings are the values
         * passed to gattClient.broadcastUpdate.
         */
        private const val TAG = "GattClient"
        private const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        private const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        private const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
    }
}
