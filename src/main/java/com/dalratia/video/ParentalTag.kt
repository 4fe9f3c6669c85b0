/*
 * Int codes for how ParentalActivity was opened, sent as the "parental_tag" extra.
 */
package com.dalratia.video

enum class ParentalTag(val value : Int) {
    START_FROM_MAIN_MENU(0),
    START_FROM_MAIN_SUBSCRIBE_POPUP(1),
    START_FROM_RATE_US_POPUP(2)
}
