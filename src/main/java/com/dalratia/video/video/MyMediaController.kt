package com.dalratia.video.video

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import com.dalratia.video.R

class MyMediaController(context: Context) : FrameLayout(context) {

    interface MediaPlayerControl {
        fun canPause(): Boolean
        fun canSeekBackward(): Boolean
        fun canSeekForward(): Boolean
        fun getBufferPercentage(): Int
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(pos: Int)
        fun isPlaying(): Boolean
        fun isFullScreen(): Boolean
        fun toggleFullScreen()
    }

    private var player: MediaPlayerControl? = null
    private var playPauseButton: ImageButton? = null

    fun setMediaPlayer(player: MediaPlayerControl) {
        this.player = player
    }

    fun setAnchorView(view: ViewGroup) {
        println("MyMediaController -> setAnchorView")
        (parent as? ViewGroup)?.removeView(this)
        if (playPauseButton == null) {
            LayoutInflater.from(context).inflate(R.layout.media_controller, this, true)
            playPauseButton = findViewById(R.id.mediaControllerPlayPause)
            playPauseButton?.setOnClickListener { customPlayPause() }
        }
        view.addView(this, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun customPlayPause() {
        val p = player ?: return
        if (p.isPlaying()) p.pause() else p.start()
        println("MyMediaController -> customPlayPause, isPlaying=${p.isPlaying()}")
        playPauseButton?.setImageResource(
            if (p.isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }
}
