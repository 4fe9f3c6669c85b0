/*
 * Hosts a parent-only area that opens behind a number gate and then shows a menu, a purchase
 * screen or a store page, depending on an integer tag from the launching intent. onCreate reads
 * the tag, puts the gate fragment into the root layout and starts a circular reveal. onNumberClick
 * feeds each digit to the gate and acts on the tag once four digits are entered. The menu,
 * purchase, about and other-apps fragments swap into the same container, and the close button's
 * tint follows the section shown. Closing goes through doOnClose, which either pops the back stack
 * or runs the shrinking animation in doCircularFinish, and isClosed makes that animation run only
 * once.
 */
package com.dalratia.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.res.ColorStateList
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.dalratia.video.billing.BillingHelper
import com.dalratia.video.fragments.FragmentAboutUs
import com.dalratia.video.fragments.FragmentMenu
import com.dalratia.video.fragments.FragmentOtherApps
import com.dalratia.video.fragments.FragmentParentalGates
import com.dalratia.video.fragments.FragmentPurchase
import com.dalratia.video.notifications.NotificationUtils

import kotlinx.android.synthetic.main.activity_parental.*

import kotlin.math.hypot
import kotlin.math.roundToInt

class ParentalActivity : FragmentActivity() {
    /**
     * Read from the "parental_tag" extra in onCreate, and 0 when the extra is absent. It picks
     * both the action taken after the gate passes and the reveal origin. A value that matches no
     * ParentalTag case does nothing on pass and reveals from the top-right corner.
     */
    var inputTag = 0

    /**
     * Created in onCreate and read by onNumberClick, so digit clicks rely on onCreate having run.
     */
    lateinit var fragmentParentalGates: FragmentParentalGates
    lateinit var fragmentMenu: FragmentMenu
    /**
     * The purchase, about-us and other-apps fragments are created on first use and reused
     * afterwards, checked with isInitialized before each transaction.
     */
    lateinit var fragmentPurchase: FragmentPurchase
    lateinit var fragmentAboutUs: FragmentAboutUs
    lateinit var fragmentOtherApps: FragmentOtherApps

    /**
     * Each list maps its single enabled state to one section's background color. The lists are
     * assigned to the close button's ripple and icon tint whenever the shown section changes.
     */
    lateinit var colorStateListMenuCloseButton: ColorStateList
    lateinit var colorStateListPurchaseCloseButton: ColorStateList
    lateinit var colorStateListAboutUsCloseButton: ColorStateList
    lateinit var colorStateListOtherAppsCloseButton: ColorStateList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars(AppCompatActivity(), window, actionBar)

        setContentView(R.layout.activity_parental)

        inputTag = intent.getIntExtra("parental_tag", 0)
        println("ParentalActivity -> onCreate, inputTag=$inputTag")

        fragmentParentalGates = FragmentParentalGates()
        // Replace rather than add, so the gate is the only fragment in the container. It gets no
        // back stack entry, so closing from the gate finishes the activity.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.parentalRootLayout, fragmentParentalGates, fragmentParentalGates.TAG)
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .commit()

