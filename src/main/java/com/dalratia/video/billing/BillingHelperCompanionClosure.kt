/*
 * Factory function that builds a BillingHelper for the given Context.
 */
package com.dalratia.video.billing

import android.content.Context

object BillingHelperCompanionClosure : (Context) -> BillingHelper {
    override fun invoke(p1: Context): BillingHelper {
        return BillingHelper(p1)
    }
}
