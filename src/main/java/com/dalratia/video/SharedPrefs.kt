/*
 * Keeps the app's settings and cached data in memory and stores them in one private
 * SharedPreferences file. load() reads every key into the public properties, decoding the JSON
 * strings for resource versions, video lists and done ids with Gson. save() encodes the same
 * properties and writes them back through one shared editor. The properties are plain fields, so a
 * change is lost unless save() runs afterward, and load() must run before they hold stored values.
 * Subscription checks compare the current time with milisIAPconfirmed, and the companion hands out
 * one instance per process.
 */
package com.dalratia.video

import android.content.Context
import android.content.SharedPreferences
import com.dalratia.video.gson.ResVersion
import com.dalratia.video.gson.VideoItems
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.Calendar

/**
 * The constructor is private, so the only way to get an instance is the companion's getInstance;
 * the context is used only in init to open the preferences file.
 */
class SharedPrefs private constructor(context: Context) {
    //RES VERSION

    private val RES_VERSION_KEY = "version"
    /**
     * ResVersion(0) stays in place whenever the stored string is missing or empty.
     */
    var resVersion: ResVersion = ResVersion(0)

    private val sharedPref: SharedPreferences
    /**
     * The editor is created once and reused by every save(); each put stays pending in it until
     * apply() runs.
     */
    private val editor: SharedPreferences.Editor
    private val PREF_NAME = "dalratia_video_prefs"

    /**
     * 1 marks an active subscription, which is the only value checkIfSubscriptionExpired tests;
     * load() falls back to 0.
     */
    var isSubscribed = 0
    /**
     * load() falls back to 10 for this counter and 3 for rateCounter when their keys are absent,
     * and SubscribeActivity sets this counter to 0.
     */
    var showSubscribeCounter = 0
    var rateCounter = 0

    //VIDEO LIST DATA

    private val VIDEO_LIST_DATA_KEY = "items"
    var videoListData: VideoItems = VideoItems()

    //SUBSCRIPTION
    private val IS_SUBSCRIBED_KEY = "is_subscribed"
    /**
     * Changes only the in-memory flag and does not call save(). Example: isSubscribed is 1 and the
     * last confirmation was four days ago, so canProceedAsSubscribed is false and the flag becomes
     * 0. It stays 0 on disk only after a later save().
     */
    fun checkIfSubscriptionExpired() {
        if(isSubscribed == 1 && !canProceedAsSubscribed()) {
            isSubscribed = 0
        }
    }

    //IS VIDEO DONE

    private val DONE_ITEMS_KEY = "done"

    /**
     * Holds item ids as Ints; save() stores it as a JSON array and load() restores it.
     */
    var doneItems: ArrayList<Int> = ArrayList()

    private val SHOW_SUBSCRIBE_COUNTER_KEY = "subscribe_counter"

    private val RATE_COUNTER_KEY = "rate_counter"


    /**
     * Neither load() nor save() touches this list, so it lives only as long as this instance.
     */
    val justWatchedIndexes = ArrayList<Int>()

    private val LOCAL_NOTIF_KEY = "local_notif"
    var localNotifications = true


    private val RES_VERSION_OTHER_APPS_KEY = "version_other_apps"
    var resVersionOtherApps: ResVersion = ResVersion(0)

    private val OTHER_APPS_DATA_KEY = "other_apps_data"
    var otherAppsData: VideoItems = VideoItems()

    private val MILIS_IAP_CONFIRMED_KEY = "milis_iap_confirmed"
    /**
     * Epoch milliseconds of the last confirmation. The default 0 makes the elapsed time huge, so
     * needToUpdateIAP returns true and canProceedAsSubscribed returns false.
     */
    var milisIAPconfirmed = 0L

    init {
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = sharedPref.edit()
        println("SharedPrefs -> init")
    }


