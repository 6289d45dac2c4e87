package com.pelvania.control;

import java.net.URL;
import java.util.Locale;

/**
 * Which municipal video origins the bridge and the local HLS proxy may reach without a route of
 * their own.
 */
final class MunicipalVideoPolicy {
    private MunicipalVideoPolicy() {
    }

    /** Yongin streams: https on the host that YonginTls pins. */
    static boolean isYongin(URL url) {
        return "https".equalsIgnoreCase(url.getProtocol()) && "its.yongin.go.kr".equalsIgnoreCase(url.getHost());
    }

    /** Geoje streams: http or https on gklink.co.kr or any of its subdomains. */
    static boolean isGklink(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol()))
                && (host.equals("gklink.co.kr") || host.endsWith(".gklink.co.kr"));
    }
}
