/*
 * Reads every key once, at construction, into plain fields. The private extensions below treat an
 * absent key and a JSON null alike.
 */
package com.ixvaro.async

import com.facebook.react.bridge.ReadableMap

/** A print request from JavaScript; a missing key takes the default of a common 58 mm printer. */
class Configs(map: ReadableMap) {
    val type = map.string("type")
    val text = map.string("text")
    val textQr = map.string("textQr")
    val address = map.string("address")
    val port = map.int("port", 9100)
    val timeout = map.int("timeout", 30000)
    val printerDpi = map.int("printerDpi", 203)
    val printerNbrCharactersPerLine = map.int("printerNbrCharactersPerLine", 32)
    val imageMaxHeight = map.int("imageMaxHeight", 0)
    /**
     * The width is read as a double because JavaScript numbers arrive as doubles; 48 mm is the
     * default printable width.
     */
    val printerWidthMM = if (map.has("printerWidthMM")) map.getDouble("printerWidthMM").toFloat() else 48f

    companion object {
        const val BLT = "BLT"
        const val TCP = "TCP"
        const val USB = "USB"
    }
}

/**
 * False for absent and for null keys, so getString and getInt below never read a null.
 */
private fun ReadableMap.has(key: String) = hasKey(key) && !isNull(key)

/**
 * A null string also becomes empty, so a missing type matches none of BLT, TCP or USB.
 */
private fun ReadableMap.string(key: String) = if (has(key)) getString(key) ?: "" else ""

private fun ReadableMap.int(key: String, default: Int) = if (has(key)) getInt(key) else default
