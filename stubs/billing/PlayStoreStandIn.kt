// Stand-in for Google Play Billing (a store service that can't be had here; Maven Central serves only billing 4.0+, whose API differs).
package com.android.billingclient.api

import java.util.UUID

/**
 * The store behind the stand-in BillingClient, process-wide. By default it answers unpaid:
 * no product offered, no purchase owned, every billing flow ends as USER_CANCELED.
 * Only a test's own call changes that; tests call [reset] to go back to the default.
 */
object PlayStoreStandIn {

    private val offeredPrices = LinkedHashMap<String, String>()
    private val owned = ArrayList<Purchase>()
    private var isNextFlowPurchased = false

    @Synchronized
    fun offerProduct(sku: String, price: String) {
        println("PlayStoreStandIn -> offerProduct sku=$sku, price=$price")
        offeredPrices[sku] = price
    }

    @Synchronized
    fun purchaseOnNextFlow() {
        println("PlayStoreStandIn -> purchaseOnNextFlow")
        isNextFlowPurchased = true
    }

    @Synchronized
    fun reset() {
        println("PlayStoreStandIn -> reset")
        offeredPrices.clear()
        owned.clear()
        isNextFlowPurchased = false
    }

    @Synchronized
    internal fun skuDetailsFor(skus: List<String>): MutableList<SkuDetails> {
        val skuDetailsList = ArrayList<SkuDetails>()
        for (sku in skus) {
            val price = offeredPrices[sku] ?: continue
            skuDetailsList.add(SkuDetails(sku, "Subscription $sku", price))
        }
        return skuDetailsList
    }

    @Synchronized
    internal fun completeFlow(sku: String): Purchase? {
        if (!isNextFlowPurchased) {
            println("PlayStoreStandIn -> completeFlow -> USER_CANCELED")
            return null
        }
        isNextFlowPurchased = false
        val purchase = Purchase(sku, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), "")
        owned.add(purchase)
        println("PlayStoreStandIn -> completeFlow -> purchased sku=$sku")
        return purchase
    }

    @Synchronized
    internal fun ownedPurchases(): List<Purchase> = ArrayList(owned)

    @Synchronized
    internal fun acknowledge(purchaseToken: String): Boolean {
        val purchase = owned.firstOrNull { it.purchaseToken == purchaseToken } ?: return false
        purchase.isAcknowledged = true
        return true
    }
}
