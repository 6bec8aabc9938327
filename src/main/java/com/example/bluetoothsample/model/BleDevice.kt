package com.example.bluetoothsample.model

/**
 * BluetoothLEデバイス情報.
 */
data class BleDevice(
    /**
     * デバイス名.
     */
    val name: String,

    /**
     * MACアドレス.
     */
    val address: String,

    /**
     * サービスUUID.
     */
    val uuids: String
)
