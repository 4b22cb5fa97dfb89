/*
 * Request outcome: success gives a message, an optional item or list, and a count (default -1).
 */
package ci.smile.sodeci_mobile.interfaces

interface RequestCallback<T> {
    fun onSuccess(message: String, item: T? = null, items: List<T>? = null, count: Int = -1)
    fun onError(message: String)
}
