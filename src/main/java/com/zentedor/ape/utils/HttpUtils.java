/*
 * Holds an HTTPS hostname verifier and an X509 trust manager that both delegate to the platform
 * defaults, plus a check for 2xx status codes. The verifier forwards to the default
 * HttpsURLConnection verifier captured when the class loads. The trust manager builds the default
 * trust manager once, on first use, then passes every certificate check through to it and rethrows
 * its failures.
 */
package com.zentedor.ape.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
    public static class VerifyEverythingHostnameVerifier implements HostnameVerifier {
        /**
         * Captured once, at class initialization, so later changes to the default verifier don't
         * reach this one.
         */
        private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    }

    public static class TrustEverythingTrustManager implements X509TrustManager {
        private X509TrustManager platformTrustManager;

        /**
         * Synchronized so that concurrent first calls build the delegate once; init with a null
         * KeyStore uses the platform's default trust store, and the first X509TrustManager found
         * is kept.
         */
        private synchronized X509TrustManager platformTrustManager() throws GeneralSecurityException {
            if (platformTrustManager == null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
                if (platformTrustManager == null) {
                    // Without an X509 manager, every later check fails with this exception, while
                    // getAcceptedIssuers returns an empty array.
                    throw new KeyStoreException("No X509TrustManager available");
                }
            }
            return platformTrustManager;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authenticationType) {
            try {
                platformTrustManager().checkClientTrusted(certificates, authenticationType);
            } catch (GeneralSecurityException exception) {
                // The delegate's rejection reaches the caller unchanged, even though these
                // overrides declare no exceptions.
                TrustEverythingTrustManager.<RuntimeException>throwUnchecked(exception);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authenticationType) {
            try {
                platformTrustManager().checkServerTrusted(certificates, authenticationType);
            } catch (GeneralSecurityException exception) {
                TrustEverythingTrustManager.<RuntimeException>throwUnchecked(exception);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (GeneralSecurityException exception) {
                // Without a delegate, no issuers are reported and nothing is thrown.
                return new X509Certificate[0];
            }
        }
    }

    public static boolean isSuccesHttpResponse(int responseCode) {
        // Example: 200 and 204 give true; 199 and 304 give false.
        return responseCode >= 200 && responseCode < 300;
    }
}
