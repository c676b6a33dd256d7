/*
 * Shows an update prompt that opens the app's store page and, unless the application reports a
 * forced update, lets the user continue to the restaurant list. The continue label and the back
 * button both call onBackButtonPressed, so both follow the same forced-update rule.
 */
package com.jalnetro.jalnetro.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalnetro.jalnetro.R
import com.jalnetro.jalnetro.activity.MainActivity
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener

class UpdateFragment : BaseFragment(), OnBackButtonPressedListener {

    companion object {
        fun newInstance(): UpdateFragment {
            val fragment = UpdateFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears the application's update-request flag when the prompt is built; only the forced
        // path in onBackButtonPressed sets it again.
        this.getApplication().needMakeUpdateRequest = false
        val view = inflater.inflate(R.layout.update_fragment_layout, container, false)
        val linkTv = view.findViewById<TextView>(R.id.update_fragment_link_tv)
        val continueTv = view.findViewById<TextView>(R.id.update_fragment_continue_tv)
        // With a forced update the continue option is hidden, leaving the store link and back as
        // the only actions.
        if (this.getApplication().isNeedForceUpdate) continueTv.visibility = View.GONE
        linkTv.setOnClickListener {
            this.openLink("https://play.google.com/store/apps/details?id=com.jalnetro.freshkbho&hl=en")
        }

        continueTv.setOnClickListener { onBackButtonPressed() }

        return view
    }

    override fun onBackButtonPressed() {
        if (!this.getApplication().isNeedForceUpdate) {
            this.getMainActivity().selectFragment(MainActivity.SCREEN_RESTAURANT_LIST)
        } else {
            // A forced update cannot be skipped: close the app and check again on the next start
            this.getApplication().needMakeUpdateRequest = true
            if (this.getMainActivity() != null) this.getMainActivity().finish()
        }
    }
}
