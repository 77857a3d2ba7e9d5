/*
 * Shows the fragment_second layout and gives its button_second a listener that does nothing, so
 * taps on it trigger no action.
 */
package callfilter.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

class SecondFragment : Fragment() {

    /**
     * A single stateless object, so every SecondFragment instance shares it, and the button's
     * listener keeps no reference to any fragment.
     */
    object EmptyClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Do nothing
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.button_second).setOnClickListener(EmptyClickListener)
    }
}
