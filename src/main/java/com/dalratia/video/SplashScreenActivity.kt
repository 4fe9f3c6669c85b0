/*
 * Startup screen. It hides the system bars, shows the splash layout and loads the stored
 * SharedPrefs values, so later screens read persisted data. After 1.5 seconds it opens
 * MainActivity with a fade and finishes itself.
 */
package com.dalratia.video

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars(AppCompatActivity(), this.window, this.actionBar)

        setContentView(R.layout.activity_splash_screen)

        var user = "user"
        println("SplashScreenActivity -> onCreate")

        // Runs synchronously on the main thread before the delay is posted, so the data is loaded
        // before MainActivity starts.
        SharedPrefs.getInstance(this).load()

        val handler = Handler()
        // The delay is 1500 ms, and both branches of routeToAppropriatePage end in the same
        // launch.
        handler.postDelayed({
            routeToAppropriatePage(user)
        }, 1500)


    }

    private fun routeToAppropriatePage(user: String?) {
        if (user == null) {
            launchActivity()
        } else {
            launchActivity()
        }
    }

    private fun launchActivity() {
        startActivity(Intent(this, MainActivity::class.java))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.fadeout, 0)
        }

        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish()
    }
}
