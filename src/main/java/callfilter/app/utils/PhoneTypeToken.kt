/*
 * An empty Gson TypeToken subclass whose captured type argument is Any.
 */
package callfilter.app.utils

import com.google.gson.reflect.TypeToken

class PhoneTypeToken : TypeToken<Any>() {

}
