package io.customer.sdk;

import java.util.List;

/** Stand-in for the Customer.io SDK's configuration (not served): what the builder was given. */
public final class CustomerIOConfig {
    private final String description;

    CustomerIOConfig(String cdpApiKey, Object region, List<Object> modules) {
        description = "cdpApiKey=" + cdpApiKey + " region=" + region + " modules=" + modules;
    }

    @Override
    public String toString() {
        return description;
    }
}
