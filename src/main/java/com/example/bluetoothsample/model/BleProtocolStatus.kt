package com.example.bluetoothsample.model

/**
 * BluetoothLEデバイス間通信状態Enum.
 */
enum class BleProtocolStatus {

    /**
     * 待ち受け.
     */
    idle,

    /**
     * 日時取得リクエスト送信.
     */
    requestDataTime,

    /**
     * 状態取得リクエスト.
     */
    requestStatus,

    /**
     * 計測結果取得リクエスト.
     */
    requestMeasurementResult,

    /**
     * 計測結果時間通知待ち.
     */
    waitNotifyMeasurementResult,

    /**
     * 計測結果確認.
     */
    confirmMeasurementResult,

    /**
     * 集計データリクエスト送信.
     */
    requestSummary,
}
