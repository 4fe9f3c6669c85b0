/*
 * Wraps one ParentalActivity as a readable and writable reference to its fragmentPurchase
 * property. get and set cast the stored receiver back to ParentalActivity and use the property
 * directly. getOwner, name and getSignature describe the property for reflection.
 */
package com.dalratia.video

import com.dalratia.video.fragments.FragmentPurchase
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ParentalActivityOnMenuButtonClickPurchaseClosure(activity: ParentalActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as ParentalActivity).fragmentPurchase
    }

    /**
     * The cast to a non-null FragmentPurchase throws on null or on any other type.
     */
    override fun set(value: Any?) {
        (receiver as ParentalActivity).fragmentPurchase = value as FragmentPurchase
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ParentalActivity::class.java)
    }

    override val name: String get() {
        return "fragmentPurchase"
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns FragmentPurchase.
     */
    override fun getSignature(): String {
        return "getFragmentPurchase()Lcom/dalratia/video/fragments/FragmentPurchase;"
    }
}
