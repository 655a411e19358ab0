package io.customer.messagingpush;

/** Stand-in for the Customer.io push module over FCM (not served). */
public final class ModuleMessagingPushFCM {
    private final MessagingPushModuleConfig config;

    public ModuleMessagingPushFCM(MessagingPushModuleConfig config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "MessagingPushFCM(callback=" + config.notificationCallback + ")";
    }
}
