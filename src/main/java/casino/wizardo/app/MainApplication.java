/*
 * Sets up the Customer.io SDK once per process when the build-time CDP key is non-empty, adding
 * the FCM push module only if a FirebaseApp already exists, and publishes the result in static
 * volatile flags that other threads can read. After a successful init with Firebase, the FCM token
 * is fetched asynchronously and passed to TokenBridge and CioDeviceReg. Any exception during setup
 * is caught and logged, so the app still starts. AppPixel lifecycle tracking and ForegroundTracker
 * are installed in every case, including when the key is empty or init failed.
 */
package casino.wizardo.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.customer.messagingpush.MessagingPushModuleConfig;
import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.customer.sdk.CustomerIOConfigBuilder;
import io.customer.sdk.data.model.Region;

public class MainApplication extends Application {
    /**
     * Set to true only after CustomerIO.initialize returns without throwing; it stays false when
     * the key is empty or setup fails.
     */
    public static volatile boolean cioReady = false;
    /**
     * CIO başlatıldığında en az bir FirebaseApp varsa ve push modülü eklendiyse true.
     */
    public static volatile boolean pushReady = false;
    public static Application appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because TokenBridge reads appContext to persist the token; if it were
        // still null, the token would be cached only in memory.
        appContext = this;

        String cdpApiKey = BuildConfig.CIO_CDP_API_KEY;
        // An empty key skips the SDK entirely, so cioReady and pushReady both stay false.
        if (!cdpApiKey.isEmpty()) {
            try {
                CustomerIOConfigBuilder builder = new CustomerIOConfigBuilder(this, cdpApiKey)
                        .region(Region.EU.INSTANCE);

                // Firebase yoksa push modülünü ekleme (SDK yine de başlar).
                boolean hasFirebase = !FirebaseApp.getApps(this).isEmpty();
                if (hasFirebase) {
                    MessagingPushModuleConfig pushConfig = new MessagingPushModuleConfig.Builder()
                            .setNotificationCallback(new WizardoPushCallback())
                            .build();
                    builder.addCustomerIOModule(new ModuleMessagingPushFCM(pushConfig));
                }

                CustomerIO.initialize(builder.build());
                cioReady = true;
                // pushReady is reached only after a successful init, so it is true only when the
                // SDK started and the push module was added.
                pushReady = hasFirebase;
                if (hasFirebase) {
                    // The token arrives later on a callback; failed tasks and null results are
                    // dropped without retrying.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            TokenBridge.setToken(task.getResult());
                            CioDeviceReg.onFcmToken(task.getResult());
                        }
                    });
                }
                L.i("CIO", hasFirebase ? "EU SDK and push enabled" : "EU SDK enabled; Firebase not configured");
            } catch (Exception e) {
                L.e("CIO", "Initialization failed", e);
            }
        } else {
            L.i("CIO", "Not configured; website and OpenPixel remain available");
        }

        // Runs regardless of the branch above, so tracking never depends on the SDK starting.
        AppPixel.trackLifecycle(this);
        ForegroundTracker.install(this);
    }
}
