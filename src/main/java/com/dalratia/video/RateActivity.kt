/*
 * Shows the rate-us screen and resets the stored rate counter each time it is created. From here
 * the user can close the screen or go on to ParentalActivity. A back press works the same as
 * closing, including the log line and the animation.
 */
package com.dalratia.video

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class RateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        System.out.println("RateActivity -> onCreate")
        hideSystemBars(AppCompatActivity(), window, actionBar)
        setContentView(R.layout.activity_rate)
        // rateCounter goes back to 0 each time this screen is created.
        SharedPrefs.getInstance(this).rateCounter = 0
    }

    fun onCloseClick(v : View) {
        System.out.println("RateActivity -> onCloseClick")
        finish()
        // Calling overridePendingTransition right after finish sets the exit animation, and only
        // on API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) overridePendingTransition(R.anim.fadeout, R.anim.slide_up)
    }

    fun onRateClick(v : View) {
        System.out.println("RateActivity -> onRateClick")
        val intent = Intent(this, ParentalActivity::class.java)
        // Tells ParentalActivity that it was opened from the rate popup.
        intent.putExtra("parental_tag", ParentalTag.START_FROM_RATE_US_POPUP.value)
        startActivity(intent)
        // An enter animation of 0 means ParentalActivity appears without one, while this screen
        // leaves with fadein.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) overridePendingTransition(0, R.anim.fadein)
        finish()
    }

    override fun onBackPressed() {
        System.out.println("RateActivity -> onCloseClick")
        finish()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) overridePendingTransition(R.anim.fadeout, R.anim.slide_up)
    }
}
