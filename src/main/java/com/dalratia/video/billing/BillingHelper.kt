/*
 * Wraps a Google Play BillingClient around a single subscription product. It connects to the
 * client, loads the product's details, starts the purchase flow and records confirmed
 * subscriptions in SharedPrefs. update() is the entry point that moves through these stages, and
 * the busy flags stop it from starting a request that is already running. Purchase results arrive
 * through onPurchasesUpdated, which launches handlePurchase; confirmed purchases store a timestamp
 * and isSubscribed = 1, then get acknowledged. coroutineHolder must be assigned before any launch,
 * because coroutineContext reads it.
 */
package com.dalratia.video.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.dalratia.video.R
import com.dalratia.video.SharedPrefs
import com.dalratia.video.SingletonHolder
import java.util.ArrayList
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingHelper internal constructor(val context: Context) : PurchasesUpdatedListener,
    CoroutineScope {

    /**
     * Holds exactly one product ID. skuList[0] is the value every purchase's sku is compared
     * against.
     */
    private val skuList: List<String> =
        listOf(context.resources.getString(R.string.month_subsription_01))
    /**
     * Invoked with true after details load with an OK code, and with false for any other code. The
     * default does nothing.
     */
    var onSKuUpdated: ((Boolean) -> Unit) = {}
    /**
     * Invoked with true for a purchase in PURCHASED state, and with false on cancel or any error
     * result.
     */
    var onPurchased: ((Boolean) -> Unit) = {}
    /**
     * Every launch in this class reads coroutineContext, so launching before this is assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var coroutineHolder: CoroutineContext
    override val coroutineContext: CoroutineContext
        get() = coroutineHolder

    /**
     * Set just before startConnection, so update() does not begin a second connection while one is
     * pending.
     */
    var isClientConnecting = false
    var isLoadingDetails = false
    var isUpdatingFromCache = false
    var isUpdatingFromWeb = false
    var isPurchasing = false
    /**
     * Stays empty until a details query succeeds. update() treats a count of 0 as "details not
     * loaded yet".
     */
    var skuDetailsList: List<SkuDetails> = ArrayList<SkuDetails>()
    /**
     * setListener(this) routes every purchase result, including those from startBillingFlow, to
     * onPurchasesUpdated.
     */
    var billingClient: BillingClient =
        BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    init {
        println("BillingHelper -> init")
    }

    companion object : SingletonHolder<BillingHelper, Context>(BillingHelperCompanionClosure)

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        println("BillingHelper -> onPurchasesUpdated")

        /**
         * An OK code with a null list does not match here or the cancel branch, so it ends in the
         * else branch and reports false.
         */
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                println("BillingHelper -> onPurchasesUpdated purchase.sku=${purchase.sku}")
                // Each purchase gets its own coroutine because handlePurchase suspends and this
                // listener does not.
                launch { handlePurchase(purchase) }
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            println("BillingHelper -> onPurchasesUpdated -> BillingResponseCode.USER_CANCELED")
            onPurchased.invoke(false)
        } else {
            // Handle any other error codes.
            println("BillingHelper -> onPurchasesUpdated -> ERROR")
            onPurchased.invoke(false)
        }
    }

    suspend fun handlePurchase(purchase: Purchase) {
        println("BillingHelper -> handlePurchase")
        // Pending purchases, allowed by enablePendingPurchases, skip this branch and trigger no
        // callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Fires for any purchased product, before the product ID is checked.
            onPurchased.invoke(true)
            if (purchase.sku == skuList[0]) {
                println("BillingHelper -> handlePurchase -> user just purchased!")
                SharedPrefs.getInstance(context)
                    .milisIAPconfirmed = Calendar.getInstance().timeInMillis
                SharedPrefs.getInstance(context).isSubscribed = 1

                // Launched separately, so saving the subscription state does not wait on the
                // acknowledgement.
                launch { acknowledgePurchase(purchase) }

            }
        }
    }

    fun setupBillingClientConnection() {
        println("BillingHelper -> setupBillingClientConnection")
        isClientConnecting = true
        // The connection outcome is handled by the closure, which receives this helper.
        billingClient.startConnection(BillingHelperSetupBillingClientConnectionClosure(this))
    }

    fun loadSKUDetails() {
        // When the client is not ready, this only logs: the flag stays false and no callback
        // fires.
        if (billingClient.isReady) {
            isLoadingDetails = true
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            billingClient.querySkuDetailsAsync(
                params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: MutableList<SkuDetails>?
                    ) {
                        // Process the result.
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            println("BillingHelper -> querySkuDetailsAsync, responseCode: ${billingResult.responseCode}, _skuDetailsList.count()=${skuDetailsList!!.count()}")

                            // The listener parameter shadows the property, so the qualified name
                            // is needed to store into the helper's field.
                            this@BillingHelper.skuDetailsList = skuDetailsList
                            for (sku in this@BillingHelper.skuDetailsList) {
                                println("BillingHelper -> sku.title=${sku.title}, sku.price=${sku.price}")
                            }

                            isLoadingDetails = false
                            onSKuUpdated.invoke(true)

                        } else {
                            // Handle other codes
                            println("BillingHelper -> Can't querySkuDetailsAsync, responseCode: ${billingResult.responseCode}")
                            isLoadingDetails = false
                            onSKuUpdated.invoke(false)
                        }
                    }
                })
        } else {
            println("BillingHelper -> Billing Client not ready")
        }
    }

    fun startBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        println("BillingHelper -> startBillingFlow")
        // The purchase outcome is not read from the return value; it arrives later in
        // onPurchasesUpdated.
        val sdkFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

        val responseCode = billingClient.launchBillingFlow(activity, sdkFlowParams)
    }

    fun queryPurchases() {
        println("BillingHelper -> queryPurchases")
        if (!billingClient.isReady) return

        isUpdatingFromCache = true
        // Reads the subscriptions cached by the Play Store app synchronously, so the flag is
        // cleared before this method returns.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // Both a null list and an empty list take the else branch.
        if (purchasesResult?.purchasesList != null && purchasesResult?.purchasesList!!.size > 0) {
            println("BillingHelper -> queryPurchases -> have some purchases")
            for (p in purchasesResult.purchasesList!!) {
                if (p.sku == skuList[0]) {
                    println("BillingHelper -> queryPurchases -> user subscription confirmed")
                    SharedPrefs.getInstance(context)
                        .milisIAPconfirmed = Calendar.getInstance().timeInMillis
                    SharedPrefs.getInstance(context).isSubscribed = 1
                    // Called again on each refresh; acknowledgePurchase makes no call for a
                    // purchase already acknowledged.
                    launch { acknowledgePurchase(p) }
                }
            }
            isUpdatingFromCache = false
        } else {
            println("BillingHelper -> queryPurchases -> have no purchases")
            isUpdatingFromCache = false
        }

    }

    suspend fun queryPurchaseHistory() {
        if (!billingClient.isReady) return
        isUpdatingFromWeb = true
        // Runs the suspending history query on the IO dispatcher, and the flag is cleared once it
        // returns.
        val purchasesResult = withContext(Dispatchers.IO) {
            billingClient.queryPurchaseHistory(BillingClient.SkuType.SUBS)
        }
        isUpdatingFromWeb = false
    }

    suspend fun acknowledgePurchase(purchase: Purchase) {
        println("BillingHelper -> acknowledgePurchase -> purchase.sku= ${purchase.sku}")
        if (!billingClient.isReady) return

        // Only purchases that are completed and not yet acknowledged are sent to the client.
        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .setDeveloperPayload(purchase.developerPayload)
            val billingResult = withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build()
                )
            }
        }

    }

    /**
     * Example: the first call with a disconnected client starts the connection. After connecting,
     * a call with no details loads them only. Every later call refreshes details, cached purchases
     * and history, skipping any of these still in flight.
     */
    fun update() {
        println("BillingHelper -> update")
        // If the client is not ready but already connecting, control reaches the next branch, and
        // loadSKUDetails then only logs.
        if (!billingClient.isReady && !isClientConnecting) {
            setupBillingClientConnection()
        } else if (!isLoadingDetails && skuDetailsList.count() == 0) {
            loadSKUDetails()
        } else {
            // Details are queried again on every call that gets here unless a query is running.
            if (!isLoadingDetails) loadSKUDetails()
            if (!isUpdatingFromCache) queryPurchases()
            if (!isUpdatingFromWeb) launch { queryPurchaseHistory() }
        }
    }
}
