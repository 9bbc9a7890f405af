/*
 * Runs print jobs off the main thread. doInBackground connects each printer, sends its text as
 * rendered by EscPosPrinter and disconnects. onPostExecute then turns the outcome into either a
 * resolve or a rejection map for the caller.
 */
package com.ixvaro.async

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import com.facebook.react.bridge.Arguments
import com.ixvaro.escposprinter.EscPosPrinter

/** Prints the jobs in order in the background, then calls back; every transport's task. */
class AsyncEscPosPrint(activity: Activity?, context: Context, configs: Configs, private val callbackPrint: CallbackPrint) :
    AsyncTask<AsyncEscPosPrinter?, Void, Exception?>() {
    /**
     * Stops at the first printer that fails and returns its exception, so printers after it are
     * not tried; null entries are skipped.
     */
    override fun doInBackground(vararg printers: AsyncEscPosPrinter?): Exception? = try {
        for (printer in printers.filterNotNull()) {
            try {
                printer.printerConnection.connect().write(EscPosPrinter(printer.printerNbrCharactersPerLine).formattedTextAndCut(printer.textToPrint))
            } finally {
                // Closes the connection even when connect or write throws, so a failed job does
                // not leave the link open.
                printer.printerConnection.disconnect()
            }
        }
        null
    } catch (error: Exception) {
        error
    }

    override fun onPostExecute(error: Exception?) {
        if (error == null) return callbackPrint.resolve()
        val params = Arguments.createMap()
        params.putString("message", error.message ?: error.toString())
        // The code field carries the exception object's hash code.
        params.putInt("code", error.hashCode())
        callbackPrint.rejected(params)
    }
}

/**
 * One task class serves all three transports; these aliases only give it a name per transport.
 */
typealias AsyncTcpEscPosPrint = AsyncEscPosPrint
typealias AsyncBluetoothEscPosPrint = AsyncEscPosPrint
typealias AsyncUsbEscPosPrint = AsyncEscPosPrint
