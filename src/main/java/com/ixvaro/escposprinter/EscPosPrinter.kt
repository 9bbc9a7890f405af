/*
 * Turns the module's markup into one ESC/POS byte stream. formattedTextAndCut splits the text into
 * lines, sends tag lines as raw image or QR commands and lays out plain lines, then ends with a
 * feed and cut. The line width in characters is the only state.
 */
package com.ixvaro.escposprinter

import java.io.ByteArrayOutputStream

/** Formatted text to ESC/POS; <qrcode> and <img>HEX</img> tags stand on lines of their own. */
class EscPosPrinter(private val printerNbrCharactersPerLine: Int) {
    fun formattedTextAndCut(text: String): ByteArray {
        // Initialise; code page 16, Windows-1252, holds the Spanish letters.
        val bytes = ByteArrayOutputStream()
        bytes.write(escPos(0x1B, '@'.code, 0x1B, 't'.code, 16))
        for (line in text.split("\n")) {
            // A tag must fill the whole line, with at most one alignment marker before it and only
            // whitespace after it; any other line prints as text, tags included.
            val tag = TAG.matchEntire(line)
            if (tag == null) {
                bytes.write((layOut(line) + "\n").toByteArray(charset("windows-1252")))
                continue
            }
            val (align, name, content) = tag.destructured
            // With no marker, align is the empty string and "LCR".indexOf("") is 0, so the tag is
            // left-aligned; L, C and R give 0, 1 and 2.
            bytes.write(escPos(0x1B, 'a'.code, "LCR".indexOf(align)))
            // An img body must be hex digits, two per byte, forming a complete command; a trailing
            // odd digit is dropped and an empty body sends nothing. Any other tag body becomes a
            // QR code.
            bytes.write(if (name == "img") ByteArray(content.length / 2) { content.substring(2 * it, 2 * it + 2).toInt(16).toByte() } else qrCode(content))
            // Resets to left alignment so that the text lines after the tag are not affected.
            bytes.write(escPos(0x1B, 'a'.code, 0))
        }
        bytes.write(escPos(0x1B, 'd'.code, 3, 0x1D, 'V'.code, 1)) // feed, cut
        return bytes.toByteArray()
    }

    /** One [L], [C] or [R] aligns the line; several make columns. */
    private fun layOut(line: String): String {
        // The lookahead split keeps each marker at the head of its column, and the filter drops
        // the empty piece before a leading marker: "[L]Item[R]1,50" gives "[L]Item" and "[R]1,50".
        val columns = line.split(COLUMN).filter { it.isNotEmpty() }
        val laidOut = StringBuilder()
        columns.forEachIndexed { index, column ->
            val marked = MARKER.matchesAt(column, 0)
            val text = if (marked) column.substring(3) else column
            // Each column owns an equal slice of the line; with 32 characters and two columns, the
            // slices are 0..16 and 16..32.
            val start = index * printerNbrCharactersPerLine / columns.size
            val end = (index + 1) * printerNbrCharactersPerLine / columns.size
            // Unmarked text is placed at its slice's start. "[R]1,50" goes to 32 - 4 = 28, and
            // "[C]Niño" alone goes to (0 + 32 - 4) / 2 = 14.
            val position = when (if (marked) column[1] else 'L') {
                'C' -> (start + end - text.length) / 2
                'R' -> end - text.length
                else -> start
            }
            // Padding is counted from what is already written, so text that overruns its slice
            // pushes the next column right instead of overlapping it; nothing is truncated.
            laidOut.append(" ".repeat(maxOf(0, position - laidOut.length))).append(text)
        }
        return laidOut.toString()
    }

    private fun qrCode(data: String): ByteArray {
        val stored = data.toByteArray()
        // Three GS ( k commands: a setup command, a store of the data with a two-byte
        // little-endian length of its bytes plus three, and a print of the stored symbol. For
        // "hola", the length bytes are 7 and 0. The data is UTF-8, Kotlin's default, unlike text
        // lines.
        return escPos(0x1D, '('.code, 'k'.code, 3, 0, 49, 67, 6, 0x1D, '('.code, 'k'.code, (stored.size + 3) % 256, (stored.size + 3) / 256, 49, 80, 48) +
            stored + escPos(0x1D, '('.code, 'k'.code, 3, 0, 49, 81, 48)
    }

    private companion object {
        val MARKER = Regex("\\[[LCR]]")
        val COLUMN = Regex("(?=\\[[LCR]])")
        /**
         * Group 2 is reused in the closing tag, so <qrcode> must close with </qrcode>; because .*
         * is greedy, the body runs to the last matching close tag.
         */
        val TAG = Regex("(?:\\[([LCR])])?<(qrcode|img)>(.*)</\\2>\\s*")

        /**
         * Each Int keeps only its low eight bits, so -1 becomes 0xFF.
         */
        fun escPos(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    }
}
