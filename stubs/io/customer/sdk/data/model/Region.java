package io.customer.sdk.data.model;

/** Stand-in for the Customer.io SDK's data regions (not served). */
public abstract class Region {
    private final String code;

    private Region(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * No US region here, unlike the real SDK.
     */
    public static final class EU extends Region {
        public static final EU INSTANCE = new EU();

        private EU() {
            super("EU");
        }
    }
}
