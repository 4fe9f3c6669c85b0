package com.dalratia.video

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalratia.video.billing.BillingHelper
import com.dalratia.video.gson.ResVersion
import com.dalratia.video.gson.VideoItems
import com.dalratia.video.internet.InternetCheck
import com.dalratia.video.internet.InternetHelper
import com.dalratia.video.notifications.NotificationUtils
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), CoroutineScope {

    lateinit var internetHelper: InternetHelper
    var internetConnectionAlert = false

    private var adapter: MainListAdapter? = null

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("MainActivity -> onCreate")
        hideSystemBars(AppCompatActivity(), window, actionBar)
        setContentView(R.layout.activity_main)

        internetHelper = InternetHelper(this)
        // billing outlives this screen: its coroutines run on the main thread, not in this activity's job
        BillingHelper.getInstance(applicationContext).coroutineHolder = SupervisorJob() + Dispatchers.Main

        mainRecyclerView.layoutManager = LinearLayoutManager(this)
        internetConnectionPopup.onClickUnit = {
            internetConnectionPopup.animateVisible(false)
            internetConnectionAlert = false
        }

        updateList()
        startDownloadResources()
    }

    private fun updateList() {
        val sharedPrefs = SharedPrefs.getInstance(this)
        val listAdapter = MainListAdapter(sharedPrefs.videoListData, ArrayList(sharedPrefs.doneItems), sharedPrefs.isSubscribed, this)
        listAdapter.notSubsribedAction = { startActivity(Intent(this, SubscribeActivity::class.java)) }
        adapter = listAdapter
        mainRecyclerView.adapter = listAdapter
    }

    private fun startDownloadResources() {
        if (!internetHelper.isConnectedToNetwork()) {
            println("MainActivity -> startDownloadResources -> NOT CONNECTED")
            return
        }
        InternetCheck(InternetCheck.Consumer { internet ->
            println("MainActivity -> onInternetChecked -> internet=$internet")
            if (internet == true) launch { downloadResources() }
        })
    }

    private suspend fun downloadResources() {
        val resultVersion = internetHelper.httpGet(getString(R.string.app_resources_url_version))
        println("MainActivity -> downloadResources -> resultVersion= $resultVersion")
        val newResVersion = try {
            Gson().fromJson(resultVersion, ResVersion::class.java)
        } catch (ex: Exception) {
            println("MainActivity -> downloadResources -> resVersion gson ex: ${ex.message}")
            null
        } ?: return

        val sharedPrefs = SharedPrefs.getInstance(this)
        println("MainActivity -> downloadResources -> saved version/new version = ${sharedPrefs.resVersion.version}/${newResVersion.version}")
        if (sharedPrefs.resVersion.version >= newResVersion.version) return

        val resultItems = internetHelper.httpGet(getString(R.string.app_resources_url_list))
        try {
            val videoItems = Gson().fromJson(resultItems, VideoItems::class.java) ?: return
            sharedPrefs.resVersion = newResVersion
            sharedPrefs.videoListData = videoItems
            sharedPrefs.save()
            updateList()
        } catch (ex: Exception) {
            println("MainActivity -> downloadResources -> videoItems gson ex: ${ex.message}")
        }
    }

    fun showInternetConnectionAlert() {
        println("MainActivity -> showInternetConnectionAlert")
        internetConnectionPopup.animateVisible(true)
    }

    fun onMenuClick(v: View) {
        println("MainActivity -> onMenuClick")
        val intent = Intent(this, ParentalActivity::class.java)
        intent.putExtra("parental_tag", ParentalTag.START_FROM_MAIN_MENU.value)
        startActivity(intent)
    }

    // one pop-up at a time: subscribe once ten returns to this screen have passed, rate once five videos have
    private fun showPopups() {
        val sharedPrefs = SharedPrefs.getInstance(this)
        if (sharedPrefs.isSubscribed != 1 && sharedPrefs.showSubscribeCounter >= 10) {
            startActivity(Intent(this, SubscribeActivity::class.java))
        } else if (sharedPrefs.rateCounter >= 5) {
            startActivity(Intent(this, RateActivity::class.java))
        } else {
            sharedPrefs.showSubscribeCounter += 1
        }
    }

    override fun onResume() {
        super.onResume()
        val sharedPrefs = SharedPrefs.getInstance(this)
        sharedPrefs.checkIfSubscriptionExpired()
        hideSystemBars(AppCompatActivity(), window, actionBar)
        NotificationUtils().cancelAlarm(this)

        if (adapter?.isSubscribed != sharedPrefs.isSubscribed) {
            updateList()
        } else {
            for (index in sharedPrefs.justWatchedIndexes) adapter?.updateAtPosition(index)
        }
        sharedPrefs.justWatchedIndexes.clear()

        BillingHelper.getInstance(this).onSKuUpdated = { println("MainActivity -> onSKuUpdated") }
        BillingHelper.getInstance(this).onPurchased = { println("MainActivity -> onPurchased") }
        if (sharedPrefs.needToUpdateIAP()) {
            BillingHelper.getInstance(this).update()
        }
        showPopups()
    }

    override fun onPause() {
        super.onPause()
        NotificationUtils().scheduleNotification(this)
        SharedPrefs.getInstance(this).save()
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
