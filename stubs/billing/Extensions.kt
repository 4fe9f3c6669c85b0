// Stand-in for Google Play Billing (a store service that can't be had here; Maven Central serves only billing 4.0+, whose API differs).
package com.android.billingclient.api

class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<Purchase>?)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    println("BillingClient -> acknowledgePurchase purchaseToken=${params.purchaseToken}")
    if (PlayStoreStandIn.acknowledge(params.purchaseToken)) {
        return BillingResult(BillingClient.BillingResponseCode.OK)
    }
    return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
}

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult {
    println("BillingClient -> queryPurchaseHistory skuType=$skuType")
    return PurchaseHistoryResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        PlayStoreStandIn.ownedPurchases()
    )
}
