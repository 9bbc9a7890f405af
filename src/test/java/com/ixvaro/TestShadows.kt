/*
 * Robolectric shadows for the module tests. One replaces React Native's map and array factories
 * with Java-only versions. The other records every bulk transfer so that a test can read what a
 * USB printer was sent.
 */
package com.ixvaro

import android.hardware.usb.*
import com.facebook.react.bridge.*
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** React Native's native maps load only on a device. */
@Implements(Arguments::class)
object ShadowArguments {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
}

/** Keeps what a USB device is sent: Robolectric drops it on releaseInterface. */
@Implements(UsbDeviceConnection::class)
class ShadowRecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Only the first length bytes are kept, and every transfer reports full success.
        sent.write(buffer, 0, length)
        return length
    }

    companion object {
        /**
         * Shared by all instances and never cleared here, so it gathers every transfer made in the
         * process.
         */
        val sent = ByteArrayOutputStream()
    }
}
