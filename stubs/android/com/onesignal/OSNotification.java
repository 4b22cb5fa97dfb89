// Stand-in for OneSignal's OSNotification (com.onesignal:OneSignal 3.x), which can't be had here: a
// received notification, holding its payload.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
