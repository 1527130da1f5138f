/*
 * Prints console messages, either plain or inside an equals-sign banner that ends with "start" or
 * "end".
 */
package com.teldafen.analysis

object BeautyLog {

    fun log(name: String, start: Boolean) {
        println("==================== $name ${if (start) "start" else "end"} ====================")
    }

    fun log(message: String) {
        println(message)
    }
}
