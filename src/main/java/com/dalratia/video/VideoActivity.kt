/*
 * Plays one video from the list held in SharedPrefs on a SurfaceView, draws its progress as a
 * colored bar, and shows a watched panel with replay, next and close buttons when the video ends.
 * onCreate builds the MediaPlayer, sets its data source and starts a 200 ms polling loop;
 * surfaceCreated attaches the display and calls prepareAsync; onPrepared starts playback, or, if
 * the activity is paused, leaves that to onResume. isPrepared gates progress drawing and
 * play/pause taps, and it is cleared when the watched panel appears. The activity is also the
 * MyMediaController.MediaPlayerControl, forwarding each call to player, so the controller drives
 * the same player.
 */
package com.dalratia.video

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import com.dalratia.video.billing.BillingHelper
import com.dalratia.video.notifications.NotificationUtils
import com.dalratia.video.video.MyMediaController
import java.io.IOException

class VideoActivity : AppCompatActivity(), SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MyMediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,View.OnClickListener {

    /**
     * The bar color is blended from this orange to the green below as progress goes from 0 to 1.
     */
    val startProgressColor = Color.parseColor("#F7AB00")
    val endProgressColor = Color.parseColor("#608E36")

    /**
     * Set by doOnPrepared and by Replay, cleared by showVideoWatchedView; updateProgress,
     * setVideoProgress, onClick, onPause and onResume all check it.
     */
    var isPrepared = false
    var player: MediaPlayer? = null

    // plays the crowd sound when a video has been watched
    var mPlayer: MediaPlayer? = null

    var controller: MyMediaController? = null
    var pos = 0
    /**
     * Set when onPrepared fires while the activity is paused, so onResume runs doOnPrepared
     * instead of playback starting in the background.
     */
    private var afterPreparedOnResume:Boolean = false
    var isPaused:Boolean = false



    override fun onCreate(savedInstanceState: Bundle?) {
        println("VideoActivity -> onCreate -> ")
        super.onCreate(savedInstanceState)


        hideSystemBars(AppCompatActivity(),window, this.actionBar)
        setContentView(R.layout.activity_video)

        // A negative counter is left as it is; otherwise each opening of this screen adds one.
        if (SharedPrefs.getInstance(this).rateCounter >= 0) {
            SharedPrefs.getInstance(this).rateCounter += 1
        }

        val surface = findViewById<SurfaceView>(R.id.videoSurface)
        val surfaceHolder = surface.holder

        findViewById<SurfaceView>(R.id.videoSurface).setOnClickListener(this)



        surfaceHolder.addCallback(this)
        mPlayer = MediaPlayer.create(this, R.raw.crowd)
        player = MediaPlayer()
        player!!.setOnVideoSizeChangedListener { mediaPlayer, width, height ->
            setFitToFillAspectRatio(
                mediaPlayer,
                width,
                height
            )
        }
        controller = MyMediaController(this)

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Index into videoListData.items; it defaults to 0 when the extra is absent, and
        // tryToPlayNextVideo moves it on later.
        pos = intent.getIntExtra("position", 0)


        // The URL is videoPrefix plus the item's url; preparing waits for surfaceCreated, because
        // the player needs a display first.
        resetPlayerDataSource(SharedPrefs.getInstance(this).videoListData.videoPrefix+ SharedPrefs.getInstance(this).videoListData.items[pos].url)


        // Starts the progress loop, which keeps rescheduling itself until player is null.
        Handler().postDelayed({ updateProgress() }, 200)

    }

    /**
     * Scales the surface to the screen's width for wide video, or to its height for tall or square
     * video, keeping the aspect ratio. Example: 1920x1080 video on a 1080 px wide screen gives a
     * height of 1080*1080/1920 = 607; 720x1280 on a 2000 px tall screen gives a width of
     * 2000*720/1280 = 1125. Multiplying before dividing keeps integer precision.
     */
    private fun setFitToFillAspectRatio(mp: MediaPlayer?, videoWidth: Int, videoHeight: Int) {
        if (mp == null || videoWidth == 0 || videoHeight == 0)  // size not known yet, or no video
            return

        val screenWidth = windowManager.defaultDisplay.width
        val screenHeight = windowManager.defaultDisplay.height
        val surfaceView = findViewById<SurfaceView>(R.id.videoSurface)
        val layoutParams = surfaceView.layoutParams

        if (videoWidth > videoHeight) {
            // landscape
            layoutParams.width = screenWidth
            layoutParams.height = screenWidth * videoHeight / videoWidth
        } else {
            // portrait
            layoutParams.width = screenHeight * videoWidth / videoHeight
            layoutParams.height = screenHeight

        }


        surfaceView.layoutParams = layoutParams
    }

    /**
     * Draws only while the video is prepared and playing, so the bar holds still when paused or
     * finished; doOnClose and onDestroy set player to null, which ends the loop.
     */
    private fun updateProgress() {
        println("VideoActivity -> updateProgress -> ")
        if (player == null)
            return
        if (isPrepared) {
            if (player?.isPlaying == true) {
                setVideoProgress()
            }
        }

        Handler().postDelayed({ updateProgress() }, 200)

    }

