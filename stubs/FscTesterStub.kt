/*
 * Stand-in for the FSC tester, the Bluetooth LE urine-sensor tester the app reads, which can't be
 * had here. It lives in Robolectric's Bluetooth shadows: it advertises as FSC-Tester-f3<id> with
 * the FSC service, offers that service (RX to write, TX to notify) when the app calls connectGatt,
 * and answers each frame the app writes on RX with frames on TX, by the protocol in PROJECT.md:
 * date/time 0x02 -> 0x82; status 0x11 -> 0x91 (records held at byte 39); result 0x15 -> 0x95 for
 * its oldest record, then that record's samples in 0x86 notifies, each sent once the one before is
 * confirmed by 0x06 (0x00 OK, 0x01 NG sends it again). Once the last notify of a record is
 * confirmed OK, the record is gone. A frame it can't take gets 0xAA (data: the frame's id, then
 * 0x01 for a bad frame or 0x02 for an id it doesn't know or can't answer now).
 * Its records are given to it by whoever starts it.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.bluetoothsample.model.DeviceProfile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FscTesterStub(id: String, address: String, records: List<Record>) {
    /** One measurement the tester holds: its time, result values and the samples it took. */
    class Record(
        val measuredAt: LocalDateTime,
        val samples: List<Int>,
        val measurementResult: Int = 1,
        val checkResult: Int = 0,
        val mode: Int = 0,
        val sensorParameter08: Int = 0
    )

    val name = DeviceProfile.PREFIX_DEVICE_NAME + DeviceProfile.FIRMWARE_VERSION + id
    val records = ArrayDeque(records)
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    private val main = Handler(Looper.getMainLooper())
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private lateinit var tx: BluetoothGattCharacteristic
    /** Index of the first sample of the notify awaiting its confirmation, or -1 for none. */
    private var leading = -1

    /** Takes connections and advertises once; Bluetooth must be on. */
    fun attach(): FscTesterStub {
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        advertise(-60)
        return this
    }

    /** Robolectric's scanner hands this advertisement to every scan started from now on. */
    fun advertise(rssi: Int) {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DeviceProfile.FSC_SERVICE_UUID.leastSignificantBits)
            .putLong(DeviceProfile.FSC_SERVICE_UUID.mostSignificantBits).array()
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos())
        )
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(DeviceProfile.FSC_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(DeviceProfile.FSC_CHAR_1_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        tx = BluetoothGattCharacteristic(DeviceProfile.FSC_CHAR_1_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(DeviceProfile.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        this.gatt = gatt
        app = shadow.gattCallback
        leading = -1
        // Robolectric's gatt answers the app through this callback: each call is handed on to the
        // app's own, and a write on RX is also the frame the tester receives.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                val frame = characteristic.value.copyOf()
                if (characteristic.uuid == DeviceProfile.FSC_CHAR_1_RX) main.post { receive(frame) }
            }
        })
        // The app keeps the gatt when connectGatt returns, so the connection is signalled after.
        main.post { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun receive(frame: ByteArray) {
        val id = frame.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
        val wellFormed = frame.size >= 5 && frame[0] == 0xFA.toByte() && frame[1] == 0xFF.toByte() &&
            frame.size == 5 + (frame[3].toInt() and 0xFF) && frame.drop(2).sumOf { it.toInt() and 0xFF } and 0xFF == 0
        val record = records.firstOrNull()
        when {
            !wellFormed -> send(0xAA, byteArrayOf(id.toByte(), 0x01))
            id == 0x02 -> send(0x82, byteArrayOf(0x00))
            id == 0x11 -> send(0x91, ByteArray(36).also { it[35] = records.size.toByte() })
            id == 0x15 && record != null -> {
                send(0x95, result(record))
                leading = 0
                notify(record)
            }
            id == 0x06 && frame.size == 6 && leading >= 0 && record != null -> {
                if (frame[4].toInt() == 0x00) leading += SAMPLES_PER_NOTIFY
                if (leading < record.samples.size) {
                    notify(record)
                } else {
                    records.removeFirst()
                    leading = -1
                }
            }
            else -> send(0xAA, byteArrayOf(id.toByte(), 0x02))
        }
    }

    /** The 48 data bytes of a result response, at the offsets ResultResponseAnalysisDataManager reads. */
    private fun result(record: Record): ByteArray {
        val data = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
        data.put(record.measurementResult.toByte()).put(record.checkResult.toByte())
        with(record.measuredAt) {
            data.put((year % 100).toByte()).put(monthValue.toByte()).put(dayOfMonth.toByte())
                .put(hour.toByte()).put(minute.toByte()).put(second.toByte())
        }
        data.putShort(14, record.samples.size.toShort())
        data.putShort(16, record.mode.toShort())
        data.putShort(32, record.sensorParameter08.toShort())
        return data.array()
    }

    /** A result notify: total, leading and own sample counts, then its samples, 16 bits each. */
    private fun notify(record: Record) {
        val samples = record.samples.subList(leading, minOf(leading + SAMPLES_PER_NOTIFY, record.samples.size))
        val data = ByteBuffer.allocate(6 + 2 * samples.size).order(ByteOrder.LITTLE_ENDIAN)
        data.putShort(record.samples.size.toShort()).putShort(leading.toShort()).putShort(samples.size.toShort())
        samples.forEach { data.putShort(it.toShort()) }
        send(0x86, data.array())
    }

    private fun send(id: Int, data: ByteArray) {
        val body = byteArrayOf(id.toByte(), data.size.toByte()) + data
        val frame = byteArrayOf(0xFA.toByte(), 0xFF.toByte()) + body + (-body.sumOf { it.toInt() and 0xFF } and 0xFF).toByte()
        main.post {
            tx.value = frame
            app.onCharacteristicChanged(gatt, tx, frame)
        }
    }

    companion object {
        const val SAMPLES_PER_NOTIFY = 4
    }
}
