/*
 * Boolean callback that ignores its argument; invoking it does nothing.
 */
package com.dalratia.video.billing

object BillingHelperOnSKuUpdatedClosure : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {}
}
