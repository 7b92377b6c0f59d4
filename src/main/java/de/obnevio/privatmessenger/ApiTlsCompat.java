/*
 * Builds a TLS socket factory for the API that accepts a server chain if either the platform trust
 * store or a single bundled root certificate validates it. The bundled certificate is read from a
 * raw resource and checked to be a self-issued X.509 certificate with the expected subject before
 * it is put into an in-memory key store; a mismatch makes create() throw IllegalStateException.
 */
package de.obnevio.privatmessenger;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class ApiTlsCompat {
    private ApiTlsCompat() {}

    static SSLSocketFactory create(Context context) throws Exception {
        // A null key store makes the factory use the platform's default trust anchors.
        X509TrustManager system = findTrustManager(null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate root;
        try (InputStream input = context.getResources()
                .openRawResource(R.raw.isrgrootx1)) {
            root = factory.generateCertificate(input);
        }
        X500Principal expectedRoot = new X500Principal(
                "CN=ISRG Root X1, O=Internet Security Research Group, C=US");
        // Rejects a resource that is not X.509, has another subject, or whose issuer differs from
        // its subject, so only a self-issued certificate with the expected name becomes a trust
        // anchor.
        if (!(root instanceof X509Certificate)
                || !expectedRoot.equals(
                ((X509Certificate) root).getSubjectX500Principal())
                || !((X509Certificate) root).getSubjectX500Principal().equals(
                ((X509Certificate) root).getIssuerX500Principal())) {
            throw new IllegalStateException("Bundled API trust anchor is invalid");
        }
        // The store lives only in memory, so load(null, null) initialises it empty before the
        // single entry is added.
        KeyStore legacyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        legacyStore.load(null, null);
        legacyStore.setCertificateEntry("isrg-root-x1", root);
        X509TrustManager legacy = findTrustManager(legacyStore);

        // Server chains are checked against the system store first and
        // against the bundled root only if that fails.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(
                    X509Certificate[] chain, String authentication)
                    throws CertificateException {
                // Client certificates are checked against the platform store only.
                system.checkClientTrusted(chain, authentication);
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] chain, String authentication)
                    throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authentication);
                    return;
                } catch (CertificateException systemFailure) {
                    try {
                        legacy.checkServerTrusted(chain, authentication);
                    } catch (CertificateException legacyFailure) {
                        // The bundled-root failure is thrown with the platform failure attached as
                        // suppressed, so both reasons appear in the stack trace.
                        legacyFailure.addSuppressed(systemFailure);
                        throw legacyFailure;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports the union of both stores' issuers, platform ones first.
                X509Certificate[] systemIssuers = system.getAcceptedIssuers();
                X509Certificate[] legacyIssuers = legacy.getAcceptedIssuers();
                X509Certificate[] issuers = Arrays.copyOf(systemIssuers,
                        systemIssuers.length + legacyIssuers.length);
                System.arraycopy(legacyIssuers, 0, issuers, systemIssuers.length,
                        legacyIssuers.length);
                return issuers;
            }
        };

        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null random source selects
        // the default.
        tls.init(null, new TrustManager[]{trustManager}, null);
        return tls.getSocketFactory();
    }

    private static X509TrustManager findTrustManager(KeyStore store)
            throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // Returns the first X.509 manager; if the factory offers none, creation fails.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X.509 trust manager available");
    }
}
