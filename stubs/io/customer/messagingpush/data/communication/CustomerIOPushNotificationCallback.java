package io.customer.messagingpush.data.communication;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload;

import kotlin.Unit;

/**
 * Stand-in for the Customer.io push module's callback (not served). onNotificationClicked
 * returns null to leave the tap to the SDK.
 */
public interface CustomerIOPushNotificationCallback {
    Unit onNotificationClicked(CustomerIOParsedPushPayload payload, Context context);

    void onNotificationComposed(CustomerIOParsedPushPayload payload, NotificationCompat.Builder builder);
}
