/*
 * Adapts a no-argument function to a navigate-up listener by casting the function's result to
 * Boolean.
 */
package app.review

import androidx.navigation.ui.AppBarConfiguration

internal class ReviewCallbackHolder(
    private val callback: () -> Any?
) : AppBarConfiguration.OnNavigateUpListener {
    /**
     * A null or non-Boolean result makes this cast throw instead of returning.
     */
    override fun onNavigateUp() = callback.invoke() as Boolean
}
