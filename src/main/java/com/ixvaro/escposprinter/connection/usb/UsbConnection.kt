/*
 * Prints over a USB bulk endpoint instead of a stream. connect opens the device and claims its
 * printer-class interface. write finds the first OUT endpoint and bulk-transfers the bytes.
 * disconnect releases the interface and closes the device. Because no socket or outputStream is
 * used, all three base methods are replaced, and printerInterface lets callers check a device
 * before building one.
 */
package com.ixvaro.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.ixvaro.escposprinter.connection.DeviceConnection
import java.io.IOException

/** Sends to a printer-class USB device. */
class UsbConnection(private val usbManager: UsbManager, private val device: UsbDevice) : DeviceConnection() {
    /**
     * The !! throws at construction when the device has no printer-class interface.
     */
    private val usbInterface = printerInterface(device)!!
    private var usbConnection: UsbDeviceConnection? = null

    override fun connect(): DeviceConnection {
        // A device that cannot be opened yields null here, which becomes an IOException carrying
        // this message.
        usbConnection = usbManager.openDevice(device) ?: throw IOException("No se pudo abrir la impresora USB")
        // Passing true forces a kernel driver holding the interface to detach.
        usbConnection!!.claimInterface(usbInterface, true)
        return this
    }

    override fun write(bytes: ByteArray) {
        // The endpoint is found again on every write; first throws NoSuchElementException when the
        // interface has no OUT endpoint.
        val endpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }.first { it.direction == UsbConstants.USB_DIR_OUT }
        // A negative return from bulkTransfer means failure, which is turned into an IOException;
        // each transfer may take up to 10 seconds.
        if (usbConnection!!.bulkTransfer(endpoint, bytes, bytes.size, 10000) < 0) throw IOException("Error al enviar a la impresora USB")
    }

    override fun disconnect() {
        usbConnection?.releaseInterface(usbInterface)
        usbConnection?.close()
        usbConnection = null
    }

    companion object {
        fun printerInterface(device: UsbDevice): UsbInterface? = (0 until device.interfaceCount)
            .map { device.getInterface(it) }.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    }
}
