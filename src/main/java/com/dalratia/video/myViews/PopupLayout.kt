/*
 * Provides a popup view that inflates popup_layout into itself: a full-size background view plus a
 * card holding a text and three image buttons. XML attributes supply the text, the background
 * color and the button images. animateVisible fades the background while a ValueAnimator slides
 * the card between its resting place and an offset above it, and forceVisible jumps straight to
 * either state. Clicks on the buttons or the layout are reported through onClickUnit with a button
 * number.
 */
package com.dalratia.video.myViews

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratia.video.R

class PopupLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Holds the state the popup is showing or moving towards; animateVisible compares requests
     * against it.
     */
    var isOpened = false

    var isAnimating = false

    lateinit var backgroundView: View
    lateinit var infoTextView : TextView
    lateinit var imageButton_1 : ImageButton
    lateinit var imageButton_2 : ImageButton
    lateinit var imageButton_3 : ImageButton
    var onTouchCard: () -> Unit = {}
    /**
     * Receives 1, 2 or 3 for the image buttons and 0 for any other clicked view, which includes
     * the layout itself.
     */
    var onClickUnit: (Int) -> Unit = {}

    constructor(context: Context): this(context, null)

    init {
        // Without attrs the children are still inflated, but the text, color and images keep their
        // defaults from popup_layout.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PopupLayout, 0, 0)

            val infoContentTxt = typedArray.getString(R.styleable.PopupLayout_infoContent)
            val backgroundColorValue = typedArray.getColor(R.styleable.PopupLayout_backgroundColor,
                Color.BLACK)

            val imageBtn_1 = typedArray.getDrawable(R.styleable.PopupLayout_imageBtn_1)
            val imageBtn_2 = typedArray.getDrawable(R.styleable.PopupLayout_imageBtn_2)
            val imageBtn_3 = typedArray.getDrawable(R.styleable.PopupLayout_imageBtn_3)

            typedArray.recycle()

            // Must run before the lateinit views below are used, or accessing them throws
            // UninitializedPropertyAccessException.
            setSubviews()

            infoTextView.text = infoContentTxt
            backgroundView.setBackgroundColor(backgroundColorValue)

            println("PopupLayout -> constructor -> imageBtn_1=$imageBtn_1, " +
                    "imageBtn_2=$imageBtn_2, imageBtn_3=$imageBtn_3")
            imageButton_1.setImageDrawable(imageBtn_1)
            imageButton_2.setImageDrawable(imageBtn_2)
            imageButton_3.setImageDrawable(imageBtn_3)
        } else
            setSubviews()
    }

    fun setSubviews() {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        inflater.inflate(R.layout.popup_layout, this, true)

        // Children are looked up by index, so popup_layout must keep the background first and the
        // card second, and the card's LinearLayout must hold the text and then the three buttons;
        // any other order makes these casts fail.
        backgroundView = getChildAt(0)

        val cardView = getChildAt(1) as CardView
        val linearLayout = cardView.getChildAt(0) as LinearLayout
        infoTextView = linearLayout.getChildAt(0) as TextView
        imageButton_1 = linearLayout.getChildAt(1) as ImageButton
        imageButton_2 = linearLayout.getChildAt(2) as ImageButton
        imageButton_3 = linearLayout.getChildAt(3) as ImageButton

        imageButton_1.setOnClickListener { v: View? -> onClick(v!!) }
        imageButton_2.setOnClickListener { v: View? -> onClick(v!!) }
        imageButton_3.setOnClickListener { v: View? -> onClick(v!!) }

        this.setOnClickListener { v: View? -> onClick(v!!) }

        // Disables the click sound for taps on the layout.
        this.isSoundEffectsEnabled = false

        // Returning true consumes every touch on the card, so taps inside the card never reach the
        // layout's own click listener.
        cardView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                println("PopupLayout -> OnTouchCard")
                onTouchCard = {
                    println("PopupLayout -> OnTouchCard EVENT")
                }
                onTouchCard()
                return true
            }
        });
    }

    private var shortAnimationDuration = 1000

    private fun onClick(v: View) {
        println("PopupLayout -> onClick, v.id=${v.id} ")
        var btnId = 0
        when(v.id) {
            R.id.popupImageBtn_1 -> btnId = 1
            R.id.popupImageBtn_2 -> btnId = 2
            R.id.popupImageBtn_3 -> btnId = 3
        }
        if (!isAnimating) {
            println("PopupLayout -> OnClickUnit")
            onClickUnit(btnId)
        }
    }

    // both backgroundView and cardView animation
    fun animateVisible(visible: Boolean) {
        println("PopupLayout -> animateVisible, visible=$visible, this.id=${this.id}")
        if (isAnimating) return
        // Animates only when the request differs from the state; with isOpened false, true starts
        // opening and false does nothing.
        if (isOpened && !visible || !isOpened && visible)
            animateAll(visible)
    }

    fun forceVisible(visible: Boolean) {
        if (isAnimating) return
        isAnimating = false
        isOpened = visible
        this.visibility = if (visible) View.VISIBLE else View.GONE
        backgroundView.visibility = if (visible) View.VISIBLE else View.GONE
        val cardView: CardView = this.findViewById(R.id.popupCardView)
        // deltaTranslationY stays 0 until animateAll has measured it, so hiding before any
        // animation leaves the card at its resting place.
        cardView.translationY = if (visible) 0f else deltaTranslationY
    }

    private var deltaTranslationY = 0f

    private fun animateAll(animateOn: Boolean) {
        // Updated at the start, so a repeated request for the same state while the animation runs
        // is ignored.
        isOpened = animateOn
        backgroundView.alpha = if (animateOn) 0f else 1f
        backgroundView.visibility = View.VISIBLE
        this.visibility = View.VISIBLE
        this.translationY = 0f

        // Computed once from measured heights: a 1000 px layout with a 400 px card gives -0.55 *
        // 1400 = -770 px, above the top. If nothing is laid out yet, both heights are 0 and the
        // value stays 0.
        if (deltaTranslationY == 0f) {
            val height: Int = this.height
            val cardView: CardView = this.findViewById(R.id.popupCardView)
            val heightCardView = cardView.height
            deltaTranslationY = -0.55f*(height + heightCardView).toFloat()
            println("PopupLayout -> animateVisible, " +
                    "deltaTranslationY= $deltaTranslationY")
        }

        backgroundView.animate()
            .alpha(if (animateOn) 1f else 0f)
            .setDuration(shortAnimationDuration.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // On hide, the views become GONE only after the fade ends, so the fade-out
                    // stays visible.
                    backgroundView.visibility = if (animateOn) View.VISIBLE else View.GONE
                    if (!animateOn)
                        this@PopupLayout.visibility = View.GONE
                }
            })
        // Opening moves the card from the offset to 0, and closing moves it from 0 to the offset.
        val startPos = if (animateOn) deltaTranslationY else 0f
        val endPos = if (!animateOn) deltaTranslationY else 0f
        println("PopupLayout -> animateAll -> startPos=$startPos, endPos=$endPos")
        val animValY = ValueAnimator.ofFloat(startPos, endPos)
        animValY.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            val cardView: CardView = this@PopupLayout.findViewById(R.id.popupCardView)
            cardView.translationY = value

        }
        // Overshoot lets the card bounce past its rest on opening, while AnticipateOvershoot pulls
        // it back first on closing.
        animValY.interpolator =
            if (animateOn) OvershootInterpolator()
            else AnticipateOvershootInterpolator()
        animValY.duration = shortAnimationDuration.toLong()
        animValY.start()
    }

    /**
     * Keeps the view VISIBLE so it gets laid out and its heights can be measured, but moves it and
     * the card 10000 px up so nothing shows; animateAll later resets the layout's translationY to
     * 0.
     */
    fun initLayout() {
        this.visibility = View.VISIBLE
        this.translationY = -10000f
        backgroundView.visibility = View.GONE
        val cardView: CardView = this.findViewById(R.id.popupCardView)
        cardView.translationY = -10000f
    }
}