    /**
     * Progress is position over duration, clamped to 1, and it stays 0 when not prepared, which
     * empties the bar. Example: 30000 ms of 120000 ms gives 0.25; with a 400 px back bar the front
     * gets 300 px of right padding, so 100 px show, tinted a quarter of the way from orange to
     * green.
     */
    private fun setVideoProgress() {
        println("VideoActivity -> setVideoProgress -> ")
        var current = 0F
        if (isPrepared) {
            val position = player!!.currentPosition.toFloat()
            val duration = player!!.duration.toFloat()
            if (duration != 0F) {
                current = position / duration
            }
            if (current > 1) {
                current = 1F
            }
        }

        println("VideoActivity -> setVideoProgress, current = $current")

        val progressBarFront=findViewById<ImageView>(R.id.progressBarFront)
        progressBarFront.setPadding(
            0,
            0,
            ((1 - current) * findViewById<ImageView>(R.id.progressBarBack).width).toInt(),
            0
        )

        progressBarFront.setColorFilter(ColorUtils.blendARGB(startProgressColor, endProgressColor, current))


    }

    override fun onClick(v:View) {
        println("VideoActivity -> onClick")
        // Any click first stops the crowd sound that the watched panel started.
        if (mPlayer?.isPlaying!!) {  // stop the crowd sound on any click
            mPlayer?.stop()
        }
        when (v.id) {

            R.id.closeVideoButton -> {
                doOnClose()
            }

            R.id.buttonVideoWatchedClose -> {    // same as close
                doOnClose()
            }


            // The player still holds the finished video, so replay only marks it prepared again,
            // rewinds to 0 and starts; setVideoProgress runs while isPrepared is still false,
            // which empties the bar.
            R.id.buttonVideoWatchedReplay -> {
                println("VideoActivity -> Replay")
                setVideoProgress()
                hideVideoWatchedView()
                isPrepared = true
                 player?.seekTo(0)
                 player?.start()
            }

            R.id.buttonVideoWatchedNext -> {
                println("VideoActivity -> Next")
                hideVideoWatchedView()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                tryToPlayNextVideo()
            }

            else -> {
                // Taps anywhere else, such as on the surface, toggle play/pause through the
                // controller, but only once the video is prepared.
                if (!isPrepared) {
                    return
                }
                controller!!.customPlayPause()
            }

        }


    }

    /**
     * Moves to the next item, wrapping to 0 past the end; without a subscription only indexes 0 to
     * 2 play. Example: with 10 items and no subscription, pos 2 becomes 3 and is reset to 0; with
     * a subscription, pos 9 becomes 10 and wraps to 0. The call below runs while isPrepared is
     * false, so the bar empties.
     */
    private fun tryToPlayNextVideo() {
        println("VideoActivity -> tryToPlayNextVideo")
        setVideoProgress()
        pos += 1
        if (pos >= SharedPrefs.getInstance(this).videoListData.items.size)
            pos = 0

        // if not subscribed, play only first three items

        if (pos >= 3 && SharedPrefs.getInstance(this).isSubscribed != 1){
            pos = 0
        }
        val url =
            SharedPrefs.getInstance(this).videoListData.videoPrefix + SharedPrefs.getInstance(
                this
            ).videoListData.items[pos].url

        if (player?.isPlaying!!) {
            player?.stop()
        }
        // reset returns the player to its idle state, which setDataSource requires; prepareAsync
        // is called here because the surface already exists and surfaceCreated will not fire
        // again.
        player?.reset()
        resetPlayerDataSource(url)
        try {
            player?.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }


    }

