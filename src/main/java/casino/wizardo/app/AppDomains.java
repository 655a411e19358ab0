/*
 * Decides whether a URL points at one of the listed hosts over HTTPS, and builds origin patterns
 * for those hosts. isInternal first requires isHttps, then parses the URL again to check the port
 * and match the host against each entry or a subdomain of it.
 */
package casino.wizardo.app;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AppDomains {

    public static final String[] HOSTS = {
        "alpha.example",
        "bravo.example",
        "charlie.example",
        "delta.example",
        "echo.example",
        "foxtrot.example"
    };

    private AppDomains() {}

    public static boolean isHttps(String url) {
        try {
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme())
                && u.getHost() != null
                && u.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInternal(String url) {
        if (!isHttps(url)) return false;
        try {
            URI u = new URI(url);
            int port = u.getPort();
            if (port != -1 && port != 443) return false;
            String host = u.getHost().toLowerCase(Locale.ROOT);
            for (String h : HOSTS) {
                // The leading dot makes sub.alpha.example match but xalpha.example not.
                if (host.equals(h) || host.endsWith("." + h)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static Set<String> origins() {
        Set<String> out = new HashSet<>();
        for (String h : HOSTS) {
            out.add("https://" + h);
            out.add("https://*." + h);
        }
        return out;
    }
}
