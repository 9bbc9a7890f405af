/*
 * Reports a print task's outcome: resolve on success, or rejected with an error map.
 */
package com.ixvaro.async

import com.facebook.react.bridge.WritableMap

interface CallbackPrint {
    fun resolve()

    fun rejected(params: WritableMap)
}
