/*
 * Long-pressing a list row copies its shown number to the clipboard as plain text, labelled with
 * sBwPhone, and shows a toast. Returning true consumes the press.
 */
package app.ui.bwlist

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import callfilter.app.R

class BwLongClickListener (private val holder: BwViewHolder,
                           private val context: Context?

    ) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {

        val clipboard =
            holder.itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(context?.getString(R.string.sBwPhone), holder.phoneText?.text)
        clipboard.setPrimaryClip(clip)

        val popup = Toast.makeText(v.context, context?.getString(R.string.sBwNumCopied), Toast.LENGTH_SHORT)

        popup.show()

        return true

    }


}
