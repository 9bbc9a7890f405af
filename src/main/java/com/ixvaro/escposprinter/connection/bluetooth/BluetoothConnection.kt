/*
 * Opens an RFCOMM socket to a paired device using a fixed service UUID, and exposes the socket's
 * output stream to the base class's write.
 */
package com.ixvaro.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixvaro.escposprinter.connection.DeviceConnection
import java.util.UUID

class BluetoothConnection(val device: BluetoothDevice) : DeviceConnection() {
    override fun connect(): DeviceConnection {
        val bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Stored before connecting, so disconnect can still close the socket when connect throws.
        socket = bluetoothSocket
        bluetoothSocket.connect()
        outputStream = bluetoothSocket.outputStream
        return this
    }
}
