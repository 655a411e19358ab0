/*
 * Rewrites a link on the given host into the fixed https site root, keeping only what follows /go/
 * plus the raw query and fragment. Any other input, including a URI that fails to parse, returns
 * null.
 */
package casino.wizardo.app;

import java.net.URI;

/** Pure URL rules for branded installer distribution links. */
public final class DistributionLinks {
    private DistributionLinks() {}

    /** Normalizes only /go/, preserving query and fragment; rejects all other origins. */
    public static String resolve(String raw, String targetHost) {
        if (raw == null || targetHost == null || targetHost.isEmpty()) return null;
        try {
            URI uri = new URI(raw);
            // Accepts only https, the exact host ignoring case, no user info, and the default or
            // 443 port.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !targetHost.equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            String path = uri.getRawPath();
            if (!"/go".equals(path) && !(path != null && path.startsWith("/go/"))) return null;
            // substring(4) drops "/go/". For example, "/go/promo/x?a=1" becomes the site root plus
            // "promo/x?a=1", and "/go" or "/go/install" map to the bare root.
            String suffix = path.equals("/go") ? "" : path.substring(4);
            if (suffix.equals("install") || suffix.equals("install/")) suffix = "";
            String query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
            String fragment = uri.getRawFragment() != null ? "#" + uri.getRawFragment() : "";
            return "https://casino-site.example/" + suffix + query + fragment;
        } catch (Exception ignored) {
            return null;
        }
    }
}
