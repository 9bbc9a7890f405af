/*
 * Connects a plain TCP socket to the address and port, waiting at most timeout milliseconds, and
 * writes through the socket's output stream.
 */
package com.ixvaro.escposprinter.connection.tcp

import com.ixvaro.escposprinter.connection.DeviceConnection
import java.net.InetSocketAddress
import java.net.Socket

class TcpConnection(private val address: String, private val port: Int, private val timeout: Int) : DeviceConnection() {
    override fun connect(): DeviceConnection {
        val tcpSocket = Socket()
        // Stored before connecting, so disconnect can close the socket when the connect times out
        // or is refused.
        socket = tcpSocket
        tcpSocket.connect(InetSocketAddress(address, port), timeout)
        outputStream = tcpSocket.getOutputStream()
        return this
    }
}
