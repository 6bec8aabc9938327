/*
 * Keeps the device ID, user ID, login flag and a list of measurement records in one private
 * SharedPreferences file opened by initialize. Every other method goes through the
 * sharedPreferences field, so initialize must run first, or lateinit throws. Writes use apply,
 * which updates the in-memory values at once and saves to disk in the background. Records are one
 * Gson JSON array under a single key, so each save reads, appends to and rewrites the whole list.
 */
package com.example.bluetoothsample.util

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.bluetoothsample.model.BleDevice
import com.example.bluetoothsample.model.DeviceProfile
import com.example.bluetoothsample.model.UrineSensorData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

object SharedPreferencesManager {

    private lateinit var context: Context
    private lateinit var sharedPreferences: SharedPreferences
    const val KEY_IS_LOGGED_IN = "IS_LOGGED_IN"
    private val gson = Gson()
    private const val PREFERENCES_FILE_KEY = "first-screening.com"

    // SharedPreferencesにアクセスするためのキー
    const val KEY_DEVICE_ID = "KEY_MY_SN" // 測定器のデバイスID

    const val KEY_USER_ID = "KEY_MY_USERID" // ユーザーID
    const val KEY_PASSWORD = "KEY_MY_PASSWORD" // ユーザーパスワード
    const val KEY_SENSOR_DATA = "KEY_SENSOR_DATA" // 計測データ


    fun initialize(context: Context) {
        this.context = context
        sharedPreferences =
            context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
    }

    fun getSharedPreferencesObject(): SharedPreferences {
        return sharedPreferences
    }

    /*
    測定器関係の処理
     */
    fun getDeviceId(): String {
        // A missing key gives an empty string, never null.
        return sharedPreferences.getString(KEY_DEVICE_ID, "") ?: ""
    }

    // デバイスをSharedPreferencesに保存する
    fun saveDeviceId(device: BleDevice) {
        // Stores the device's name as the device ID, and updateDisplay later strips the name
        // prefix from it.
        sharedPreferences.edit().putString(KEY_DEVICE_ID, device.name).apply()
    }

    // SharedPreferencesからデバイスを削除する
    fun deleteDeviceID() {
        sharedPreferences.edit().remove(KEY_DEVICE_ID).apply()
    }

    // 表示内容を更新する
    fun updateDisplay(unregisterInfoTextView: TextView, unregisterButton: Button) {
        // SharedPreferencesからデバイスを読み込む
        val savedDeviceId =
            sharedPreferences.getString(KEY_DEVICE_ID, null)
        // Checks for null, not for an empty string: only a missing key hides the views, while a
        // saved empty name still shows the button.
        if (savedDeviceId != null) {
            //デバイスIDから文字列（${DeviceProfile.PREFIX_DEVICE_NAME}+${DeviceProfile.FIRMWARE_VERSION}無しにして、英大文字に変換
            val savedDeviceIdString =
                savedDeviceId.removePrefix(DeviceProfile.PREFIX_DEVICE_NAME + DeviceProfile.FIRMWARE_VERSION)
                    .uppercase(Locale.ROOT)

            // 保存されたデバイスIDがある場合、測定器情報を表示
            unregisterButton.text = "測定器（${savedDeviceIdString}）の登録解除"
            unregisterButton.visibility = View.VISIBLE
            unregisterInfoTextView.visibility = View.VISIBLE
        } else {
            // 保存されたデバイスIDがない場合、測定器情報を隠す
            unregisterButton.visibility = View.GONE
            unregisterInfoTextView.visibility = View.GONE
        }
    }


    /*
    ユーザー関係の処理
     */
    fun getUserId(): String {
        return sharedPreferences.getString(KEY_USER_ID, "") ?: ""
    }

    fun saveUserId(userId: String) {
        sharedPreferences.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun deleteUserID() {
        sharedPreferences.edit().remove(KEY_USER_ID).apply()
    }

    fun setLoggedIn(isLoggedIn: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply()
    }

    // ログイン状態を確認
    fun isLoggedIn(): Boolean {
        // Defaults to false, so a new or cleared preferences file counts as logged out.
        return sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    /*
    計測データ関係の処理
     */
    // 計測データを取得するメゾット
    fun getUrineSensorData(): List<UrineSensorData>? {
        // Returns null both when nothing was saved and when the stored JSON can't be parsed, and
        // callers can't tell these apart.
        val json = sharedPreferences.getString(KEY_SENSOR_DATA, null) ?: return null
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // UrineSensorData objects.
        val type = object : TypeToken<List<UrineSensorData>>() {}.type
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    // 計測データをSharedPreferencesに保存するメゾット
    fun saveUrineSensorData(data: UrineSensorData) {
        val json = sharedPreferences.getString(KEY_SENSOR_DATA, null)
        val type = object : TypeToken<List<UrineSensorData>>() {}.type
        val dataList: MutableList<UrineSensorData> = if (json != null) {
            // Parse exceptions aren't caught here, unlike in getUrineSensorData, so they reach the
            // caller.
            gson.fromJson<MutableList<UrineSensorData>>(json, type)!!
        } else {
            mutableListOf()
        }
        dataList.add(data)
        // For example, with two saved records, saving a third writes a three-element array that
        // replaces the old string.
        val updatedJson = gson.toJson(dataList, type)
        sharedPreferences.edit().putString(KEY_SENSOR_DATA, updatedJson).apply()
    }

    // 計測データをSharedPreferencesから削除するメゾット
    fun deleteUrineSensorData() {
        // Clears all stored records at once.
        sharedPreferences.edit().remove(KEY_SENSOR_DATA).apply()
    }
}
