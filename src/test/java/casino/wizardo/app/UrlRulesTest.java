/*
 * Checks AppDomains and DistributionLinks directly, without starting the app.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlRulesTest {

    @Test
    public void appDomainsAcceptOnlyTheAppsHttpsHosts() {
        assertTrue(AppDomains.isInternal("https://alpha.example/lobby"));
        // Host matching ignores case, and an explicit default port 443 is accepted.
        assertTrue(AppDomains.isInternal("https://PAY.Foxtrot.example:443/x"));
        assertFalse(AppDomains.isInternal("http://alpha.example/"));
        // Any other port, user info, http, or a host that merely ends in an allowed name is
        // rejected.
        assertFalse(AppDomains.isInternal("https://alpha.example:8443/"));
        assertFalse(AppDomains.isInternal("https://user@alpha.example/"));
        assertFalse(AppDomains.isInternal("https://evilalpha.example/"));
        assertFalse(AppDomains.isInternal("not a url"));
        assertFalse(AppDomains.isHttps("https:///nohost"));
        // The origin list has 12 entries, some of them wildcard subdomains.
        assertEquals(12, AppDomains.origins().size());
        assertTrue(AppDomains.origins().contains("https://*.echo.example"));
    }

    @Test
    public void distributionLinksMapGoPathsToTheSite() {
        String host = BuildConfig.APP_LINK_HOST;
        assertEquals("https://casino-site.example/", DistributionLinks.resolve("https://links.example/go", host));
        // /go with no further path, or with install and a trailing slash, maps to the site root;
        // any other path after /go is appended together with the query and fragment.
        assertEquals("https://casino-site.example/", DistributionLinks.resolve("https://links.example/go/install/", host));
        assertEquals("https://casino-site.example/a/b?q=1#f", DistributionLinks.resolve("https://LINKS.example:443/go/a/b?q=1#f", host));
        // /gone is not a /go path, so only a whole path segment matches.
        assertNull(DistributionLinks.resolve("https://links.example/gone", host));
        assertNull(DistributionLinks.resolve("https://other.example/go/x", host));
        assertNull(DistributionLinks.resolve("http://links.example/go/x", host));
        assertNull(DistributionLinks.resolve("https://links.example:8443/go/x", host));
        assertNull(DistributionLinks.resolve("https://u@links.example/go/x", host));
        // An empty link host disables the mapping.
        assertNull(DistributionLinks.resolve("https://links.example/go/x", ""));
    }
}
