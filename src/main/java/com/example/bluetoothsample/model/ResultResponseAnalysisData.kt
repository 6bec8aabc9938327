/*
 * Holds fields decoded from a measurement result response and turns them into JSON with Gson.
 */
package com.example.bluetoothsample.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var defaulting to null, so fields can be set one at a time and
 * unset ones stay null; each SerializedName matches its property name, which keeps the JSON keys
 * fixed even if a property is renamed.
 */
data class ResultResponseAnalysisData (
    /**
     * Startmark.
     */
    @SerializedName("startMark")
    var startMark: String? = null,

    /**
     * commandNumber.
     */
    @SerializedName("commandNumber")
    var commandNumber: String? = null,

    /**
     * dataLength.
     */
    @SerializedName("dataLength")
    var dataLength: Int? = null,

    /**
     * measurementResult.
     */
    @SerializedName("measurementResult")
    var measurementResult: Int? = null,

    /**
     * checkResult.
     */
    @SerializedName("checkResult")
    var checkResult: Int? = null,

    /**
     * measurementDateTime.
     */
    @SerializedName("measurementDateTime")
    var measurementDateTime: String? = null,

    /**
     * mode.
     */
    @SerializedName("mode")
    var mode: Int? = null,

    /**
     * sensorParameter08.
     */
    @SerializedName("sensorParameter08")
    var sensorParameter08: Int? = null
) {

    //region json
    /**
     * JSON変換.
     *
     * @return JSON文字列
     */
    fun toJson(): String {
        // Gson leaves out null fields by default, so properties never set do not appear in the
        // output.
        return Gson().toJson(this)
    }
    //endregion
}
