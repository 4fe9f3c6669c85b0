/*
 * Screen that offers a subscription. Opening it sets the shared showSubscribeCounter to 0 in
 * memory only. Close and back both finish the screen with the fadeout and slide_up animations.
 * Subscribe opens ParentalActivity, passing the START_FROM_MAIN_SUBSCRIBE_POPUP value under the
 * parental_tag extra, then finishes.
 */
package com.dalratia.video

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class SubscribeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("SubscribeActivity -> onCreate")

        hideSystemBars(AppCompatActivity(), this.window, this.actionBar)

        setContentView(R.layout.activity_subscribe)

        val sharedPrefs = SharedPrefs.getInstance(this)
        // The reset is not written to disk here; it persists only if something later calls save().
        sharedPrefs.showSubscribeCounter = 0
    }

    fun onCloseClick(v: View) {
        println("SubscribeActivity -> onCloseClick")
        finish()

        // Called after finish() so the given animations apply to closing this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.fadeout, R.anim.slide_up)
        }
    }

    fun onSubscribeClick(v: View) {
        println("SubscribeActivity -> onRateClick")

        val intent = Intent(
            this@SubscribeActivity,
            ParentalActivity::class.java
        )
        // The extra carries the enum's value rather than the enum itself, under the key
        // parental_tag.
        intent.putExtra(
            "parental_tag",
            ParentalTag.START_FROM_MAIN_SUBSCRIBE_POPUP.value
        )
        startActivity(intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(0, R.anim.fadein)
        }

        // Finishing after the start replaces the prompt with ParentalActivity, so going back from
        // there skips this screen.
        finish()
    }

    /**
     * Back behaves the same as the close button: the screen finishes with the same animations.
     */
    override fun onBackPressed() {
        println("SubscribeActivity -> onCloseClick")
        finish()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.fadeout, R.anim.slide_up)
        }
    }
}
