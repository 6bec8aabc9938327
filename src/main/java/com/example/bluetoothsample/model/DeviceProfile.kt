/*
 * Constants for the BLE tester: a device-name prefix, a firmware tag, service and characteristic
 * UUIDs, the standard 0x2902 descriptor that switches notifications on, byte offsets into received
 * frames, command ID bytes that tell response types apart, and millisecond timeouts. They sit in a
 * companion object and are read as DeviceProfile.NAME without creating an instance.
 */
package com.example.bluetoothsample.model

import java.util.UUID

/**
 * Has no instance state; only the companion members carry data.
 */
class DeviceProfile {
    /**
     * These are plain vals, not const, so Kotlin reads them through getters and Java callers must
     * go through DeviceProfile.Companion.
     */
    companion object{
        /**
         * BluetoothLEデバイス名の接頭辞Tag.
         */
        val PREFIX_DEVICE_NAME = "FSC-Tester-"

        /**
         * BluetoothLEデバイス ソフトバージョン.
         */
        val FIRMWARE_VERSION = "f3"

        /**
         * BluetoothLEメイン サービスUUID.
         */
        val FSC_SERVICE_UUID = UUID.fromString("e7ff824e-1de8-4055-933d-ce7babb4f9b8")

        /**
         * BluetoothLE キャラクタリスティック1 TXUUID.
         */
        val FSC_CHAR_1_TX = UUID.fromString("1001d79b-1de8-4055-933d-ce7babb4f9b8")

        /**
         * BluetoothLE キャラクタリスティック1 RXUUID.
         */
        val FSC_CHAR_1_RX = UUID.fromString("39951269-1de8-4055-933d-ce7babb4f9b8")

        /**
         * BluetoothLE キャラクタリスティック3 RXUUID.
         */
        val FSC_CHAR_3_RX = UUID.fromString("077db3db-1de8-4055-933d-ce7babb4f9b8")

        /**
         * BluetoothLE キャラクタリスティック4 TXUUID.
         */
        val FSC_CHAR_4_TX = UUID.fromString("08e0ea18-1de8-4055-933d-ce7babb4f9b8")

        /**
         * CLIENT_CHARACTERISTIC_CONFIG.
         */
        val CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * 結果返信・状態関連 コマンドID有効座標Index.
         */
        val posCommandId = 2

        /**
         * 状態返信 結果数有効座標Index.
         */
        val posStatusResultCount = 39

        /**
         * 結果返信 測定総データ数有効座標Index.
         */
        val posResultTotalSampleCount = 18

        /**
         * 結果通知 測定総データ数有効座標Index.
         */
        val posMeasurementTotalSampleCount = 4

        /**
         * 結果通知 先頭測定データ数有効座標Index.
         */
        val posMeasurementLeadingSampleCount = 6

        /**
         * 結果通知 測定データ数有効座標Index.
         */
        val posMeasurementSampleCount = 8

        /**
         * エラー返信 エラーメッセージID有効座標Index.
         */
        val posErrorMessageId = 4

        /**
         * エラー返信 エラーコード有効座標Index.
         */
        val posErrorCode = 5

        /**
         * 日時・状態・結果・通知・サマリ・エラー返信コマンドID.
         */
        val COMMAND_ID_DATETIME_RESPONSE = 0x82.toByte()
        /**
         * Hex literals above 0x7F are Int in Kotlin, so toByte wraps them to signed values: 0x91
         * is 145, stored as 145 - 256 = -111, which equals a received byte 0x91 when compared as
         * Byte.
         */
        val COMMAND_ID_STATUS_RESPONSE = 0x91.toByte()
        val COMMAND_ID_RESULT_RESPONSE = 0x95.toByte()
        val COMMAND_ID_RESULT_NOTIFY = 0x86.toByte()
        val COMMAND_ID_SUMMARY_RESPONSE = 0x89.toByte()
        val COMMAND_ID_ERROR_RESPONSE = 0xaa.toByte()

        /** データ通信タイムアウトミリ秒. */
        val deviceConnectTimeoutMillis = 5000L
        /**
         * Also in milliseconds: 20000 ms is 20 s, four times the 5000 ms connect timeout.
         */
        val loadingTimeoutMillis = 20000L

        /** スマートデバイスTypeAndroid. */
        val mobileTypeAndroid = 1
    }
}
