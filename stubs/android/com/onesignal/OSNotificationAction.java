// Stand-in for OneSignal's OSNotificationAction (com.onesignal:OneSignal 3.x), which can't be had
// here: whether the notification itself was opened or one of its buttons was pressed (actionID).
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType {
        Opened, ActionTaken
    }

    public ActionType type;
    public String actionID;
}
