package com.dalratia.video

import android.app.ActionBar
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity

@Suppress("DEPRECATION", "UNUSED_PARAMETER")
fun hideSystemBars(activity: AppCompatActivity, window: Window, actionBar: ActionBar?) {
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
    actionBar?.hide()
}
