/*
 * Drives ThermalPrintModule end to end under Robolectric. call runs a lambda on a worker thread,
 * then idles the main looper until a resolve or reject callback lands in results. Expected bytes
 * are built from the same init, left-align and cut commands the printer emits. A loopback server,
 * shadow Bluetooth devices and the recording USB shadow stand in for the printers.
 */
package com.ixvaro

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.hardware.usb.*
import android.os.Looper
import com.bumptech.glide.Glide
import com.facebook.react.bridge.*
import java.net.*
import java.util.concurrent.*
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** Gets the module as an app does and calls it from a worker thread, as React Native does. */
@RunWith(RobolectricTestRunner::class)
class ThermalPrintModuleTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val module = ThermalPrintPackage().createNativeModules(context).single() as ThermalPrintModule
    /**
     * Each callback pushes its first argument, tagged with which callback fired; every poll
     * consumes one outcome.
     */
    private val results = LinkedBlockingQueue<Pair<String, Any?>>()
    private val resolve = Callback { results.add("resolve" to it.firstOrNull()) }
    private val reject = Callback { results.add("reject" to it.firstOrNull()) }
    private val start = escPos(0x1B, '@'.code, 0x1B, 't'.code, 16)
    private val left = escPos(0x1B, 'a'.code, 0)
    private val cut = escPos(0x1B, 'd'.code, 3, 0x1D, 'V'.code, 1)

    @After
    fun tearDown() = Glide.tearDown()

    /**
     * The 10-second join keeps a hung call from blocking the test. The loop then idles the main
     * looper up to 1000 times, 10 ms apart, because print tasks report on the main thread.
     */
    private fun call(calls: ThermalPrintModule.() -> Unit): Pair<String, Any?> {
        thread { module.calls() }.join(10000)
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no callback")
    }

    private fun message(result: Pair<String, Any?>) = (result.second as ReadableMap).getString("message")

    /**
     * Strings become Windows-1252 bytes like printed text, byte arrays are spliced in, and Ints
     * keep their low byte.
     */
    private fun escPos(vararg parts: Any) = parts.flatMap {
        if (it is String) it.toByteArray(charset("windows-1252")).asList() else (it as? ByteArray)?.asList() ?: listOf((it as Int).toByte())
    }.toByteArray()

    @Test
    fun packageGivesTheModule() = assertEquals("IxvaRo", module.name)

    @Test
    fun printRejectsAMissingType() {
        val rejected = "reject" to JavaOnlyMap.of("message", "Configuración inválida", "code", 500)
        assertEquals(rejected, call { print(JavaOnlyMap(), resolve, reject) })
        // No second callback may follow the rejection.
        assertNull(results.poll(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun printsOverTcpAndRejectsCallsWhileAJobRuns() {
        val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // The port comes from a ServerSocket closed at once, so connecting to it fails.
        val closed = JavaOnlyMap.of("type", "TCP", "address", server.inetAddress.hostAddress, "port", ServerSocket(0).use { it.localPort })
        // Of two back-to-back calls, the second is rejected as busy while the first runs.
        assertEquals("Impresora ocupada", message(call { print(closed, resolve, reject); printTcp(closed, resolve, reject) }))
        // An empty call only collects the first job's connection failure, whose message comes from
        // the socket error.
        assertFalse(message(call {}).isNullOrEmpty())

        val jobs = LinkedBlockingQueue<ByteArray>()
        // Accepts exactly two connections, one per job, and reads each job's bytes until the
        // client closes.
        thread { repeat(2) { server.accept().use { jobs.add(it.getInputStream().readBytes()) } } }
        // 10 x 2 pixels; black: the top row's first, the whole bottom row.
        val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAoAAAACCAAAAABEChIMAAAAD0lEQVR42mNg+A8DDAgAAI+GCPiu5IzPAAAAAElFTkSuQmCC"
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Covers two columns, a centred non-ASCII line, a data-URL image, an image that cannot
        // load, and a plain line.
        val text = "[L]Item[R]1,50\n[C]Niño\n<img>$image</img>\n<img>/missing.png</img>\nFin"
        val configs = JavaOnlyMap.of("address", server.inetAddress.hostAddress, "port", server.localPort, "text", text, "textQr", "[C]<qrcode>hola</qrcode>")
        // textQr prints as a second job after text, so the server sees two connections.
        assertEquals("resolve" to null, call { printTcp(configs, resolve, reject) })
        // The 10×2 raster has 2 bytes per row and 2 rows: 0x80, 0x00 for the top row's first
        // pixel, and 0xFF, 0xC0 for the full bottom row.
        val raster = escPos(0x1D, 'v'.code, '0'.code, 0, 2, 0, 2, 0, 0x80, 0, 0xFF, 0xC0)
        // Twenty-four spaces after "Item" put "1,50" at column 28 of 32, and "Niño" is centred at
        // 14. The image that cannot load adds only its two left-alignment commands.
        val receipt = escPos(start, "Item", " ".repeat(24), "1,50\n", " ".repeat(14), "Niño\n", left, raster, left, left, left, "Fin\n", cut)
        assertArrayEquals(receipt, jobs.poll(5, TimeUnit.SECONDS))
        val k = escPos(0x1D, '('.code, 'k'.code)
        // [C] gives alignment 1, and the stored length for hola is 4 + 3 = 7, then 0.
        val qrCode = escPos(start, 0x1B, 'a'.code, 1, k, 3, 0, 49, 67, 6, k, 7, 0, 49, 80, 48, "hola", k, 3, 0, 49, 81, 48, left, cut)
        assertArrayEquals(qrCode, jobs.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun listsAndPrintsOverBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Impresora")
        // A named, bonded shadow device makes getDevicesBluetooth list it with its name and
        // address.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val listed = call { getDevicesBluetooth(resolve, reject) }.second
        assertEquals(JavaOnlyArray.of(JavaOnlyMap.of("name", "Impresora", "address", printer.address)), listed)

        val configs = JavaOnlyMap.of("type", "BLT", "address", printer.address, "text", "Hola")
        // The second of two back-to-back prints is rejected as busy; the first resolves on the
        // next call.
        assertEquals("Impresora ocupada", message(call { repeat(2) { printBluetooth(configs, resolve, reject) } }))
        assertEquals("resolve", call {}.first)
        // The device's shadow socket exposes the bytes written to it.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).outputStreamSink
        assertArrayEquals(escPos(start, "Hola\n", cut), ByteArray(sink.available()).also { sink.read(it) })
        configs.putString("address", "AA:BB:CC:DD:EE:FF")
        // An address that matches no bonded device is rejected.
        assertEquals("No hay dispositivos con esa dirección", message(call { print(configs, resolve, reject) }))
    }

    @Test
    fun printsOverUsb() {
        val configs = JavaOnlyMap.of("type", "USB", "text", "Hola")
        // With no USB device attached yet, printUsb rejects.
        assertEquals("No hay impresora USB conectada", message(call { printUsb(configs, resolve, reject) }))
        val printerInterface = UsbInterface(0, 0, "", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // Endpoint address 1 has its direction bit clear, so UsbConnection takes it as the OUT
        // endpoint.
        printerInterface.setEndpoints(arrayOf(UsbEndpoint(1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "", 0, 0)
        configuration.setInterfaces(arrayOf(printerInterface))
        val device = UsbDevice.Builder("usb", 1, 2, 0, 0, 0, null, null, "1", arrayOf(configuration), null, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = ""
            })
        // Attaching the device with permission granted lets openDevice succeed.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        assertEquals("resolve", call { print(configs, resolve, reject) }.first)
        // The bytes are read from the recording shadow, since USB writes go through bulkTransfer
        // rather than a stream.
        assertArrayEquals(escPos(start, "Hola\n", cut), ShadowRecordingUsbDeviceConnection.sent.toByteArray())
    }
}