    /**
     * Listeners are registered again on each call; any failure is only printed, so the player can
     * be left without a source.
     */
    private fun resetPlayerDataSource(url: String) {
        try {
            println("VideoActivity -> resetPlayerDataSource -> url = $url")
            player?.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player?.setDataSource(url)
            player?.setOnPreparedListener(this)
            player?.setOnCompletionListener(this)
            player?.setOnErrorListener(this)

        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        println("VideoActivity -> surfaceChanged")

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        println("VideoActivity -> surfaceDestroyed")
    }

    /**
     * setDisplay rebinds each new surface to the player; prepare is only requested before the
     * first prepare finishes.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        println("VideoActivity -> surfaceCreated")

        player?.setDisplay(holder)
        if (!isPrepared) {
            player?.prepareAsync()
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        println("VideoActivity -> onPrepared")

        if (isPaused){
            afterPreparedOnResume = true
        }else{
            doOnPrepared()
        }

    }

    /**
     * Anchors the controller to its container, hides the spinner and starts playback;
     * afterPreparedOnResume is cleared so onResume does not run this again.
     */
    private fun doOnPrepared(){
        afterPreparedOnResume = false
        controller?.setMediaPlayer(this)
        controller?.setAnchorView(findViewById<ViewGroup>(R.id.videoSurfaceContainerForController))
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        isPrepared = true
        player?.start()
    }
    override fun onCompletion(mp: MediaPlayer) {
        println("VideoActivity -> onCompletion")
        // The item id goes into doneItems only once; pos goes into justWatchedIndexes only the
        // first time that id is recorded.
        if (!SharedPrefs.getInstance(this).doneItems.contains(SharedPrefs.getInstance(this).videoListData.items[pos].id)) {  // to ignore duplicates
            SharedPrefs.getInstance(this).doneItems.add(SharedPrefs.getInstance(this).videoListData.items[pos].id)
            SharedPrefs.getInstance(this).justWatchedIndexes.add(pos)
        }
        showVideoWatchedView()
        println("VideoActivity -> onCompletion -> player?.currentPosition= ${player?.currentPosition}")
        val resumePosition = player?.currentPosition ?: 0
        player?.seekTo(resumePosition)

    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        println("VideoActivity -> onError")
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        return true
    }

    private fun showVideoWatchedView() {
        // Clearing isPrepared stops progress drawing and makes surface taps do nothing while the
        // panel shows.
        isPrepared = false
        mPlayer?.start()
        val videoWatchedView = findViewById<ConstraintLayout>(R.id.videoWatchedView)
        videoWatchedView.visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.videoWatchedView).invalidate()
    }

    private fun hideVideoWatchedView() {
        val videoWatchedView = findViewById<ConstraintLayout>(R.id.videoWatchedView)
        videoWatchedView.visibility = View.GONE
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    /**
     * No buffering percentage is reported; this always returns 0.
     */
    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun start() {
        println("VideoActivity -> start")
        player?.start()
    }

    override fun pause() {
        player?.pause()
    }

    override fun getDuration(): Int {
        return player?.duration ?: 0
    }

    override fun getCurrentPosition(): Int {
        return player?.currentPosition ?: 0
    }

    override fun seekTo(pos: Int) {
        player?.seekTo(pos)
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    override fun isFullScreen(): Boolean {
        // Full screen here means the requested orientation is landscape; toggleFullScreen flips
        // between landscape and portrait.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun toggleFullScreen() {
        if (isFullScreen()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        Toast.makeText(applicationContext, "Toggle Full", Toast.LENGTH_SHORT).show()
    }

	
	override fun onResume() {
        super.onResume()
        isPaused = false

        SharedPrefs.getInstance(this).checkIfSubscriptionExpired()
        hideSystemBars(AppCompatActivity(),window, this.actionBar)

        NotificationUtils().cancelAlarm(this)

        // resuming when paused
        println("VideoActivity -> onResume -> player?.currentPosition= ${player?.currentPosition}")

        // Finishes a prepare that completed while paused; otherwise a prepared player is seeked to
        // its own current position.
        if (afterPreparedOnResume) {
            doOnPrepared()
        }
        else {
            if (isPrepared) {
                val resumePosition = player?.currentPosition ?: 0
                player?.seekTo(resumePosition)
            }
        }

        BillingHelper.getInstance(this).onSKuUpdated = {
            println("VideoActivity -> onSKuUpdated")
        }

        BillingHelper.getInstance(this).onPurchased = VideoActivityOnResumeClosure
    }

    override fun onPause() {
        super.onPause()
        println("VideoActivity -> onPause")
        isPaused = true
        // A notification is scheduled while the screen is away, then cancelled again in onResume;
        // the prefs are saved on each pause.
        NotificationUtils().scheduleNotification(this)
        SharedPrefs.getInstance(this).save()


        // Pausing goes through the controller rather than the player directly.
        if (isPrepared) {
            if (player?.isPlaying == true) {
                controller?.customPlayPause()
            }
        }
    }

    /**
     * super is never called, so back leaves the screen only when the watched panel is showing;
     * otherwise it pauses playback if it is playing.
     */
    override fun onBackPressed() {
        // back button is pressed
        val videoWatchedView = findViewById<ConstraintLayout>(R.id.videoWatchedView)
        if (videoWatchedView.visibility == View.VISIBLE) {
            doOnClose()
        }else {

            if (player?.isPlaying == true)
                controller?.customPlayPause()
        }
    }

    /**
     * Releases both players before finishing; nulling player also ends the updateProgress loop.
     */
    private fun doOnClose(){
        player?.release()
        player = null
        mPlayer?.stop()
        mPlayer?.release()
        mPlayer = null
        finish()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.fadeout, R.anim.slide_up)
        }
    }

    override fun onStop() {
        super.onStop()
        println("VideoActivity -> onStop")

    }

    /**
     * player is already null if doOnClose ran, so the release here only acts when the activity is
     * destroyed another way.
     */
    override fun onDestroy() {
        super.onDestroy()
        println("VideoActivity -> onDestroy")
        player?.release()
        player = null
    }

    /**
     * Returns false for every touch.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

}
