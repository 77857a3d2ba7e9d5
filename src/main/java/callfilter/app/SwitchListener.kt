package callfilter.app

import android.widget.CompoundButton

class SwitchListener(val from: Int, val clazz: Any):
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton?, check: Boolean) {

        when (from) {

            // Just set settings
            0 -> {
                val clz = clazz as unsafeSettings
                if (check) unsafeSettings.saveUseMasks(clz, true)
                    else unsafeSettings.saveUseMasks(clz, false)
            }

            // Just set settings
            1 -> {
                val clz = clazz as unsafeSettings
                if (check) unsafeSettings.saveNotAsk(clz, true)
                    else unsafeSettings.saveNotAsk(clz, false)
            }

            // Just set settings
            2 -> {
                val clz = clazz as unsafeSettings
                if (check) unsafeSettings.saveBlockHidden(clz, true)
                    else unsafeSettings.saveBlockHidden(clz, false)
            }

            // Check permission required
            3 -> {
                val clz = clazz as unsafeSettings
                when(check) {
                    false -> unsafeSettings.setExpectContacts(clz, false)
                    true -> unsafeSettings.setExpectContacts(clz, true)
                }
            }

            else -> throw NullPointerException()

        }
    }

}
