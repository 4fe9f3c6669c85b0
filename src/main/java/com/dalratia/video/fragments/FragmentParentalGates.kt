/*
 * Runs a parental gate that picks four distinct numbers from 1 to 8, shows them by name in a
 * prompt, and asks for the matching number buttons to be pressed in that order. onStart collects
 * the four answer slots, creates the error sound and starts a round. onButtonClick takes a pressed
 * button's id: a correct press fills the current slot, and a wrong press plays the sound and
 * starts a fresh round. randomNumbers, enteredNumbers and numberToEnterIndex carry the round's
 * state between these methods.
 */
package com.dalratia.video.fragments

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalratia.video.R
import kotlinx.android.synthetic.main.fragment_parental_gates_layout.view.*
import kotlin.random.Random

class FragmentParentalGates : Fragment() {

    val TAG = "parental_gates"

    /**
     * The current target sequence; GetRandomNumbers overwrites these initial values at the start
     * of each round.
     */
    val randomNumbers : Array<Int> = arrayOf(1, 2, 3, 4)

    lateinit var enteredNumbers : ArrayList<TextView>
    /**
     * Position of the next expected number in both randomNumbers and enteredNumbers;
     * restartParentalGates resets it to 0.
     */
    var numberToEnterIndex : Int = 0

    lateinit var mPlayer: MediaPlayer

    /**
     * Number n is shown using entry n - 1, so the array needs at least eight entries.
     */
    lateinit var numbersNames : Array<String>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_parental_gates_layout, container, false)
        numbersNames = resources.getStringArray(R.array.numbers_array)
        return view
    }

    override fun onStart() {
        super.onStart()

        // Built here, once the view exists, because restartParentalGates below writes into these
        // slots.
        enteredNumbers = arrayListOf(view!!.numberTextView_1,
                view!!.numberTextView_2,
                view!!.numberTextView_3,
                view!!.numberTextView_4)


        mPlayer = MediaPlayer.create(this.activity, R.raw.wrong)

        // Every onStart begins a new round, so progress from before the fragment stopped is
        // discarded.
        restartParentalGates()
    }

    private fun GetRandomNumbers () {

        // Each picked entry is removed, so no number repeats; e.g. picking index 2 from 1..8 gives
        // 3 and leaves seven entries for the next pick.
        var numbers = mutableListOf(1, 2, 3, 4, 5, 6, 7, 8)
        var currentRandomValue : Int
        for (i in 0..3){

            // Pick a number that has not been used yet
            currentRandomValue = Random.nextInt(0, numbers.size)

            randomNumbers[i] = numbers[currentRandomValue]

            numbers.removeAt(currentRandomValue)
        }

        // The numbers are 1-based, so one is subtracted to index numbersNames.
        val str = String.format(resources.getString(R.string.formatted_numbers_to_enter),
                numbersNames[randomNumbers[0] - 1],
                numbersNames[randomNumbers[1] - 1],
                numbersNames[randomNumbers[2] - 1],
                numbersNames[randomNumbers[3] - 1])

        view!!.numbersToEnterTextView.text = str
    }

    fun restartParentalGates() {

        for (elem in enteredNumbers)
        {
            elem.text = " "
        }

        GetRandomNumbers()
        numberToEnterIndex = 0
    }

    public fun onButtonClick(buttonId : Int) {

        // An unknown id maps to 0, which never matches a target between 1 and 8, so it counts as a
        // wrong press.
        val numberValue = when (buttonId) {

            R.id.numberBtn_1 -> 1
            R.id.numberBtn_2 -> 2
            R.id.numberBtn_3 -> 3
            R.id.numberBtn_4 -> 4
            R.id.numberBtn_5 -> 5
            R.id.numberBtn_6 -> 6
            R.id.numberBtn_7 -> 7
            R.id.numberBtn_8 -> 8
            else -> 0
        }

        println("FragmentParentalGates -> onButtonClick, numberValue=$numberValue," +
                " randomNumbers[numberToEnterIndex]=${randomNumbers[numberToEnterIndex]}")

        if (numberValue == randomNumbers[numberToEnterIndex]) {

            enteredNumbers[numberToEnterIndex].text = numberValue.toString()

            numberToEnterIndex++
        }
        else {

            // A wrong press discards the whole sequence and draws new numbers.
            playWrongSound()
            restartParentalGates()
        }
    }

    fun playWrongSound() {
        mPlayer.start()
    }
}
