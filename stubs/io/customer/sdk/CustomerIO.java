package io.customer.sdk;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Customer.io Android SDK (not served): keeps the identified profile and the
 * registered device token, and logs each call under the tag "CustomerIO".
 */
public final class CustomerIO {
    private static final String TAG = "CustomerIO";
    private static CustomerIO instance;

    private String profile;
    private String deviceToken;

    private CustomerIO() {}

    public static synchronized void initialize(CustomerIOConfig config) {
        instance = new CustomerIO();
        Log.i(TAG, "initialize " + config);
    }

    public static synchronized CustomerIO instance() {
        if (instance == null) throw new IllegalStateException("CustomerIO is not initialized");
        return instance;
    }

    public synchronized void identify(String userId, Map<String, Object> traits) {
        profile = userId;
        // Only the user id is kept and logged; nothing is sent.
        Log.i(TAG, "identify " + userId + " " + traits);
    }

    public synchronized void clearIdentify() {
        Log.i(TAG, "clearIdentify " + profile);
        profile = null;
    }

    public synchronized void track(String name, Map<String, Object> properties) {
        Log.i(TAG, "track " + name + " " + properties + " profile=" + profile);
    }

    public synchronized void registerDeviceToken(String token) {
        deviceToken = token;
        Log.i(TAG, "registerDeviceToken " + token + " profile=" + profile);
    }

    public synchronized String getRegisteredDeviceToken() {
        return deviceToken;
    }
}
