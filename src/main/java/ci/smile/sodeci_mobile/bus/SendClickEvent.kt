package ci.smile.sodeci_mobile.bus

/**
 * EventBus message between the activities, fragments and the connectivity receiver: "online",
 * "offline", the toolbar actions ("addAction", "shareAction", ...) and the like.
 */
class SendClickEvent(val message: String)