        // The circular reveal API exists from Lollipop on, so older devices just show the content
        // layout at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            circularRevealShow()
        } else {
            visibleContentLayout.visibility = View.VISIBLE
        }

        colorStateListMenuCloseButton = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(resources.getColor(R.color.colorBlueBackground))
        )
        colorStateListPurchaseCloseButton = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(resources.getColor(R.color.colorRedBackground))
        )
        colorStateListAboutUsCloseButton = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(resources.getColor(R.color.colorPinkBackground))
        )
        colorStateListOtherAppsCloseButton = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(resources.getColor(R.color.colorYellowBackground))
        )
    }

    override fun onStart() {
        super.onStart()
    }

    fun onNumberClick(v: View) {
        println("ParentalActivity (ParentalGates) -> onNumbersClick, v.id=${v.id}")

        // The gate takes digits while numberToEnterIndex is below 4. Once it reaches 4, further
        // clicks are ignored, so the pass branch below runs only on the click that enters the
        // fourth digit.
        if (fragmentParentalGates.numberToEnterIndex < 4) {
            fragmentParentalGates.onButtonClick(v.id)

            if (fragmentParentalGates.numberToEnterIndex >= 4) {
                println("ParentalActivity (ParentalGates) -> PASS")
                // The menu replaces the gate without a back stack entry, so the stack stays empty
                // there and closing from the menu finishes the activity.
                if (inputTag == ParentalTag.START_FROM_MAIN_MENU.value) {
                    closeParentalButton.rippleColor = colorStateListMenuCloseButton
                    closeParentalButton.iconTint = colorStateListMenuCloseButton
                    fragmentMenu = FragmentMenu()
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.parentalRootLayout, fragmentMenu, fragmentMenu.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit()
                } else if (inputTag == ParentalTag.START_FROM_MAIN_SUBSCRIBE_POPUP.value) {
                    println("ParentalActivity -> onMenuButtonClick -> open purchase fragment")
                    closeParentalButton.rippleColor = colorStateListPurchaseCloseButton
                    closeParentalButton.iconTint = colorStateListPurchaseCloseButton
                    if (!this::fragmentPurchase.isInitialized) {
                        fragmentPurchase = FragmentPurchase()
                    }
                    // Added to the back stack, which doOnClose checks: for this tag a non-empty
                    // stack makes close finish the activity instead of popping back to the gate.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.parentalRootLayout, fragmentPurchase, fragmentPurchase.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(null)
                        .commit()
                } else if (inputTag == ParentalTag.START_FROM_RATE_US_POPUP.value) {
                    println(
                        "ParentalActivity (ParentalGates) -> PASS -> RATE THE GAME, appId=com.dalratia.video.chinese, appId2=com.dalratia.video.chinese"
                    )
                    val playIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.dalratia.video.chinese"
                        )
                    )

                    // The store page starts only if some activity can handle it. Either way the
                    // activity finishes right after, without the closing animation, and isClosed
                    // stays false.
                    if (playIntent.resolveActivity(packageManager) != null) {
                        startActivity(playIntent)
                        println("ParentalActivity (ParentalGates) -> PASS -> RATE THE GAME - OK")
                    } else {
                        println("ParentalActivity (ParentalGates) -> PASS -> RATE THE GAME - SOME ERROR!")
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        overridePendingTransition(0, R.anim.fadein)
                    }

                    finish()
                }
            }
        }
    }

    fun onCloseClick(v: View) {
        doOnClose()
    }

    override fun onBackPressed() {
        doOnClose()
    }

    /**
     * Shared by the close button and the back key. Entering purchase from the menu leaves one back
     * stack entry, so close pops back to the menu and resets the tint to the menu color. Entering
     * purchase straight from the subscribe popup also leaves one entry, but popping would show the
     * gate again, so the activity closes instead.
     */
    private fun doOnClose() {
        hideSystemBars(AppCompatActivity(), window, actionBar)
        if (supportFragmentManager.backStackEntryCount > 0) {
            if (inputTag == ParentalTag.START_FROM_MAIN_SUBSCRIBE_POPUP.value) {
                doCircularFinish()
            } else {
                closeParentalButton.rippleColor = colorStateListMenuCloseButton
                closeParentalButton.iconTint = colorStateListMenuCloseButton
                supportFragmentManager.popBackStack()
            }
        } else {
            doCircularFinish()
        }
    }

    /**
     * Dispatches clicks from the menu and its child fragments by view id, and ignores any id not
     * listed. Each section switch sets the close button tint first, then replaces the container
     * with a back stack entry so doOnClose can return to the menu.
     */
    fun onMenuButtonClick(v: View) {
        when (v.id) {
            R.id.menuButtonAboutUs -> {
                println("ParentalActivity -> onMenuButtonClick -> about us")
                closeParentalButton.rippleColor = colorStateListAboutUsCloseButton
                closeParentalButton.iconTint = colorStateListAboutUsCloseButton
                if (!this::fragmentAboutUs.isInitialized) {
                    fragmentAboutUs = FragmentAboutUs()
                }
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.parentalRootLayout, fragmentAboutUs, fragmentAboutUs.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
            }
            R.id.menuButtonPurchase -> {
                println("ParentalActivity -> onMenuButtonClick -> open purchase fragment")
                closeParentalButton.rippleColor = colorStateListPurchaseCloseButton
                closeParentalButton.iconTint = colorStateListPurchaseCloseButton
                if (!this::fragmentPurchase.isInitialized) {
                    fragmentPurchase = FragmentPurchase()
                }
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.parentalRootLayout, fragmentPurchase, fragmentPurchase.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
            }
            R.id.menuButtonOtherApps -> {
                println("ParentalActivity -> onMenuButtonClick -> open other apps fragment")
                closeParentalButton.rippleColor = colorStateListOtherAppsCloseButton
                closeParentalButton.iconTint = colorStateListOtherAppsCloseButton
                if (!this::fragmentOtherApps.isInitialized) {
                    fragmentOtherApps = FragmentOtherApps()
                }
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.parentalRootLayout, fragmentOtherApps, fragmentOtherApps.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
            }
            R.id.privacyPolicy -> {
                println(
                    "ParentalActivity -> onMenuButtonClick -> privacyPolicy, url=https://langvideos.example/privacy/"
                )

                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://langvideos.example/privacy/"))
                // Here a missing handler surfaces as an exception and is caught, while the other
                // links check resolveActivity before starting.
                try {
                    startActivity(myIntent)
                } catch (e: Exception) {
                    println("ParentalActivity -> onMenuButtonClick -> privacyPolicy - SOME ERROR!")
                }
                myIntent.resolveActivity(packageManager)
            }
            R.id.termsOfService -> {
                println("ParentalActivity -> onMenuButtonClick -> termsOfService")

                println(
                    "ParentalActivity -> onMenuButtonClick -> termsOfService, url=https://langvideos.example/terms/"
                )

                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://langvideos.example/terms/"))
                if (myIntent.resolveActivity(packageManager) != null) {
                    startActivity(myIntent)
                } else {
                    println("ParentalActivity -> onMenuButtonClick -> termsOfService - SOME ERROR!")
                }
            }
            R.id.menuButtonShare -> {
                println("ParentalActivity -> onMenuButtonClick -> do the share")
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                val shareTitle = getString(R.string.share_social_title)
                // The text carries the share title followed by the store link, and the same title
                // also goes in as the subject for apps that use one.
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "${getString(R.string.share_social_title)}\nhttps://play.google.com/store/apps/details?id=com.dalratia.video.chinese"
                )
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                sharingIntent.type = "text/plain"
                // Wrapped in a chooser, so the user picks the target app each time.
                startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        getString(R.string.share_the_app)
                    )
                )
            }
            R.id.purchaseFragmentButton -> {
                println("ParentalActivity -> onMenuButtonClick -> purchaseFragmentButton")
                // Starts the flow only when the billing client is ready and at least one product
                // detail is loaded. It always buys the first entry of the list; otherwise the
                // click does nothing.
                if (BillingHelper.getInstance(this).billingClient.isReady && BillingHelper.getInstance(this).skuDetailsList.size > 0) {
                    val skuDetails = BillingHelper.getInstance(this).skuDetailsList[0]
                    BillingHelper.getInstance(this).startBillingFlow(this, skuDetails)
                }
            }
            R.id.aboutUsLink -> {
                println("ParentalActivity -> onMenuButtonClick -> aboutUsLink")
                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.about_us_link)))
                if (myIntent.resolveActivity(packageManager) != null) {
                    startActivity(myIntent)
                } else {
                    println("ParentalActivity -> onMenuButtonClick -> aboutUsLink - SOME ERROR!")
                }
            }
        }
    }

    fun onClickReloadApps(v: View) {
        println("ParentalActivity -> onClickReloadApps")
        // fragmentOtherApps is lateinit, so this handler must only be reachable after the
        // other-apps section has been opened. Otherwise the access throws
        // UninitializedPropertyAccessException.
        fragmentOtherApps.startDownloadResources()
    }

    override fun onResume() {
        super.onResume()
        SharedPrefs.getInstance(this).checkIfSubscriptionExpired()

        hideSystemBars(AppCompatActivity(), window, actionBar)

        // The alarm is cancelled on every resume and scheduled again in onPause, so the pair
        // brackets each period the activity is in front.
        NotificationUtils().cancelAlarm(this)

        // Both billing callbacks are reassigned on every resume so they point at this activity. A
        // completed purchase closes it through the guarded shrinking animation.
        BillingHelper.getInstance(this).onSKuUpdated = ParentalActivityOnResumeClosure

        BillingHelper.getInstance(this).onPurchased = {
            println("ParentalActivity -> onPurchased")
            doCircularFinish()
        }
    }

    override fun onPause() {
        super.onPause()
        NotificationUtils().scheduleNotification(this)
        SharedPrefs.getInstance(this).save()
    }

    /**
     * Kept in a field so the listener can remove itself after its first callback.
     */
    lateinit var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Set by the first doCircularFinish call, so later calls return at once. This covers a back
     * press during the closing animation or a purchase callback arriving then.
     */
    var isClosed = false

    // Waits for the first layout pass so the reveal can use the measured size
    fun circularRevealShow() {
        println("ParentalActivity -> circularRevealShow")
        // Global layout fires after views are measured, so the width and height read in
        // doCircularReveal are real sizes. Removing the listener afterwards stops the reveal from
        // rerunning on later layout passes.
        onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                println("ParentalActivity -> onGlobalLayout")
                doCircularReveal()
                visibleContentLayout
                    .viewTreeObserver
                    .removeOnGlobalLayoutListener(onGlobalLayoutListener)
            }
        }

        visibleContentLayout
            .viewTreeObserver
            .addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun doCircularReveal() {
        println("ParentalActivity -> doCircularReveal")
        val cx: Int
        val cy: Int
        val finalRadius: Float
        when {
            inputTag == ParentalTag.START_FROM_MAIN_MENU.value -> {
                println("ParentalActivity -> doCircularReveal (START_FROM_MAIN_MENU)")
                cx = visibleContentLayout.width - dpToPx(40)
                cy = dpToPx(40)
                finalRadius = hypot(cx.toDouble(), visibleContentLayout.height.toDouble()).toFloat()
            }
            // With the same 1000x600 layout at 2x: cx = 500 + 320 = 820, cy = 510 and finalRadius
            // = hypot(820, 510) ≈ 966.
            inputTag == ParentalTag.START_FROM_MAIN_SUBSCRIBE_POPUP.value -> {
                cx = visibleContentLayout.width / 2 + dpToPx(160)
                cy = (visibleContentLayout.height * 0.85).toInt()
                finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
            }
            inputTag == ParentalTag.START_FROM_RATE_US_POPUP.value -> {
                cx = visibleContentLayout.width / 2
                cy = (visibleContentLayout.height * 0.85).toInt()
                finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
            }
            else -> {
                cx = visibleContentLayout.width
                cy = 0
                finalRadius = hypot(
                    visibleContentLayout.width.toDouble(),
                    visibleContentLayout.height.toDouble()
                ).toFloat()
            }
        }
        // Made visible just before the animation starts, and the reveal then clips it to the
        // growing circle.
        visibleContentLayout.visibility = View.VISIBLE
        println("ParentalActivity -> doCircularReveal cx= $cx, cy= $cy, finalRadius= $finalRadius")
        val anim = ViewAnimationUtils.createCircularReveal(
            visibleContentLayout,
            cx,
            cy,
            dpToPx(20).toFloat(),
            finalRadius
        )
        anim.interpolator = DecelerateInterpolator()
        anim.duration = 400
        anim.start()
    }

    /**
     * Shrinks the content toward a point near the top-right corner, then finishes in
     * onAnimationEnd with no window transition, so only the circle is seen. For example, at 2x
     * with a 1000x600 layout: cx = 920, cy = 80 and the start radius = hypot(80, 520) ≈ 526.
     * Pre-Lollipop devices finish at once.
     */
    fun doCircularFinish() {
        if (isClosed) return
        isClosed = true
        println("ParentalActivity -> doCircularFinish")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cx = visibleContentLayout.width - dpToPx(40)
            val cy = dpToPx(40)
            val finalRadius =
                hypot(
                    visibleContentLayout.width.toDouble() - cx.toDouble(),
                    visibleContentLayout.height.toDouble() - cy.toDouble()
                ).toFloat()
            val anim = ViewAnimationUtils.createCircularReveal(
                visibleContentLayout,
                cx,
                cy,
                finalRadius,
                0f
            )
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    println("ParentalActivity -> doCircularFinish -> onAnimationEnd")
                    super.onAnimationEnd(animation)
                    // Hidden so the view does not reappear unclipped after the animator ends and
                    // before the window goes away.
                    visibleContentLayout.visibility = View.INVISIBLE
                    finish()
                    overridePendingTransition(0, 0)
                }
            })
            anim.duration = 400
            anim.start()
        } else {
            finish()
        }
    }

    /**
     * Scales by the horizontal physical dpi, xdpi, over the 160 dpi baseline, then rounds to the
     * nearest pixel. For example, 40dp with an xdpi of 320 gives 40 * 2 = 80 px.
     */
    private fun dpToPx(dp: Int): Int {
        val metrics = resources.displayMetrics
        val fpx = dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)
        return fpx.roundToInt()
    }
}
