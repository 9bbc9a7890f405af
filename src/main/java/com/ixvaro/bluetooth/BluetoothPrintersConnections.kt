/*
 * Lists the phone's paired Bluetooth devices, each wrapped unconnected in a BluetoothConnection.
 * The adapter is queried again on every read.
 */
package com.ixvaro.bluetooth

import android.bluetooth.BluetoothAdapter
import com.ixvaro.escposprinter.connection.bluetooth.BluetoothConnection

class BluetoothPrintersConnections {
    /** Null when the phone has no Bluetooth adapter or it is off. */
    val list: List<BluetoothConnection>?
        get() = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.map { BluetoothConnection(it) }
}
