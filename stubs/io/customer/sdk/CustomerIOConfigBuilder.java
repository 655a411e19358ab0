package io.customer.sdk;

import android.app.Application;

import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.data.model.Region;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Customer.io SDK's configuration builder (not served). */
public class CustomerIOConfigBuilder {
    private final String cdpApiKey;
    private Region region;
    private final List<Object> modules = new ArrayList<>();

    public CustomerIOConfigBuilder(Application application, String cdpApiKey) {
        // The application is ignored here, though the real SDK needs it.
        this.cdpApiKey = cdpApiKey;
    }

    public CustomerIOConfigBuilder region(Region region) {
        this.region = region;
        return this;
    }

    public CustomerIOConfigBuilder addCustomerIOModule(ModuleMessagingPushFCM module) {
        modules.add(module);
        return this;
    }

    public CustomerIOConfig build() {
        return new CustomerIOConfig(cdpApiKey, region, modules);
    }
}
