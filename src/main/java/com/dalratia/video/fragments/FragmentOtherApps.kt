/*
 * Shows a five-column grid of other apps, first from the list cached in SharedPrefs and then
 * refreshed from the network. onStart calls setOnStart, which shows any cached items and then
 * calls startDownloadResources. That method checks the connection, passes the InternetCheck result
 * to onInternetChecked, and that method fetches a version document. The app list is downloaded and
 * stored only when the remote version is newer than the saved one. Every outcome ends in
 * setUIonDownloaded, which clears isDownloadingResources, the flag setUIdownloading raises.
 */
package com.dalratia.video.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.dalratia.video.OtherAppsListAdapter
import com.dalratia.video.R
import com.dalratia.video.SharedPrefs
import com.dalratia.video.gson.ResVersion
import com.dalratia.video.gson.VideoItems
import com.dalratia.video.internet.InternetCheck
import com.dalratia.video.internet.InternetHelper
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.fragment_other_apps_layout.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FragmentOtherApps: Fragment(), CoroutineScope {

    public val TAG = "other_apps_fragment"

    /**
     * Created in setOnStart from the current context; startDownloadResources and onInternetChecked
     * both rely on it having been assigned there.
     */
    lateinit var internetHelper: InternetHelper

    /**
     * Set true by setUIdownloading and cleared by setUIonDownloaded, onDestroyView and the offline
     * branch; startDownloadResources returns early while it is true.
     */
    private var isDownloadingResources = false

    private lateinit var job: Job
    /**
     * Coroutines launched here run on the main thread and are tied to job, so cancelling job in
     * onDestroyView stops any pending download work for a destroyed view.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView =  inflater.inflate(R.layout.fragment_other_apps_layout, container,false)
        // A fresh Job per view, created before onStart can launch anything; it replaces the one
        // cancelled by the previous onDestroyView.
        job = Job()
        return rootView
    }

    override fun onStart() {
        super.onStart()

        setOnStart()

    }


    fun setOnStart() {

        val _context = context
        if(_context != null) {
            // Cached items are shown at once, before any network call, so the grid is filled even
            // if the refresh below fails.
            val savedItems = SharedPrefs.getInstance(_context).otherAppsData
            // A null data object, a null item list and an empty list all skip the early display.
            if(savedItems?.items != null && savedItems?.items!!.count() > 0 ) {
                updateAppsListView()
            }

            internetHelper = InternetHelper(_context)
        }

        // Runs even when context is null, after the cached list has had its chance to show.
        startDownloadResources()

    }

    fun updateAppsListView() {

        val _context = context

        if(_context != null) {
            // Five columns laid out vertically; the whole layout manager and adapter are rebuilt
            // on every call.
            val layoutManager = GridLayoutManager(_context, 5)
            layoutManager.orientation = GridLayoutManager.VERTICAL

            requireView().recyclerViewOtherApps.setLayoutManager(layoutManager)

            // The adapter reads whatever SharedPrefs holds now, so after a successful download the
            // new list appears because onInternetChecked stores it before calling
            // setUIonDownloaded(true).
            val appsData = SharedPrefs.getInstance(_context).otherAppsData

            val adapter = OtherAppsListAdapter(appsData)

            requireView().recyclerViewOtherApps.setAdapter(adapter)
        }

    }

    fun startDownloadResources() {

        println("FragmentOtherApps -> startDownloadResources")

        synchronized(isDownloadingResources) {
            if (isDownloadingResources) {
                return
            }
        }

        // The flag is raised and the connecting state is shown before the connection check, so a
        // second call made in the meantime returns early.
        setUIdownloading()

        // Without a network the offline state with the retry button is shown at once and no check
        // or download is attempted.
        val isConnected = internetHelper.isConnectedToNetwork()
        if(isConnected) {

            println("FragmentOtherApps -> socketToCheck -> System.currentTimeMillis()= ${System.currentTimeMillis()}")

            // InternetCheck receives a callback, and its result is passed to onInternetChecked
            // inside a coroutine of this fragment's scope, which runs on the main dispatcher.
            InternetCheck(
                InternetCheck.Consumer { internet ->

                    println("FragmentOtherApps -> socketToChecked OK-> System.currentTimeMillis()= ${System.currentTimeMillis()}")

                    launch { onInternetChecked(internet) }

                }
            )
        }
        else {
            println("FragmentOtherApps -> startDownloadResources -> NOT CONNECTED - isConnected= ${isConnected}")
            setUIonDownloaded(false)
            synchronized(isDownloadingResources) {
                isDownloadingResources = false
            }
        }

    }


    private fun onInternetChecked(internet: Boolean?) {

        println("FragmentOtherApps -> onInternetChecked -> internet=${internet}")


        // A null result counts the same as false and leads to the offline state.
        if (internet == true) {

            launch {

                // Stops quietly when the fragment is no longer attached, since both prefs and
                // getString need it.
                val _context = context   ?: return@launch

                //получаем версию ресурсов, возможно уже самые последние?
                val resultAppsVersion = internetHelper.httpGet(getString(R.string.app_resources_url_apps_version_))

                println("FragmentOtherApps -> onInternetChecked -> resultAppsVersion= ${resultAppsVersion}")


                // Stays at version 0 if the JSON cannot be parsed, so a saved version of 0 or
                // higher counts as current and no list is downloaded.
                var newResVersion = ResVersion(0)
                // An empty or missing version response ends the attempt in the offline state
                // without fetching the list.
                if (!resultAppsVersion.isNullOrEmpty()) {
                    try {
                        newResVersion = Gson().fromJson(resultAppsVersion, ResVersion::class.java)
                    } catch (ex: Exception) {
                        println("FragmentOtherApps -> onInternetChecked -> resVersion gson ex: ${ex.message}")
                    }
                } else {
                    println("FragmentOtherApps -> GetResouceAppsItems -> resourcesAppsString= isNullOrEmpty")
                    setUIonDownloaded(false)
                    return@launch
                }


                val dalratiaResVersion = SharedPrefs.getInstance(_context).resVersionOtherApps

                println("FragmentOtherApps -> onInternetChecked -> saved version/new version = ${dalratiaResVersion.version}/${newResVersion.version}")
                //проверяем, есть ли более свежая версия?
                if (dalratiaResVersion.version >= newResVersion.version) {

                    setUIonDownloaded(true)
                    return@launch
                }
                else {

                    //тут только для новых версий
                    println("FragmentOtherApps -> onInternetChecked -> download AppsItems")

                    val resultAppsItems = internetHelper.httpGet(getString(R.string.app_resources_url_apps_list_))

                    println("FragmentOtherApps -> onInternetChecked -> resultAppsItems= ${resultAppsItems}")

                    // An empty list response leaves the stored version and data unchanged, so a
                    // later attempt will try the download again.
                    if (resultAppsItems.isNullOrEmpty()) {
                        println("FragmentOtherApps -> GetResouceAppsItems -> resultAppsItems= isNullOrEmpty")
                        synchronized(isDownloadingResources) {
                            isDownloadingResources = false
                        }

                        setUIonDownloaded(false)

                        return@launch
                    }

                    try {
                        val videoItemsGson = Gson().fromJson(resultAppsItems, VideoItems::class.java)

                        if(videoItemsGson != null) {
                            // The version is written only together with a successfully parsed
                            // list, so a failed list download never marks the newer version as
                            // already stored.
                            SharedPrefs.getInstance(_context).resVersionOtherApps = newResVersion
                            SharedPrefs.getInstance(_context).otherAppsData = videoItemsGson

                            setUIonDownloaded(true)
                        }
                        else {
                            // A null parse result also leaves the stored data as it was.
                            println("FragmentOtherApps -> GetResouceAppsItems -> resultAppsItems parse to gson = null")

                            setUIonDownloaded(false)
                        }
                    } catch (ex: Exception) {
                        println("FragmentOtherApps -> onInternetChecked -> newAppsItems gson ex: ${ex.message}")
                        setUIonDownloaded(false)
                    }

                }
            }

        }
        else {
            println("FragmentOtherApps -> GetResouceAppsItems -> internet= ${internet}")
            setUIonDownloaded(false)
        }

    }


    /**
     * The parameter means "succeeded": true refreshes the grid and shows the connected text, while
     * false shows the offline text and the retry button. Both hide the progress bar and clear the
     * download flag.
     */
    private fun setUIonDownloaded(isConnected:Boolean) {

        if(isConnected) {
            updateAppsListView()

            requireView().infoTextViewOtherApps.setText(getString(R.string.info_bar_connected))
            requireView().infoTextViewOtherApps.setVisibility(View.VISIBLE)
            requireView().buttonTryAgain.setVisibility(View.GONE)
            requireView().progressBarOtherApps.setVisibility(View.GONE)
        }
        else {
            requireView().infoTextViewOtherApps.setText(getString(R.string.info_bar_offline))
            requireView().infoTextViewOtherApps.setVisibility(View.VISIBLE)
            requireView().buttonTryAgain.setVisibility(View.VISIBLE)
            requireView().progressBarOtherApps.setVisibility(View.GONE)
        }

        synchronized(isDownloadingResources) {
            isDownloadingResources = false
        }



    }

    /**
     * This state is the opposite of setUIonDownloaded: the progress bar is shown and the retry
     * button is hidden while a download runs.
     */
    private fun setUIdownloading() {

        synchronized(isDownloadingResources) {
            isDownloadingResources = true
        }

        requireView().infoTextViewOtherApps.setText(getString(R.string.info_bar_connecting))
        requireView().infoTextViewOtherApps.setVisibility(View.VISIBLE)
        requireView().buttonTryAgain.setVisibility(View.GONE)
        requireView().progressBarOtherApps.setVisibility(View.VISIBLE)

    }


    override fun onDestroyView() {
        // Cancelling before the view goes away stops launched coroutines from calling requireView
        // on a destroyed view; clearing the flag lets the next view start a fresh download.
        job.cancel()
        isDownloadingResources = false
        super.onDestroyView()
    }


    private fun getAppsListDEBUG():String {

        return "{\t\"imgPrefix\": \"https://uploads.example/wp-content/uploads/\",    \n\"videoPrefix\": \"https://play.google.com/store/apps/details?id=\",    \t\n\"items\":\t[\t\t\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"English\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Ukranian\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"German\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"French\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Italian\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Spanish\"\t\t\t},\t\t\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Latin\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Albanian\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Polish\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Swedish\"\t\t\t},\n\t\t{\t\t\"img\": \"2014/04/Armenia-Flag.png\",\t\t\"url\": \"sample.game.hexagon6.free\",\t\t\"p\": \"sample.game.hexagon6.free\",\t\t\"en\": \"Dutch\"\t\t\t}\n\t\t]}"
    }
}
