// Stand-in for OneSignal's OSNotificationPayload (com.onesignal:OneSignal 3.x), which can't be had
// here: a notification's title, body and the custom data sent with it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
