/*
 * Shows a fragment inflated from fragment_second17 with one button. Tapping it follows the
 * navigation action back to First17Fragment, mirroring the first fragment.
 */
package callfilter.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import callfilter.app.R

/**
 * A simple [Fragment] subclass that navigates back to [First17Fragment].
 */
class Second17Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.fragment_second17, container, false)
    }

    override fun onDetach() {
        super.onDetach()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.button_second).setOnClickListener {
            // The action id must exist in the nav graph of the hosting NavHost. Otherwise navigate
            // throws at the moment of the tap.
            findNavController().navigate(R.id.action_Second17Fragment_to_First17Fragment)
        }
    }
}
