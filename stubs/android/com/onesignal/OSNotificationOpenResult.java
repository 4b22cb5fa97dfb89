// Stand-in for OneSignal's OSNotificationOpenResult (com.onesignal:OneSignal 3.x), which can't be had
// here: the notification the user opened and how. Built by whoever plays the push service and handed
// to OneSignal.handleNotificationOpen.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
