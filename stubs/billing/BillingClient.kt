// Stand-in for Google Play Billing (a store service that can't be had here; Maven Central serves only billing 4.0+, whose API differs).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Billing client of the 2.x API as the app calls it; its store is [PlayStoreStandIn].
 */
class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    private val mainHandler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }

    fun startConnection(listener: BillingClientStateListener) {
        println("BillingClient -> startConnection")
        mainHandler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        println("BillingClient -> querySkuDetailsAsync skusList=${params.skusList}")
        val skuDetailsList = PlayStoreStandIn.skuDetailsFor(params.skusList)
        mainHandler.post {
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), skuDetailsList)
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        println("BillingClient -> launchBillingFlow sku=${params.skuDetails.sku}")
        mainHandler.post {
            val purchase = PlayStoreStandIn.completeFlow(params.skuDetails.sku)
            if (purchase != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        println("BillingClient -> queryPurchases skuType=$skuType")
        return Purchase.PurchasesResult(PlayStoreStandIn.ownedPurchases())
    }
}

class BillingResult(val responseCode: Int)

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}
