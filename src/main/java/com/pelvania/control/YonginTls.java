/*
 * Sets up TLS for HTTPS connections to one municipal video origin. configure rejects other URLs
 * and takes the platform's default X509 trust manager. It wraps that manager so server checks
 * carry a fixed host name, wraps it again with completing, and installs the result through a new
 * SSLContext. If the first server check fails, completing retries once with a bundled intermediate
 * certificate appended, but only when the chain's last certificate names that intermediate as
 * issuer and is signed by its key.
 */
package com.pelvania.control;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class YonginTls {
    /**
     * Base64 text of one DER-encoded X.509 certificate, decoded each time intermediate is called.
     */
    private static final String INTERMEDIATE =
            "MIIFjTCCA3WgAwIBAgIRAIN9TriekS/nLK07x2kt3CAwDQYJKoZIhvcNAQELBQAwTDEgMB4GA1UECxMXR2xvYmFsU2lnbiBSb290"
                    + "IENBIC0gUjYxEzARBgNVBAoTCkdsb2JhbFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMjUwNTIxMDIzNjUyWhcNMjcwNTIx"
                    + "MDAwMDAwWjBVMQswCQYDVQQGEwJCRTEZMBcGA1UEChMQR2xvYmFsU2lnbiBudi1zYTErMCkGA1UEAxMiR2xvYmFsU2lnbiBHQ0Mg"
                    + "UjYgQWxwaGFTU0wgQ0EgMjAyNTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ/oiu0Bviq52UUEADbFWmgu3rC7KDSM"
                    + "oorLN1Wd03McG3Z1aP71DlPCE33838r72Dfuj5M9LXfiQLJpAu6MwNExmKOzothw4x0zGf5oBYyrCMGm3fBpLPafwYQ3MchBOWMT"
                    + "bf83rKUPLH48KCJ0MnU8GUl8oA/J81wIvbbKPuNrFf6hvJDccjzc4NyxLz3A89zjV2g5whCg5O0u9YX4Zxk9JHuc/LvllOJO4waA"
                    + "YLjbWBJkz3rV3ts1SmSYnJqmyRTIjXwQgRvhEYqtDbRskt0W7M6cPwCze3GTBN2UHNpHkMs3YmVxku68I0aOQn5+uz//fDROP3z1"
                    + "Z/7IAPteRtECAwEAAaOCAV8wggFbMA4GA1UdDwEB/wQEAwIBhjAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwEgYDVR0T"
                    + "AQH/BAgwBgEB/wIBADAdBgNVHQ4EFgQUxbSTj28r3B5Iv7cQMIXO0bK7SC0wHwYDVR0jBBgwFoAUrmwFo5MT4qLn4tcc1sfwf8hn"
                    + "U6AwewYIKwYBBQUHAQEEbzBtMC4GCCsGAQUFBzABhiJodHRwOi8vb2NzcDIuZ2xvYmFsc2lnbi5jb20vcm9vdHI2MDsGCCsGAQUF"
                    + "BzAChi9odHRwOi8vc2VjdXJlLmdsb2JhbHNpZ24uY29tL2NhY2VydC9yb290LXI2LmNydDA2BgNVHR8ELzAtMCugKaAnhiVodHRw"
                    + "Oi8vY3JsLmdsb2JhbHNpZ24uY29tL3Jvb3QtcjYuY3JsMCEGA1UdIAQaMBgwCAYGZ4EMAQIBMAwGCisGAQQBoDIKAQMwDQYJ"
                    + "KoZIhvcNAQELBQADggIBAB/uvBuZf4CiuSahwiXn4geF52roAH+6jxsEPTXTfb7bbeMDXsYgRRsOTNA70ruZTnz5DfFMuBhN"
                    + "oFhIFb0qR1izdy6VkdKOqFPNF2dOFI1EcnY9l2ory9mrzHqVbrL4vzUd17FLUVyjTVU7PAv4nxyhnO1GTeT83YlrdRF31NyR"
                    + "6bvZVTEERHmpbWSgeveJLRtaMzlGWiLZ8IwkH7o6GH3jp/KPtDW4Npu8w64HrRZdN2pqQhi7+YKwfHM7H+2UdM1BGN0sjOWM"
                    + "VbMSB9MtCsleS2Mb7TRZEbOHxECJLLIluQypZr7Pol3+hAqrhyKIk+6y+Da0NeDuWxW59Ku4NvClqW1UFX1SpfNGhzVfp/CH"
                    + "+vPM1tySomx2jE0EnYZuGwVucXPBsp5nUWqUV9+143glVuS7GTg9hFPjNBInn17HbCoIIQIOzj5Vd9bK3A9UGxXNpwenDHEa"
                    + "lCsD/4eQYDHPhFE7sNe0D/OXu+FAM02VZkARx37Jp4bDdujvgL9PvZPR3wThvDN1CTU8Bc3xea3yKFAraKcPZLkhReQUAm2V"
                    + "pR+HSJRPlUpYizlF9WkLh3KcAVCBJWvnOkVwxyU5QJMcnwW95JlOtx+9100GL99jHE5rs3gXp7F4bg8H01QT9jVOhBBmQ7nQ"
                    + "oXuwI0tqal2QUqZz3eeu62CU7xBwtfYR";

    /**
     * Parses a new certificate object on every call; a parse failure is thrown as
     * CertificateException.
     */
    static X509Certificate intermediate() throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(INTERMEDIATE, Base64.DEFAULT)));
    }

    /**
     * The intermediate is parsed once here, so a bad constant fails when the trust manager is
     * built rather than during a handshake.
     */
    static X509TrustManager completing(X509TrustManager platform) throws CertificateException {
        X509Certificate issuer = intermediate();
        return new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platform.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A chain that the wrapped manager already accepts returns at once; the fallback
                // runs only after a failure.
                try {
                    platform.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException leafFailure) {
                    // Retry with the bundled intermediate appended when the server omits it from the chain
                    if (chain == null || chain.length == 0) {
                        throw leafFailure;
                    }
                    // The intermediate can only be added after the last certificate the server
                    // sent.
                    X509Certificate presented = chain[chain.length - 1];
                    if (!presented.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                        throw leafFailure;
                    }
                    // An expired or not-yet-valid intermediate throws its own CertificateException
                    // here, not the original failure.
                    issuer.checkValidity();
                    try {
                        // Matching names are not enough; the intermediate's key must have signed
                        // the presented certificate.
                        presented.verify(issuer.getPublicKey());
                    } catch (Exception signatureFailure) {
                        throw leafFailure;
                    }

                    // A chain [leaf] becomes [leaf, intermediate], and [leaf, a] becomes [leaf, a,
                    // intermediate].
                    X509Certificate[] completed = Arrays.copyOf(chain, chain.length + 1);
                    completed[chain.length] = issuer;
                    // The completed chain still goes through full platform validation, and any
                    // failure here propagates unchanged.
                    platform.checkServerTrusted(completed, authType);
                }
            }
        };
    }

    /**
     * Must run before the connection connects, because HttpsURLConnection does not accept a new
     * socket factory after that.
     */
    static void configure(HttpsURLConnection connection) throws Exception {
        if (!MunicipalVideoPolicy.isYongin(connection.getURL())) {
            throw new CertificateException("Unexpected video origin");
        }
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted roots.
        factory.init((KeyStore) null);
        X509TrustManager platform = null;
        // If the factory returns more than one X509 manager, the last one is kept.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platform = (X509TrustManager) manager;
            }
        }
        if (platform == null) {
            throw new CertificateException("No platform trust manager");
        }
        X509TrustManager originalPlatform = platform;
        // The extensions object lets server checks pass a host name to the platform trust manager.
        X509TrustManagerExtensions checks = new X509TrustManagerExtensions(platform);
        X509TrustManager hostBound = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return originalPlatform.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                originalPlatform.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Every server chain is checked against this one fixed host, whatever host the
                // connection uses.
                checks.checkServerTrusted(chain, authType, "its.yongin.go.kr");
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Because the host-bound manager sits inside completing, both the first check and the
        // retry with the appended intermediate pass the fixed host name.
        context.init(null, new TrustManager[]{completing(hostBound)}, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
    }
}
