package ci.smile.sodeci_mobile.interfaces

/* Callbacks for application background and foreground transitions */
interface LifecycleDelegate {
    /**
     * Called on background and foreground transitions; typ is passed through from the caller.
     */
    fun onAppBackgrounded(typ:Int)
    fun onAppForegrounded(typ:Int)
}
