/*
 * Adapts a Kotlin function to an RxJava Consumer, and discards whatever value the function
 * returns.
 */
package app.review

import io.reactivex.functions.Consumer

class FunctionConsumer(
    private val function: (Any?) -> Any?
) : Consumer<Any?> {

    override fun accept(value: Any?) {
        function.invoke(value)
    }

}
