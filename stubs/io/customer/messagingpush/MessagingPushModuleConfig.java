/*
 * Keeps only the notification callback, unlike Customer.io's config, which holds more push
 * settings.
 */
package io.customer.messagingpush;

import io.customer.messagingpush.data.communication.CustomerIOPushNotificationCallback;

/** Stand-in for the Customer.io push module's settings (not served). */
public final class MessagingPushModuleConfig {
    final CustomerIOPushNotificationCallback notificationCallback;

    private MessagingPushModuleConfig(CustomerIOPushNotificationCallback notificationCallback) {
        this.notificationCallback = notificationCallback;
    }

    public static final class Builder {
        private CustomerIOPushNotificationCallback notificationCallback;

        public Builder setNotificationCallback(CustomerIOPushNotificationCallback callback) {
            this.notificationCallback = callback;
            return this;
        }

        public MessagingPushModuleConfig build() {
            return new MessagingPushModuleConfig(notificationCallback);
        }
    }
}
