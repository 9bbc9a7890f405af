/*
 * Base for the three transports. connect opens the link, sets socket and outputStream, and returns
 * the connection itself so that write can be chained. write therefore needs connect first, and
 * disconnect closes the socket.
 */
package com.ixvaro.escposprinter.connection

import java.io.Closeable
import java.io.OutputStream

abstract class DeviceConnection {
    protected var socket: Closeable? = null
    protected var outputStream: OutputStream? = null

    abstract fun connect(): DeviceConnection

    open fun write(bytes: ByteArray) {
        outputStream!!.apply { write(bytes) }.flush()
    }

    open fun disconnect() {
        socket?.close()
        socket = null
    }
}
