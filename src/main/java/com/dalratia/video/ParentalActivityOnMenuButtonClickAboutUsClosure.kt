/*
 * Wraps one ParentalActivity as a readable and writable reference to its fragmentAboutUs property.
 * get and set cast the stored receiver back to ParentalActivity and use the property directly.
 * getOwner, name and getSignature describe the property for reflection.
 */
package com.dalratia.video

import com.dalratia.video.fragments.FragmentAboutUs
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ParentalActivityOnMenuButtonClickAboutUsClosure(activity: ParentalActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as ParentalActivity).fragmentAboutUs
    }

    /**
     * The cast to a non-null FragmentAboutUs throws on null or on any other type.
     */
    override fun set(value: Any?) {
        (receiver as ParentalActivity).fragmentAboutUs = value as FragmentAboutUs
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ParentalActivity::class.java)
    }

    override val name: String get() {
        return "fragmentAboutUs"
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns FragmentAboutUs.
     */
    override fun getSignature(): String {
        return "getFragmentAboutUs()Lcom/dalratia/video/fragments/FragmentAboutUs;"
    }
}
