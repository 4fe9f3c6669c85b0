/*
 * Boolean callback whose invocation ignores its argument and does nothing.
 */
package com.dalratia.video.billing

object BillingHelperOnPurchasedClosure : (Boolean) -> Unit{
    override fun invoke(p1: Boolean) {

    }

}
