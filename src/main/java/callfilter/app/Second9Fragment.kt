/*
 * Shows the fragment_second9 layout and wires its button_second to navigate through a nav graph
 * action toward First9Fragment. The view is inflated in onCreateView, and the click handler is
 * attached only once onViewCreated hands over that view.
 */
package callfilter.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

class Second9Fragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second9, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.button_second).setOnClickListener {
            // findNavController finds the controller that hosts this fragment, so this action id
            // has to be defined from this destination in that graph.
            findNavController().navigate(R.id.action_Second9Fragment_to_First9Fragment)
        }
    }
}
