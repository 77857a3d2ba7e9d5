package app.calls.list

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Dials or writes an SMS to the number the row's popup has just put on the clipboard.
 */
class Call(private val context: Context?) {

    fun simpleCall() = start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clipboardNumber())))

    fun sendSMS() = start(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + clipboardNumber())))

    private fun clipboardNumber(): String {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.text.toString()
    }

    private fun start(intent: Intent) {
        context?.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
