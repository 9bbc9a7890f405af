/*
 * Holds one print job: the connection to print on, the paper's geometry and the text.
 * setTextToPrint returns the same object, so calls can be chained.
 */
package com.ixvaro.async

import com.ixvaro.escposprinter.connection.DeviceConnection

class AsyncEscPosPrinter(
    val printerConnection: DeviceConnection,
    val printerDpi: Int,
    val printerWidthMM: Float,
    val printerNbrCharactersPerLine: Int
) {
    var textToPrint = ""
        private set

    fun setTextToPrint(textToPrint: String): AsyncEscPosPrinter = apply { this.textToPrint = textToPrint }
}
