/*
 * Callback that hands a listener the clicked data item of type T.
 */
package ci.smile.sodeci_mobile.interfaces

interface OnAdapterListener<T> {
    fun onItemClick(data: T)
}
