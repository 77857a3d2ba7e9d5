/*
 * Shows a fragment inflated from fragment_first17 with a single button. Tapping the button follows
 * the navigation action to Second17Fragment. The switch goes through the Navigation component's
 * controller.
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
 * A simple [Fragment] subclass that navigates to [Second17Fragment].
 */
class First17Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_first17, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.button_first).setOnClickListener {
            // findNavController throws IllegalStateException unless this fragment is hosted inside
            // a NavHost that defines this action.
            findNavController().navigate(R.id.action_First17Fragment_to_Second17Fragment)
        }
    }
}
