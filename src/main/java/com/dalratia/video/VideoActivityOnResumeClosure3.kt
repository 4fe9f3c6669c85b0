package com.dalratia.video

object VideoActivityOnResumeClosure3 : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        println("VideoActivity -> onPurchased")
    }
}
