/*
 * Adapts TextWatcher so that subclasses receive the bound TextView and its whole current text
 * after every edit. The before and during callbacks do nothing.
 */
package app.telecom

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

abstract class TextViewWatcher(val textView: TextView) : TextWatcher {
  
  abstract fun onTextValueChanged(textView: TextView, value: String)
  
  override fun afterTextChanged(s: Editable) {
	onTextValueChanged(textView, textView.text.toString())
  }
  
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
  }
  
  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
  }
  
}
