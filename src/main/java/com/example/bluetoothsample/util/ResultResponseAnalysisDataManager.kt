package com.example.bluetoothsample.util

import com.example.bluetoothsample.model.ResultResponseAnalysisData
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ResultResponseAnalysisDataManager {

    private lateinit var buffer: ByteArray

/**
 * Data: ResultResponse
 * 計測結果とセンサー、システムステータスの解析データ取得処理
 */
    fun getAnalysisDataObj(hexString: String): ResultResponseAnalysisData {
        
        // 電文長＆ヘッダー＆電文IDチェック
        if(hexString.length < 106){
            // Invalid
            return getInvalidResultResponseAnalysisData()
        }
        if(hexString.substring(0, 4).lowercase() != "faff"){
            // Invalid
            return getInvalidResultResponseAnalysisData()
        }
        if(hexString.substring(4, 6).lowercase() != "95"){
            // Invalid
            return getInvalidResultResponseAnalysisData()
        }
        // Byte 3 is the data length and must be 0x30, which is 48.
        if(hexString.substring(6, 8).toInt(16) != 48){
            // Invalid
            return getInvalidResultResponseAnalysisData()
        } 

        // Integer division drops a trailing odd character.
        val b = ByteArray(hexString.length / 2)
        for (i in b.indices) {
            val startIndex = i * 2
            val endIndex = startIndex + 2
            val substring = hexString.substring(startIndex, endIndex)
            // Values above 0x7F wrap to negative bytes, e.g. "FF" becomes -1.
            b[i] = substring.toInt(16).toByte()
        }

        buffer = b
        val headerLow = b[1]
        val messageId = buffer[2]
        val dataLength = buffer[3]
        val sensorStatus = buffer[4]
        val systemStatus = buffer[5]
        val year: Byte = buffer[6]
        val month = buffer[7]
        val day = buffer[8]
        val hour = buffer[9]
        val minute = buffer[10]
        val second = buffer[11]
        // Fields are signed bytes put into a two-digit year after "20"; a byte above 0x7F would
        // print as a negative number.
        val measurementDate: String = String.format("20%02d-%02d-%02dT%02d:%02d:%02d", year.toInt(), month.toInt(), day.toInt(), hour.toInt(), minute.toInt(), second.toInt())

        // Byte 13 is the high byte, e.g. 0x34 0x12 reads as 0x1234.
        val bb: ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

        // Absolute getShort(index) does not move the buffer position, so reads may be skipped or
        // reordered.
        bb.getShort(12)                                             // グルコースUISセンサー値(LE)
        val glucoseReductionActinicSensorFlag: Int = b[14].toInt()  // グルコース還元/光化学センサーフラグ
        val heightOfTheLiquidLevel: Int = b[16].toInt()             // 液面高さ
        val inclinationAngle: Int = b[17].toInt()                   // 傾き角度
        bb.getShort(18)                                               // 液温値(LE)
        // Signed: 0xFFFF gives -1.
        val glucosePhoto = bb.getShort(20)                          // グルコース光化学センサー値(LE)

        bb.getShort(22)                 // Glucose cavity sensor value 0(LE)
        bb.getShort(24)                 // Glucose cavity sensor value 1(LE)
        bb.getShort(26)                 // Glucose cavity sensor value 2(LE)
        bb.getShort(28)                 // Glucose cavity sensor value 3(LE)
        bb.getShort(30)                 // Ketones cavity sensor value 0(LE)
        bb.getShort(32)                 // Ketones cavity sensor value 1(LE)
        bb.getShort(34)                 // Ketones cavity sensor value 2(LE)

        // Unsigned: 0xFFFF gives 65535, range 0 to 65535.
        val cavitySensorValue = bb.getShort(36).toUShort().toInt()   // Ketones cavity sensor value 3(LE)

        bb.getShort(38)                 // PH cavity sensor value 0(LE)
        bb.getShort(40)                 // PH cavity sensor value 1(LE)
        bb.getShort(42)                 // PH cavity sensor value 2(LE)
        bb.getShort(44)                 // PH cavity sensor value 3(LE)
        bb.getShort(46)                 // PH cavity sensor value 4(LE)
        bb.getShort(48)                 // PH cavity sensor value 5(LE)
        bb.getShort(50)                 // PH cavity sensor value 6(LE)

        return ResultResponseAnalysisData(
            "0xFAFF",
            "0x95",
            dataLength.toInt(),
            sensorStatus.toInt(),
            systemStatus.toInt(),
            measurementDate,
            glucosePhoto.toInt(),     // グルコース光化学センサー値
            cavitySensorValue
        )
    }

    /**
     * 無効データオブジェクトを取得する
     */
    private fun getInvalidResultResponseAnalysisData(): ResultResponseAnalysisData {
        // Invalid marker: data length -1, date "Invalid", cavity value 999.
        return ResultResponseAnalysisData(
                "0xFAFF",
                "0x95",
                -1,
                0,
                1,
                "Invalid",
                -1,
                999)
    }


}
