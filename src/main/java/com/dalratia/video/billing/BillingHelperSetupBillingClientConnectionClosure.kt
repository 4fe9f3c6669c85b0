/*
 * Reacts to the billing client's connection outcome for the helper it wraps. On a successful
 * setup, it starts three jobs: loading SKU details, a purchase query, and a purchase history query
 * run in a coroutine launched on the helper. It skips each job whose matching in-progress flag is
 * already set on the helper. Whatever the outcome, it clears the helper's connecting flag.
 */
package com.dalratia.video.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.launch

/**
 * Connection listener of the BillingHelper's billing client.
 */
class BillingHelperSetupBillingClientConnectionClosure(private val helper: BillingHelper) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The Billing Client is ready.
            println("BillingHelper -> setupBillingClientConnection -> onBillingSetupFinished, billingResult.responseCode == BillingClient.BillingResponseCode.OK")
            // Load SKU details and purchases

            if (!helper.isLoadingDetails){
                helper.loadSKUDetails()
            }
            if (!helper.isUpdatingFromCache){
                helper.queryPurchases()
            }
            if (!helper.isUpdatingFromWeb){
                // Query purchase history in the helper's scope
                helper.launch(block = {
                    helper.queryPurchaseHistory()
                })
            }



        } else {
            println("BillingHelper -> setupBillingClientConnection -> onBillingSetupFinished, billingResult.responseCode !!! = ${billingResult.responseCode}")
        }
        // Runs after both branches, so a failed setup also leaves isClientConnecting false.
        helper.isClientConnecting = false
    }

    override fun onBillingServiceDisconnected() {
        println("BillingHelper -> setupBillingClientConnection -> onBillingServiceDisconnected")
        // A lost connection resets the flag just as a finished setup does.
        helper.isClientConnecting = false
    }

}
