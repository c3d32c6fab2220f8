/*
 * Validates VLESS connection settings and turns them into newline-separated KEY=VALUE text, and
 * resolves a host to an IPv4 literal. buildConfig checks every field against the regex constants
 * and fixed values before it builds any text, so the output holds only values that passed.
 * isIpv4Address is shared by the address, DNS and resolve checks. Every rejection throws
 * InvalidCodeException with the invalid_connection_settings string instead of returning a partial
 * result.
 */
package app.ui;

import com.talvenia.app.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ConfigValidator {
    /**
     * Lowercase hex only, so an uppercase UUID is rejected.
     */
    public static final kotlin.text.Regex UUID_PATTERN = new kotlin.text.Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    public static final kotlin.text.Regex DOMAIN_PATTERN = new kotlin.text.Regex("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}");
    /**
     * Exactly 43 characters from the base64url alphabet.
     */
    public static final kotlin.text.Regex KEY_PATTERN = new kotlin.text.Regex("[A-Za-z0-9_-]{43}");
    /**
     * Zero to eight hex byte pairs: the empty string and up to 16 hex digits pass, and odd lengths
     * fail.
     */
    public static final kotlin.text.Regex SHORT_ID_PATTERN = new kotlin.text.Regex("([0-9a-f]{2}){0,8}");
    public static final Set FINGERPRINTS = SetsKt.setOf(new String[]{"chrome", "firefox", "safari", "ios", "android", "edge", "360", "qq", "random", "randomized"});

    public static String buildConfig(VlessSettings vlessSettings, String ipv4, String mode, boolean blockAds) {
        Intrinsics.checkNotNullParameter(vlessSettings, "s");
        List dns = vlessSettings.dns;
        String fingerprint = vlessSettings.fingerprint;
        String shortId = vlessSettings.shortId;
        String publicKey = vlessSettings.publicKey;
        String serverName = vlessSettings.serverName;
        String id = vlessSettings.id;
        int port = vlessSettings.port;
        Intrinsics.checkNotNullParameter(ipv4, "ipv4");
        Intrinsics.checkNotNullParameter(mode, "mode");
        boolean validAddress = false;
        // Port must lie in 1..65535; 0 and 65536 are both rejected.
        if (isIpv4Address(ipv4) && 1 <= port && port < 65536) {
            validAddress = true;
        }
        if (!validAddress || !UUID_PATTERN.matches(id) || !vlessSettings.flow.equals("xtls-rprx-vision") || !vlessSettings.security.equals("reality") || !DOMAIN_PATTERN.matches(serverName) || !KEY_PATTERN.matches(publicKey) || !SHORT_ID_PATTERN.matches(shortId) || !FINGERPRINTS.contains(fingerprint)) {
            throw new InvalidCodeException(R.string.invalid_connection_settings);
        }
        // One to three DNS servers are required, and each must be an IPv4 literal.
        int size = dns.size();
        if (!(1 <= size && size < 4)) {
            throw new InvalidCodeException(R.string.invalid_connection_settings);
        }
        if (!dns.isEmpty()) {
            Iterator it = dns.iterator();
            while (it.hasNext()) {
                if (!isIpv4Address((String) it.next())) {
                    throw new InvalidCodeException(R.string.invalid_connection_settings);
                }
            }
        }
        if (!SetsKt.setOf(new String[]{"smart", "all"}).contains(mode)) {
            throw new InvalidCodeException(R.string.invalid_connection_settings);
        }
        // Every line ends in a newline. With two DNS servers the DNS line joins them with a comma
        // and no spaces, and the BLOCK=ads line comes last only when blockAds is true.
        return "ADDRESS=" + ipv4 + "\nPORT=" + port + "\nID=" + id + "\nSNI=" + serverName + "\nPBK=" + publicKey + "\nSID=" + shortId + "\nFP=" + fingerprint + "\nDNS=" + CollectionsKt.joinToString(dns, ",", "", "", -1, "...", null) + "\nMODE=" + mode + "\n" + (blockAds ? "BLOCK=ads\n" : "");
    }

    public static boolean isIpv4Address(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        List parts = StringsKt.split(value, new String[]{"."}, false, 0);
        if (parts.size() != 4) {
            return false;
        }
        if (!parts.isEmpty()) {
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                String part = (String) it.next();
                Number number = StringsKt.toIntOrNull(part);
                if (number == null) {
                    return false;
                }
                int octet = number.intValue();
                if (octet < 0 || octet >= 256) {
                    return false;
                }
                // Comparing against the canonical text rejects leading zeros and signs such as 01
                // or +1, which toIntOrNull alone would accept.
                if (!Intrinsics.areEqual(String.valueOf(octet), part)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String resolveIpv4(String host) throws UnknownHostException {
        InetAddress inetAddress;
        // An IPv4 literal is returned unchanged, with no lookup.
        if (isIpv4Address(host)) {
            return host;
        }
        // Only hostnames that match DOMAIN_PATTERN reach the DNS lookup.
        if (!DOMAIN_PATTERN.matches(host)) {
            throw new InvalidCodeException(R.string.invalid_connection_settings);
        }
        // Blocking resolver call; an UnknownHostException it throws reaches the caller unchanged.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(...)");
        int length = addresses.length;
        int index = 0;
        // Takes the first IPv4 entry in resolver order and skips IPv6 results, so a host with only
        // IPv6 addresses ends in InvalidCodeException.
        while (true) {
            if (index >= length) {
                inetAddress = null;
                break;
            }
            InetAddress candidate = addresses[index];
            if (candidate instanceof Inet4Address) {
                inetAddress = candidate;
                break;
            }
            index++;
        }
        if (inetAddress != null) {
            String hostAddress = inetAddress.getHostAddress();
            if (hostAddress != null) {
                return hostAddress;
            }
        }
        throw new InvalidCodeException(R.string.invalid_connection_settings);
    }
}
