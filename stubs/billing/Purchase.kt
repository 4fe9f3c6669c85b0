// Stand-in for Google Play Billing (a store service that can't be had here; Maven Central serves only billing 4.0+, whose API differs).
package com.android.billingclient.api

class Purchase(
    val sku: String,
    val purchaseState: Int,
    val purchaseToken: String,
    val developerPayload: String
) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val title: String, val price: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder {
        private var skusList: List<String> = emptyList()
        private var skuType = ""

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { skuType = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder {
        private lateinit var skuDetails: SkuDetails

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String, val developerPayload: String) {

    class Builder {
        private var purchaseToken = ""
        private var developerPayload = ""

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun setDeveloperPayload(developerPayload: String): Builder = apply { this.developerPayload = developerPayload }

        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(purchaseToken, developerPayload)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
