/*
 * Callback taking a boolean that only prints a purchase log message.
 */
package com.dalratia.video

object VideoActivityOnResumeClosure : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        println("VideoActivity -> onPurchased")
    }
}
