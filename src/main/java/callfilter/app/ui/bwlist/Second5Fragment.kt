/*
 * Mirrors First5Fragment: shows fragment_second5 and navigates back to First5Fragment when
 * button_second is tapped.
 */
package callfilter.app.ui.bwlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import callfilter.app.R

/**
 * A simple [Fragment] subclass as the second destination in the navigation.
 */
class Second5Fragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second5, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This runs once the view exists, so findViewById can reach button_second. Like any action,
     * the id must be defined from this destination in the navigation graph.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.button_second).setOnClickListener {
            findNavController().navigate(R.id.action_Second5Fragment_to_First5Fragment)
        }
    }
}