    /**
     * String keys default to "", so a missing key leaves the matching property at its current
     * value. Gson throws if a stored string is not valid JSON for the target type.
     */
    fun load() {

        val resVersionString = sharedPref.getString(RES_VERSION_KEY, "")
        val videoListDataString = sharedPref.getString(VIDEO_LIST_DATA_KEY, "")
        val doneItemsString = sharedPref.getString(DONE_ITEMS_KEY, "")

        isSubscribed = sharedPref.getInt(IS_SUBSCRIBED_KEY, 0)
        // These defaults apply only when the keys have never been written.
        showSubscribeCounter = sharedPref.getInt(SHOW_SUBSCRIBE_COUNTER_KEY, 10)
        rateCounter = sharedPref.getInt(RATE_COUNTER_KEY, 3)

        localNotifications = sharedPref.getBoolean(LOCAL_NOTIF_KEY, true)

        val resVersionOtherAppsString = sharedPref.getString(RES_VERSION_OTHER_APPS_KEY, "")
        val otherAppsDataString = sharedPref.getString(OTHER_APPS_DATA_KEY, "")

        if(!resVersionString.isNullOrEmpty()) {
            resVersion = Gson().fromJson(resVersionString, ResVersion::class.java)
        }

        if(!videoListDataString.isNullOrEmpty()) {
            videoListData = Gson().fromJson(videoListDataString, VideoItems::class.java)
        }

        if(!doneItemsString.isNullOrEmpty()) {
            // An anonymous TypeToken subclass keeps the generic type ArrayList<Int> at runtime, so
            // Gson can build a list of integers rather than guessing the element type.
            val type = object : TypeToken<ArrayList<Int>>() {}.type
            doneItems = Gson().fromJson(doneItemsString, type)
        }

        if(!resVersionOtherAppsString.isNullOrEmpty()) {
            resVersionOtherApps = Gson().fromJson(resVersionOtherAppsString, ResVersion::class.java)
        }

        if(!otherAppsDataString.isNullOrEmpty()) {
            otherAppsData = Gson().fromJson(otherAppsDataString, VideoItems::class.java)
        }

        milisIAPconfirmed = sharedPref.getLong(MILIS_IAP_CONFIRMED_KEY, 0L)

        println("SharedPrefs -> load() -> resVersion= $resVersion, " +
                "isSubscribed= $isSubscribed, videoListData= $videoListData, doneItems= $doneItems")
    }

    /**
     * Writes every property that load() reads, and no others. apply() saves asynchronously and
     * returns at once, so a load() in the same process right after still sees the new values
     * through the shared preferences object.
     */
    fun save() {

        val resVersionString = Gson().toJson(resVersion)
        val videoListDataString = Gson().toJson(videoListData)
        val doneItemsString = Gson().toJson(doneItems)
        val resVersionOtherAppsString = Gson().toJson(resVersionOtherApps)
        val otherAppsDataString = Gson().toJson(otherAppsData)

        editor.putString(RES_VERSION_KEY, resVersionString)
        editor.putString(VIDEO_LIST_DATA_KEY, videoListDataString)
        editor.putString(DONE_ITEMS_KEY, doneItemsString)

        editor.putInt(IS_SUBSCRIBED_KEY, isSubscribed)
        editor.putInt(SHOW_SUBSCRIBE_COUNTER_KEY, showSubscribeCounter)
        editor.putInt(RATE_COUNTER_KEY, rateCounter)
        editor.putBoolean(LOCAL_NOTIF_KEY, localNotifications)
        editor.putString(RES_VERSION_OTHER_APPS_KEY, resVersionOtherAppsString)
        editor.putString(OTHER_APPS_DATA_KEY, otherAppsDataString)

        editor.putLong(MILIS_IAP_CONFIRMED_KEY, milisIAPconfirmed)
        editor.apply()
    }


    /**
     * Example: with a confirmation 25 hours ago, milisPassed is 90000000, which is above 86400000,
     * so the result is true. At exactly one day the result is false, because the comparison is
     * strict.
     */
    fun needToUpdateIAP(): Boolean {
        println("SharedPref -> needToUpdateIAP")

        // timeInMillis is epoch milliseconds, the same scale as milisIAPconfirmed.
        val current = Calendar.getInstance()
        val currentMillis = current.timeInMillis

        val milisPassed = currentMillis - milisIAPconfirmed

        // more than one day since the last IAP confirmation
        if(milisPassed > 86400000L) {
            println("SharedPref -> needToUpdateIAP -> milisPassed > MILIS_PER_DAY")
            return true
        }
        return false

    }

    // the subscription is trusted for three days after the last IAP confirmation
    private fun canProceedAsSubscribed(): Boolean {

        val current = Calendar.getInstance()
        val currentMillis = current.timeInMillis

        // Example: two days since confirmation gives 172800000, which is below 259200000, so the
        // result is true. If the device clock is set before the stored time, passed is negative
        // and the result is also true.
        val passed = currentMillis - milisIAPconfirmed

        println("SharedPref -> canProceedAsSubscribed ?=${passed < 259200000L}")

        return passed < 259200000L
    }

