/*
 * Wraps one ParentalActivity as a readable and writable reference to its fragmentOtherApps
 * property. get and set cast the stored receiver back to ParentalActivity and use the property
 * directly. getOwner, name and getSignature describe the property for reflection.
 */
package com.dalratia.video

import com.dalratia.video.fragments.FragmentOtherApps
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ParentalActivityOnMenuButtonClickOtherAppsClosure(activity: ParentalActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as ParentalActivity).fragmentOtherApps
    }

    /**
     * The cast to a non-null FragmentOtherApps throws on null or on any other type.
     */
    override fun set(value: Any?) {
        (receiver as ParentalActivity).fragmentOtherApps = value as FragmentOtherApps
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ParentalActivity::class.java)
    }

    override val name: String get() {
        return "fragmentOtherApps"
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns FragmentOtherApps.
     */
    override fun getSignature(): String {
        return "getFragmentOtherApps()Lcom/dalratia/video/fragments/FragmentOtherApps;"
    }
}
