/*
 * A single shared callback that logs one line and ignores its skuUpdated flag.
 */
package com.dalratia.video

internal object ParentalActivityOnResumeClosure : Function1<Boolean, Unit> {
    override fun invoke(skuUpdated: Boolean) {
        System.out.println("ParentalActivity -> onSKuUpdated")
    }
}
