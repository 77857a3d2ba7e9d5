/*
 * Static helpers, exposed to Java through @JvmStatic, that join strings with + or a StringBuilder.
 * Some read a Cursor column or a JsonReader name, and some write debug logs. Helpers that take a
 * StringBuilder append to the caller's builder and return its entire contents.
 */
package app.util.text

import android.database.Cursor
import android.util.JsonReader
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

object StringHelper
{
	// Subtracts offset, scales, then adds defaultOffset: x 5, offset 1, scale 2 and defaultOffset
	// 3 give 4 times 2 plus 3, which is 11.
	@JvmStatic
	fun scaleOffset(x: Float,offset: Float, scale: Float, defaultOffset: Float): Float = (x - offset).times(scale) + defaultOffset
	// Looks the column up by name on each call; the tag argument is not used.
	@JvmStatic
	fun getStringColumn(cursor: Cursor, name: String, tag: String): String = cursor.getString(cursor.getColumnIndex(name))
	@JvmStatic
	fun concat3(arg1: String, arg2: String, arg3: String): String = arg1 + arg2 + arg3
	// Appends to the passed builder, so earlier contents are kept in the returned string.
	@JvmStatic
	fun appendTwo(sb: StringBuilder, a: String, b: String): String = sb.run { append(a).append(b) }.toString()
	@JvmStatic
	fun appendThree(sb: StringBuilder, a: String, b: String, c: String): String = sb.run { append(a).append(b).append(c) }.toString()
	@JvmStatic
	fun newBuilder(arg: String): StringBuilder = StringBuilder().append(arg)
	@JvmStatic
	fun buildWithInt(prefix: String, value: Int, suffix: String): StringBuilder = StringBuilder().append(prefix).append(value).append(suffix)
	@JvmStatic
	fun newBuilderPair(a: String, b: String): StringBuilder = StringBuilder().append(a).append(b)
	@JvmStatic
	fun concatBuilder3(a: String, b: String, c: String): StringBuilder = StringBuilder().append(a).append(b).append(c)
	// The returned IntRef starts at 0 whatever value is passed; the Result round trip just returns
	// value and discards it.
	@JvmStatic
	fun newIntRef(value: Any?): Ref.IntRef {
		Result.success(value).getOrThrow()
		return Ref.IntRef()
	}
	// The returned ObjectRef starts as null, independent of value.
	@JvmStatic
	fun newObjectRef(value: Any?): Ref.ObjectRef<Any?> {
		Result.success(value).getOrThrow()
		return Ref.ObjectRef()
	}
	@JvmStatic
	fun readName(reader: JsonReader): String = reader.nextName().also { it.hashCode() }
	// Appends the fragment's toString to the caller's builder and logs the whole builder at debug
	// level under tag.
	@JvmStatic
	fun logFragment(sb: StringBuilder, fragment: Fragment, tag: String) {
		sb.append(fragment)
		Log.d(tag, sb.toString())
	}
	// The view, adapter, layout manager and context appear through their toString forms, preceded
	// by a space.
	@JvmStatic
	fun appendViewInfo(view: RecyclerView, sb: StringBuilder): String = sb.run { append(" $view, adapter:${view.adapter}, layout:${view.layoutManager}, context:${view.context}") }.toString()
	@JvmStatic
	fun concatInt(prefix: String, value: Int): String = prefix + value
	@JvmStatic
	fun concatIntString(prefix: String, value: Int, suffix: String): String = prefix + value + suffix
	@JvmStatic
	fun concatIntStringInt(prefix: String, value: Int, separator: String, suffix: Int): String = prefix + value + separator + suffix
	@JvmStatic
	fun concatLong(prefix: String, value: Long): String = prefix + value
	@JvmStatic
	fun concatFragment(prefix: String, fragment: Fragment, suffix: String): String = prefix + fragment + suffix
	@JvmStatic
	fun concatStrings(a: String, b: String): String = a + b
}
