/*
 * Payload pairing the phone's type, user ID and device ID with a list of UrineSensorData,
 * serialized to JSON by Gson.
 */
package com.example.bluetoothsample.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * センサ通信データ.
 */
data class SensorData(

    /**
     * スマートデバイスType.
     */
    @SerializedName("mobileType")
    var mobileType: Int = -1,

    /**
     * ユーザID.
     */
    @SerializedName("userId")
    var userId: String = "",

    /**
     * スマートフォンのデバイスID.
     */
    @SerializedName("deviceId")
    var deviceId: String = "",

    /**
     * おしっこセンサ データリスト.
     */
    @SerializedName("urineSensorDataList")
    var urineSensorDataList: MutableList<UrineSensorData> = mutableListOf()
) {

    //region json
    /**
     * JSON変換.
     *
     * @return JSON文字列
     */
    fun toJson(): String {
        // Defaults are non-null, so all four keys are written: an untouched object gives
        // mobileType -1, empty IDs and an empty list [].
        return Gson().toJson(this)
    }
    //endregion
}
