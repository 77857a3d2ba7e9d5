/*
 * Passes a switch's new checked state to one of four settings save functions in unsafeSettings,
 * chosen by the index given at construction. Each branch casts the owner to unsafeSettings, so the
 * owner must be that activity. Any index other than 0 to 3 throws.
 */
package callfilter.app

import android.widget.CompoundButton

class SwitchListener(val index: Int, val owner: Any):
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton?, check: Boolean) {

        // unsafeSettings.onCreate fixes the index for each switch: 0 is switchUseMasks, 1 is
        // notAskNotification, 2 is blockHidden and 3 is blockAllExpectContacts.
        when (index) {

            // Just set settings
            0 -> {
                val activity = owner as unsafeSettings
                if (check) unsafeSettings.saveUseMasks(activity, true)
                    else unsafeSettings.saveUseMasks(activity, false)
            }

            // Just set settings
            1 -> {
                val activity = owner as unsafeSettings
                if (check) unsafeSettings.saveNotAsk(activity, true)
                    else unsafeSettings.saveNotAsk(activity, false)
            }

            // Just set settings
            2 -> {
                val activity = owner as unsafeSettings
                if (check) unsafeSettings.saveBlockHidden(activity, true)
                    else unsafeSettings.saveBlockHidden(activity, false)
            }

            // Check permission required
            3 -> {
                val activity = owner as unsafeSettings
                // Turning this on may only start a READ_CONTACTS permission request without saving
                // anything. The activity's onRequestPermissionsResult then stores the value.
                when(check) {
                    false -> unsafeSettings.setExpectContacts(activity, false)
                    true -> unsafeSettings.setExpectContacts(activity, true)
                }
            }

            else -> throw NullPointerException()

        }
    }

}
