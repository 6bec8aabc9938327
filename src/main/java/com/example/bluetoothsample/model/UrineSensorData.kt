/*
 * Holds a urine sensor's status and result responses, measurement strings and parsed analysis
 * data, and turns them into JSON.
 */
package com.example.bluetoothsample.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * 尿センサーのオブジェクト
 */
data class UrineSensorData(
    @SerializedName("getStatusResponse")
    var getStatusResponse :String = "",
    @SerializedName("getResultResponse")
    var getResultResponse :String = "",
    @SerializedName("measurementResult")
    var measurementResult :MutableList<String> = mutableListOf(),
    @SerializedName("resultResponseAnalysisData")
    var resultResponseAnalysisData : ResultResponseAnalysisData = ResultResponseAnalysisData()
){
    /**
     * JSONオブジェクトを作成する
     */
    fun toJson():String{
        // Gson writes each property, nested analysis object included, under its @SerializedName
        // key.
        return Gson().toJson(this)
    }
}
