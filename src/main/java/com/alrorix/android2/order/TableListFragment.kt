/*
 * Acts only as a redirect: creating its view starts the table list screen and closes the host
 * activity.
 */
package com.alrorix.android2.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

// Opens TableListActivity instead of showing a view of its own
class TableListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        startActivity(Intent(requireContext(), TableListActivity::class.java))
        // Finishing the host means Back from the new screen does not return to it.
        requireActivity().finish()
        return null
    }
}
