/*
 * Menu screen with a notifications switch and a purchase button. On start, it attaches the switch
 * listener, loads the stored notification preference into the switch and styles the switch label.
 * Toggling the switch writes the new value back to SharedPrefs and restyles the label. On resume,
 * the purchase button is hidden only when the stored subscription value is 1.
 */
package com.dalratia.video.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.dalratia.video.R
import com.dalratia.video.SharedPrefs
import com.google.android.material.button.MaterialButton

class FragmentMenu : Fragment() {
    val TAG = "menu_fragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_menu_layout, container, false)

    override fun onStart() {
        super.onStart()
        // The listener is attached before isChecked is loaded below. If the stored value differs
        // from the switch's state, loading it fires onSwitch, which writes the same value back.
        requireView().findViewById<Switch>(R.id.switchNotifications)
            .setOnCheckedChangeListener { _, isChecked -> onSwitch(isChecked) }
        context?.let {
            requireView().findViewById<Switch>(R.id.switchNotifications).isChecked =
                SharedPrefs.getInstance(it).localNotifications
            // Called directly because no listener call happens when the stored value already
            // matches the switch's state.
            setText(requireView().findViewById<Switch>(R.id.switchNotifications).isChecked)
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            requireView().findViewById<MaterialButton>(R.id.menuButtonPurchase).visibility =
                when (SharedPrefs.getInstance(it).isSubscribed) {
                    // Any other value, such as 0, keeps the purchase button visible.
                    1 -> View.GONE
                    else -> View.VISIBLE
                }
        }
    }

    fun onSwitch(notificationsEnabled: Boolean) {
        println("FragmentMenu -> notificationsEnabled=$notificationsEnabled")

        setText(notificationsEnabled)
        context?.let {
            SharedPrefs.getInstance(it).localNotifications = notificationsEnabled
        }
    }

    private fun setText(notificationsEnabled: Boolean) {
        if (notificationsEnabled) {
            // If the Switch is on
            requireView().findViewById<Switch>(R.id.switchNotifications)
                .setText(resources.getString(R.string.menu_notifications_on))
            requireView().findViewById<Switch>(R.id.switchNotifications)
                .setTextColor(resources.getColor(R.color.white))
        } else {
            // If the Switch is off
            requireView().findViewById<Switch>(R.id.switchNotifications)
                .setText(resources.getString(R.string.menu_notifications_off))
            requireView().findViewById<Switch>(R.id.switchNotifications)
                .setTextColor(resources.getColor(R.color.notificationsDisabledText))
        }
    }
}
