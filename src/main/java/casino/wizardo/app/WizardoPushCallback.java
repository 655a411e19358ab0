/*
 * Handles Customer.io push clicks by opening MainActivity with the payload's extras. An https deep
 * link is added as the "push_url" extra, a link with the "wizardo" scheme is set as the intent
 * data, and a click with no deep link opens the activity unchanged. Any other deep link returns
 * null here without starting anything.
 */
package casino.wizardo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import io.customer.messagingpush.data.communication.CustomerIOPushNotificationCallback;
import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload;

import kotlin.Unit;

/**
 * CIO push tıklamalarını işler: https veya wizardo: deep link'leri ve
 * deep link'siz tıklamalar MainActivity'yi açar; diğer deep link'ler burada
 * işlenmez.
 */
public final class WizardoPushCallback implements CustomerIOPushNotificationCallback {

    @Override
    public Unit onNotificationClicked(CustomerIOParsedPushPayload payload, Context context) {
        String deep = payload.getDeepLink();
        // For example, a "market:" link returns null, while "https:" links, "wizardo:" links and
        // an empty or missing deep link continue below.
        if (deep != null && !deep.isEmpty()
            && !AppDomains.isHttps(deep)
            && !"wizardo".equals(Uri.parse(deep).getScheme())) {
            // https veya wizardo: dışındaki deep link'ler burada işlenmez.
            return null;
        }

        // NEW_TASK is needed because the context may not be an Activity; SINGLE_TOP with CLEAR_TOP
        // reuses an existing MainActivity instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are copied first, so a payload extra named "push_url" is overwritten by the https
        // deep link set below.
        intent.putExtras(payload.getExtras());
        if (deep != null && !deep.isEmpty()) {
            if (AppDomains.isHttps(deep)) {
                // https bağlantısı extra olarak iletilir.
                intent.putExtra("push_url", deep);
            } else {
                // wizardo: deep link intent verisi olarak iletilir.
                intent.setData(Uri.parse(deep));
            }
        }
        context.startActivity(intent);
        return Unit.INSTANCE;
    }

    @Override
    public void onNotificationComposed(CustomerIOParsedPushPayload payload, NotificationCompat.Builder builder) {
        // Bildirim olduğu gibi kalır.
    }
}
