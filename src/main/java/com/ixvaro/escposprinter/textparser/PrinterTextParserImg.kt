/*
 * Converts a bitmap into the hex text that EscPosPrinter's <img> tag sends as-is: a GS v 0 raster
 * header, then one bit per pixel, written as two uppercase hex digits per byte.
 */
package com.ixvaro.escposprinter.textparser

import android.graphics.Bitmap
import android.graphics.Color
import com.ixvaro.async.AsyncEscPosPrinter

object PrinterTextParserImg {
    /** Fits the paper's width and a positive imageMaxHeight; dark pixels print; null prints nothing. */
    fun bitmapToHexadecimalString(printer: AsyncEscPosPrinter, bitmap: Bitmap?, imageMaxHeight: Int = 0): String {
        if (bitmap == null) return ""
        val maxHeight = if (imageMaxHeight > 0) imageMaxHeight.toFloat() else Float.MAX_VALUE
        // The image only ever shrinks. The width limit in pixels is mm × dpi / 25.4, for example
        // 48 × 203 / 25.4 ≈ 383.6, and the smaller of the width and height ratios wins.
        val scale = minOf(1f, printer.printerWidthMM * printer.printerDpi / 25.4f / bitmap.width, maxHeight / bitmap.height)
        // Each side stays at least one pixel after scaling.
        val image = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val bytesPerRow = (image.width + 7) / 8
        // The header gives width in bytes and height in dots, each as a low byte then a high byte.
        // copyOf fills the data area with zeros. A 10×2 image gives 2, 0, 2, 0.
        val command = intArrayOf(0x1D, 'v'.code, '0'.code, 0, bytesPerRow % 256, bytesPerRow / 256, image.height % 256, image.height / 256)
            .copyOf(8 + bytesPerRow * image.height)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val pixel = image.getPixel(x, y)
            // A pixel prints when it is mostly opaque and its channel sum is under 384, that is,
            // darker than mid grey.
            if (Color.alpha(pixel) >= 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                // The leftmost pixel of each byte is its top bit, so a full 10-pixel row gives the
                // bytes 0xFF and 0xC0.
                command[8 + y * bytesPerRow + x / 8] += 0x80 shr (x % 8)
            }
        }
        return command.joinToString("") { "%02X".format(it) }
    }
}
