/*
 * Shows the fragment_first5 layout and moves to Second5Fragment through its navigation action when
 * button_first is tapped.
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
 * A simple [Fragment] subclass as the default destination in the navigation.
 */
class First5Fragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first5, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The listener is attached here because onCreateView only returns the inflated view.
     * findNavController finds the controller that hosts this fragment, and navigate throws if the
     * action id is not defined from the current destination.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.button_first).setOnClickListener {
            findNavController().navigate(R.id.action_First5Fragment_to_Second5Fragment)
        }
    }
}