    /**
     * An inline JSON sample holding image and video prefixes and twelve items, each with id, img,
     * url, en and ru fields. load() and save() never read or write it.
     */
    val itemsDEBUG = "{\n" +
            "\t\"imgPrefix\": \"https://media.example/books/cat_images/\",\n" +
            "    \"videoPrefix\": \"https://media.example/videos/\",\n" +
            "    \n" +
            "\t\"items\":\t[\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 1,\n" +
            "\t\t\"img\": \"optima/0_hello_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-ANIMALS1.mp4\",\n" +
            "\t\t\"en\": \"The Giant Turnip Story\",\n" +
            "\t\t\"ru\": \"Репка и Дедка\"\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 2,\n" +
            "\t\t\"img\": \"2018/06/the-lion-and-the-mouse.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-ANIMALS2.mp4\",\n" +
            "\t\t\"en\": \"The Lion and the Mouse – Sample Story\",\n" +
            "\t\t\"ru\": \"Лев и мышка\"\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 3,\n" +
            "\t\t\"img\": \"optima/1-011_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-ANIMALSSONG.mp4\",\n" +
            "\t\t\"en\": \"The Lion and the Mouse – Sample Story\",\n" +
            "\t\t\"ru\": \"Лев и мышка\"\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 4,\n" +
            "\t\t\"img\": \"optima/1-012_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-COLORS1.mp4\",\n" +
            "\t\t\"en\": \"ENG-COLORS1\",\n" +
            "\t\t\"ru\": \"Цвета радуги\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 5,\n" +
            "\t\t\"img\": \"optima/1-013_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-COLORS2.mp4\",\n" +
            "\t\t\"en\": \"ENG-COLORS2\",\n" +
            "\t\t\"ru\": \"Цвета 2\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 6,\n" +
            "\t\t\"img\": \"optima/10-Mama-Zamanha-Gaya_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%201/ENG-NUMBERS.mp4\",\n" +
            "\t\t\"en\": \"ENG-NUMBERS\",\n" +
            "\t\t\"ru\": \"Цифры\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 7,\n" +
            "\t\t\"img\": \"optima/16-Here-he-is-_m.jpg\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%202/ENG-ANIMALS3.mp4\",\n" +
            "\t\t\"en\": \"ENG-ANIMALS3\",\n" +
            "\t\t\"ru\": \"Животные - 3\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 8,\n" +
            "\t\t\"img\": \"optima/2-Birthday-Song_m.png\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%202/ENG-FOOD1.mp4\",\n" +
            "\t\t\"en\": \"ENG-FOOD1\",\n" +
            "\t\t\"ru\": \"Еда 1\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 9,\n" +
            "\t\t\"img\": \"optima/2-France-624x351_m.jpg\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%202/ENG-FOOD2.mp4\",\n" +
            "\t\t\"en\": \"ENG-FOOD2\",\n" +
            "\t\t\"ru\": \"Еда - 2\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 10,\n" +
            "\t\t\"img\": \"optima/2-Sambalele_m.jpg\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%202/ENG-FRUITANDVEGETABLES1.mp4\",\n" +
            "\t\t\"en\": \"ENG-FRUITANDVEGETABLES1\",\n" +
            "\t\t\"ru\": \"Фрукты и овощи\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 11,\n" +
            "\t\t\"img\": \"optima/212_m.jpg\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%202/ENG-FRUITANDVEGETABLES2.mp4\",\n" +
            "\t\t\"en\": \"ENG-FRUITANDVEGETABLES2\",\n" +
            "\t\t\"ru\": \"Фрукты и овощи 2\"\t\t\n" +
            "\t},\n" +
            "\t\n" +
            "\t{\n" +
            "\t\t\"id\": 12,\n" +
            "\t\t\"img\": \"optima/3-bahay-kubo_m.jpg\",\n" +
            "\t\t\"url\": \"SHORTS/ENGLISH/DVD%203/ENG-ANIMALS4.mp4\",\n" +
            "\t\t\"en\": \"ENG-ANIMALS4\",\n" +
            "\t\t\"ru\": \"Животные 4\"\t\t\n" +
            "\t}\n" +
            "\t\n" +
            "\t\n" +
            "\t]\n" +
            "}"

    /**
     * The first getInstance(context) call builds the instance with that context. Every later call
     * returns the same object and ignores its argument.
     */
    companion object : SingletonHolder<SharedPrefs, Context>(::SharedPrefs)
}
