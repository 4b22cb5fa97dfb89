/*
 * Two per-item callbacks, send and Supr, each receiving one item of type T.
 */
package ci.smile.sodeci_mobile.interfaces

interface OnSauvegardeAdapterListener<T> {
    fun onItemSendClick(data: T)
    fun onItemSuprClick(data: T)
}
