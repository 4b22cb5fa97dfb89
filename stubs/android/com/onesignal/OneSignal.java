// Stand-in for OneSignal's push SDK (com.onesignal:OneSignal 3.x), which can't be had here.
// There is no push service: init() keeps the opened-handler the app registers, and
// handleNotificationOpen (not in the real API) stands for the push service delivering a notification
// the user opened. idsAvailable answers with a null user id and registration id, as no device is
// registered with any push service.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class OneSignal {
    /**
     * Only Notification exists here; the SDK's enum also has None and InAppAlert.
     */
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static final class Builder {
        private NotificationOpenedHandler openedHandler;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /** No notification is ever received here, so how one is shown in focus has nothing to act on. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        /** No subscription exists here, so there is nothing to unsubscribe. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            notificationOpenedHandler = openedHandler;
        }
    }

    private static NotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(null, null);
            }
        });
    }

    /** Not in the real API: stands for the push service delivering an opened notification. */
    public static void handleNotificationOpen(OSNotificationOpenResult result) {
        if (notificationOpenedHandler != null) notificationOpenedHandler.notificationOpened(result);
    }
}
