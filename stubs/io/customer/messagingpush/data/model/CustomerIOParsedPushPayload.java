package io.customer.messagingpush.data.model;

import android.os.Bundle;

/** Stand-in for a push message as the Customer.io push module parses it (not served). */
public final class CustomerIOParsedPushPayload {
    private final Bundle extras;
    private final String deepLink;

    public CustomerIOParsedPushPayload(Bundle extras, String deepLink) {
        this.extras = extras;
        this.deepLink = deepLink;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
