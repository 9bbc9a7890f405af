/*
 * Bridges React Native print requests to ESC/POS thermal printers reached over TCP, Bluetooth or
 * USB. Each public entry point builds Configs from the JavaScript map and wraps the JavaScript
 * resolve and reject callbacks in a CallbackPrint. It then hands off to a private per-transport
 * method, which builds one printer for the main text and, when QR text is present, a second one,
 * and passes both to an async print task. Before a printer gets its text, each image tag's path is
 * replaced with the hexadecimal form of a bitmap loaded through Glide. The module keeps two kinds
 * of state: selectedDevice is filled by connectBluetooth just before _printBluetooth reads it, and
 * the TCP and Bluetooth busy flags are cleared only when their job calls back.
 */
package com.ixvaro

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.util.Log
import com.bumptech.glide.Glide
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.ixvaro.async.AsyncBluetoothEscPosPrint
import com.ixvaro.async.AsyncEscPosPrinter
import com.ixvaro.async.AsyncTcpEscPosPrint
import com.ixvaro.async.AsyncUsbEscPosPrint
import com.ixvaro.async.CallbackPrint
import com.ixvaro.async.Configs
import com.ixvaro.bluetooth.BluetoothPrintersConnections
import com.ixvaro.escposprinter.connection.DeviceConnection
import com.ixvaro.escposprinter.connection.bluetooth.BluetoothConnection
import com.ixvaro.escposprinter.connection.tcp.TcpConnection
import com.ixvaro.escposprinter.connection.usb.UsbConnection
import com.ixvaro.escposprinter.textparser.PrinterTextParserImg
import java.util.regex.Pattern

class ThermalPrintModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module in the React Native NativeModules registry under this name.
     */
    override fun getName(): String {
        return "IxvaRo"
    }

    /**
     * Holds the Bluetooth printer whose address matched in the latest connectBluetooth call, and
     * null whenever no match was found.
     */
    private var selectedDevice: BluetoothConnection? = null

    /**
     * Set while a job of that transport runs, so a new request for the same transport is rejected
     * until the current one reports back.
     */
    internal var currentBluetooth = false
    internal var currentTcp = false

    @ReactMethod
    fun printTcp(configsMap: ReadableMap, promiseResolve: Callback, promiseReject: Callback) {
        try {
            _printTcp(Configs(configsMap), object : CallbackPrint {
                override fun resolve() {
                    promiseResolve.invoke()
                }

                override fun rejected(params: WritableMap) {
                    promiseReject.invoke(params)
                }

            })
        } catch (error: Error) {
            val responseError: WritableMap = Arguments.createMap()
            responseError.putString("message", error.message)
            // Catches only Error, which the checks before a job throw; exceptions propagate. The hash
            // code differs between failures, so it is no fixed error code.
            responseError.putInt("code", error.hashCode())
            promiseReject.invoke(responseError)
        }
    }

    @ReactMethod
    fun printBluetooth(configsMap: ReadableMap, promiseResolve: Callback, promiseReject: Callback) {
        try {
            _printBluetooth(Configs(configsMap), object : CallbackPrint {
                override fun resolve() {
                    promiseResolve.invoke()
                }

                override fun rejected(params: WritableMap) {
                    promiseReject.invoke(params)
                }

            })
        } catch (error: Error) {
            val responseError: WritableMap = Arguments.createMap()
            responseError.putString("message", error.message)
            responseError.putInt("code", error.hashCode())
            promiseReject.invoke(responseError)
        }
    }

    @ReactMethod
    fun printUsb(configsMap: ReadableMap, promiseResolve: Callback, promiseReject: Callback) {
        try {
            _printUsb(Configs(configsMap), object : CallbackPrint {
                override fun resolve() {
                    promiseResolve.invoke()
                }

                override fun rejected(params: WritableMap) {
                    promiseReject.invoke(params)
                }

            })
        } catch (error: Error) {
            val responseError: WritableMap = Arguments.createMap()
            responseError.putString("message", error.message)
            responseError.putInt("code", error.hashCode())
            promiseReject.invoke(responseError)
        }
    }


    @ReactMethod
    fun print(configsMap: ReadableMap, promiseResolve: Callback, promiseReject: Callback) {
        try {
            val configs = Configs(configsMap)
            val callBackPrint: CallbackPrint = object : CallbackPrint {
                override fun resolve() {
                    promiseResolve.invoke()
                }

                override fun rejected(params: WritableMap) {
                    promiseReject.invoke(params)
                }

            }
            // For example, type equal to Configs.BLT routes to _printBluetooth, while a type
            // matching none of the three constants rejects with code 500 without touching any
            // printer.
            if (configs.type == Configs.BLT) {
                _printBluetooth(configs, callBackPrint)
            } else if (configs.type == Configs.TCP) {
                _printTcp(configs, callBackPrint)
            } else if (configs.type == Configs.USB) {
                _printUsb(configs, callBackPrint)
            } else {
                val errorResponse = Arguments.createMap()
                errorResponse.putString("message", "Configuración inválida")
                errorResponse.putInt("code", 500)
                promiseReject.invoke(errorResponse)
            }
        } catch (error: Error) {
            val responseError: WritableMap = Arguments.createMap()
            responseError.putString("message", error.message)
            responseError.putInt("code", error.hashCode())
            promiseReject.invoke(responseError)
        }
    }

    private fun _printUsb(configs: Configs, callBackPrint: CallbackPrint) {
        // The chosen device is whichever attached device the deviceList map yields first for which
        // UsbConnection.printerInterface is non-null.
        val usbManager = reactApplicationContext.getSystemService(UsbManager::class.java)!!
        val device = usbManager.deviceList.values.firstOrNull { UsbConnection.printerInterface(it) != null }
            ?: throw Error("No hay impresora USB conectada")
        // The next call prints once the user allows it.
        if (!usbManager.hasPermission(device)) {
            val intent = Intent("com.ixvaro.USB_PERMISSION")
            // The request goes out before the Error is thrown, so the call fails while the
            // permission dialog is still pending.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(reactApplicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            throw Error("Sin permiso para la impresora USB")
        }
        val printerConnection = UsbConnection(usbManager, device)
        // The main printer and the optional QR printer share this one UsbConnection object, unlike
        // TCP, which opens a separate connection for QR.
        val printerUsb = getAsyncEscPosPrinter(configs.text, printerConnection, configs)
        // QR text of length 0 or 1 gives null, so the task receives null as its second printer.
        val printerUsbQr = if (configs.textQr.length > 1) getAsyncEscPosPrinter(configs.textQr, printerConnection, configs) else null
        // The caller's callback is passed through unchanged, because no busy flag is kept for USB.
        AsyncUsbEscPosPrint(currentActivity, reactApplicationContext, configs, callBackPrint)
            .execute(printerUsb, printerUsbQr)
    }

    @ReactMethod
    fun getDevicesBluetooth(successCallback: Callback, errorCallback: Callback) {
        try {
            val bluetoothDevicesList = BluetoothPrintersConnections().list
            if (bluetoothDevicesList != null) {
                val pairedDeviceListArray = Arguments.createArray()
                for (device in bluetoothDevicesList) {
                    val deviceInfo = Arguments.createMap()
                    deviceInfo.putString("name", device.device.name)
                    deviceInfo.putString("address", device.device.address)
                    pairedDeviceListArray.pushMap(deviceInfo)
                }
                successCallback.invoke(pairedDeviceListArray)
            } else {
                errorCallback.invoke("No Device Found")
            }
        } catch (e: NumberFormatException) {
            // Only NumberFormatException is caught here, and any other exception propagates out of
            // the method.
            errorCallback.invoke("Error")
        }
    }

    private fun _printTcp(configs: Configs, callbacksPrint: CallbackPrint) {
        // A call made while a TCP job is in flight is rejected; the flag is cleared only by the
        // job's own resolve or rejected.
        if (currentTcp) {
            throw Error("Impresora ocupada")
        }
        currentTcp = true
        // The connection is built from address, port and timeout in configs.
        val printerConnection = TcpConnection(
            configs.address, configs.port, configs.timeout
        )
        val printerTcp = getAsyncEscPosPrinter(configs.text, printerConnection, configs)
        var printerTcpQr: AsyncEscPosPrinter? = null
        if (configs.textQr.length > 1) {
            // The QR job opens its own TcpConnection to the same host and port, so the main and QR
            // texts do not share a socket object.
            printerTcpQr = getAsyncEscPosPrinter(
                configs.textQr, TcpConnection(
                    configs.address, configs.port, configs.timeout
                ), configs
            )
        }
        AsyncTcpEscPosPrint(
            currentActivity, reactApplicationContext,
            configs,
            object : CallbackPrint {
                override fun resolve() {
                    callbacksPrint.resolve()
                    // The flag is cleared after the caller is notified, so a new TCP request made
                    // from inside that callback is still rejected as busy.
                    currentTcp = false
                }

                override fun rejected(params: WritableMap) {
                    callbacksPrint.rejected(params)
                    currentTcp = false
                }
            }
        ).execute(printerTcp, printerTcpQr)
    }

    private fun _printBluetooth(configs: Configs, callbacksPrint: CallbackPrint) {
        // The lookup runs before the busy check, so an unknown address is reported even while
        // another Bluetooth job is running, and selectedDevice is replaced either way.
        connectBluetooth(configs.address)
        if (currentBluetooth) {
            throw Error("Impresora ocupada")
        }
        currentBluetooth = true

        // The !! holds because connectBluetooth throws whenever selectedDevice stays null, and the
        // main and QR printers share this one connection.
        val printerBluetooth = getAsyncEscPosPrinter(configs.text, selectedDevice!!, configs)

        var printerBluetoothQr: AsyncEscPosPrinter? = null

        if (configs.textQr.length > 1) {
            printerBluetoothQr = getAsyncEscPosPrinter(configs.textQr, selectedDevice!!, configs)
        }
        AsyncBluetoothEscPosPrint(
            currentActivity, reactApplicationContext, configs,
            object : CallbackPrint {
                override fun resolve() {
                    callbacksPrint.resolve()
                    // As with TCP, the flag is reset only after the caller's callback has run.
                    currentBluetooth = false
                }

                override fun rejected(params: WritableMap) {
                    callbacksPrint.rejected(params)
                    currentBluetooth = false
                }
            }
        ).execute(printerBluetooth, printerBluetoothQr)
    }

    /**
     * The printer is built before the text is preprocessed because the image conversion takes this
     * printer's dpi and width settings. trimIndent then strips the common leading indentation and
     * any blank first and last lines.
     */
    fun getAsyncEscPosPrinter(
        text: String, printerConnection: DeviceConnection, configs: Configs
    ): AsyncEscPosPrinter {
        val printer = AsyncEscPosPrinter(
            printerConnection,
            configs.printerDpi,
            configs.printerWidthMM, configs.printerNbrCharactersPerLine
        )
        return printer.setTextToPrint(
            preprocessorImageTagFile(
                printer, text,
                configs.imageMaxHeight
            ).trimIndent()
        )
    }

    /**
     * submit().get() blocks the calling thread until Glide has decoded the image. Any failure is
     * logged and turned into null, which is still passed on to bitmapToHexadecimalString, and
     * currentActivity must be non-null at this point.
     */
    private fun getBitmapFromPath(path: String): Bitmap? {
        Log.i("path", path)
        return try {
            Glide.with(currentActivity!!)
                .asBitmap()
                .load(path)
                .submit()
                .get()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Addresses are compared as exact strings, and the first printer in the list whose address
     * matches is selected.
     */
    private fun connectBluetooth(address: String) {
        val connectionsBluetoothList = BluetoothPrintersConnections().list
        // The reset ensures that a device chosen by an earlier call is never reused when this
        // lookup fails.
        selectedDevice = null
        if (connectionsBluetoothList == null) {
            throw Error("No hay dispositivos conectado")
        }
        for (bluetoothPrinterConnection in connectionsBluetoothList) {
            Log.i("BLT", bluetoothPrinterConnection.device.address)
            Log.i("BLT", address)
            if (bluetoothPrinterConnection.device.address == address) {
                selectedDevice = bluetoothPrinterConnection
                break
            }
        }

        if (selectedDevice == null) {
            throw Error("No hay dispositivos con esa dirección")
        }
    }

    // Replaces the path inside each <img></img> tag with the hexadecimal form of the loaded bitmap.
    private fun preprocessorImageTagFile(
        printer: AsyncEscPosPrinter, text: String, imageMaxHeight: Int
    ): String {
        // The lookbehind and lookahead keep the img tags out of the match, so only the path
        // between them is replaced and the tags stay in the text. Because . excludes line breaks,
        // a path must sit on one line.
        val p = Pattern.compile("(?<=\\<img\\>)(.*)(?=\\<\\/img\\>)")
        val m = p.matcher(text)
        // StringBuffer is used because it is the buffer type that Matcher.appendReplacement and
        // appendTail take here.
        val finalText = StringBuffer()
        while (m.find()) {
            val imagePath = m.group(1)
            val bitmap = getBitmapFromPath(
                imagePath
            )
            // An imageMaxHeight of 0 selects the overload without a height limit, and any other
            // value is passed as the maximum height.
            if (imageMaxHeight != 0) {
                m.appendReplacement(
                    finalText, PrinterTextParserImg.bitmapToHexadecimalString(
                        printer, bitmap, imageMaxHeight
                    )
                )
            } else {
                m.appendReplacement(
                    finalText, PrinterTextParserImg.bitmapToHexadecimalString(
                        printer, bitmap
                    )
                )
            }
        }
        // appendTail copies the text after the last match, so text without image tags comes back
        // unchanged.
        m.appendTail(finalText)
        return finalText.toString()
    }


}
