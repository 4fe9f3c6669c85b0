/*
 * Shows the purchase screen and, on every resume, fills in the price of the first product held by
 * the BillingHelper instance through a formatted string resource. With no context or no product
 * details, the price text is left as the layout set it.
 */
package com.dalratia.video.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalratia.video.R
import com.dalratia.video.billing.BillingHelper
import kotlinx.android.synthetic.main.fragment_purchase_layout.view.*

class FragmentPurchase : Fragment() {

    val TAG = "purchase_fragment"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_purchase_layout, container, false)
    }

    override fun onStart() {
        super.onStart()
    }

    @SuppressLint("StringFormatMatches")
    override fun onResume() {
        super.onResume()

        val parentContext = this.context

        // context is null while the fragment is not attached, and getInstance needs one.
        if (parentContext != null)
        {
            // The list can be empty until product details are loaded; only its first entry is
            // shown.
            if (BillingHelper.getInstance(parentContext).skuDetailsList.size > 0) {

                val str = String.format(resources.getString(R.string.purchase_price_mask),
                        BillingHelper.getInstance(parentContext).skuDetailsList[0].price)

                view!!.pricePurchaseFragmentTextView.text = str
            }
        }
    }
}
