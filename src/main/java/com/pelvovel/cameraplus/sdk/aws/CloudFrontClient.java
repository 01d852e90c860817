/*
 * Builds CloudFront signed URLs under a canned policy that expires one minute after the call.
 * setAppConfig must run first: it keeps the config and decodes its base64 private key, or clears
 * the key when the domain, key pair id or key is missing, in which case generatePresignedUrl
 * returns null. Each signing call joins domain and object key into an https URL, parses the PKCS#8
 * RSA key, signs the policy JSON with SHA1withRSA and appends Expires, a URL-safe signature and
 * Key-Pair-Id.
 */
package com.pelvovel.cameraplus.sdk.aws;

import android.util.Base64;

import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import timber.log.Timber;

public class CloudFrontClient {
    /**
     * One SecureRandom shared by every signing call, passed to initSign.
     */
    private static final SecureRandom random = new SecureRandom();

    private AppConfig appConfig;
    /**
     * DER bytes of the private key; null disables signing.
     */
    private byte[] privateKeyBytes;

    public String generatePresignedUrl(String objectKey) {
        if (privateKeyBytes == null) {
            return null;
        }
        try {
            // URL stays valid for one minute
            long expiresEpoch = System.currentTimeMillis() / 1000L + 60L;
            // For currentTimeMillis 1000500, expiresEpoch is 1000 + 60 = 1060. Malformed key bytes
            // give InvalidKeySpecException, logged here as a null result.
            return UrlSigner.createSignedUrl(appConfig.getCloudFrontDomain(), privateKeyBytes, objectKey, appConfig.getCloudFrontKeypairId(), expiresEpoch);
        } catch (InvalidKeySpecException e) {
            Timber.e(e);
        }
        return null;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        if (this.appConfig == null
            || this.appConfig.getCloudFrontDomain() == null
            || this.appConfig.getCloudFrontKeypairId() == null
            || this.appConfig.getCloudFrontPK() == null) {
            privateKeyBytes = null;
        } else {
            // Decoded once here, so each signing call only parses the DER bytes; malformed base64
            // makes Base64.decode throw IllegalArgumentException out of this setter.
            privateKeyBytes = Base64.decode(this.appConfig.getCloudFrontPK(), Base64.DEFAULT);
        }
    }

    private static class UrlSigner {
        private static String buildPolicy(String resourceUrl,
                                          long epochExpiry) {
            // With resource R and expiry 1060 this yields
            // {"Statement":[{"Resource":"R","Condition":{"DateLessThan":{"AWS:EpochTime":1060}}}]};
            // the string is signed byte for byte, so spacing and order must match what the service
            // rebuilds.
            return "{"
                    + "\"Statement\":[{"
                    + "\"Resource\":\"" + resourceUrl + "\","
                    + "\"Condition\":{"
                    + "\"DateLessThan\":{\"AWS:EpochTime\":" + epochExpiry + "}"
                    + "}"
                    + "}]" + "}";
        }

        private static String signUrl(String url,
                                      String keyPairId,
                                      PrivateKey privateKey,
                                      long epochExpiry) {
            try {
                // The policy itself is not put into the URL; only Expires carries the expiry, so
                // the same epochExpiry must go into both.
                String policy = buildPolicy(url, epochExpiry);
                byte[] policyBytes = policy.getBytes(StandardCharsets.UTF_8);
                String signature = toUrlSafeBase64(sign(policyBytes, privateKey));

                StringBuilder builder = new StringBuilder();
                builder.append(url);
                // Determine whether there should be '?' or '&'
                int qMarkIndex = url.indexOf('?');
                // A key that already has a query, such as a.jpg?v=2, gets
                // ...a.jpg?v=2&Expires=1060; otherwise a '?' starts the query.
                builder.append(qMarkIndex >= 0 ? "&" : "?").append("Expires=").append(epochExpiry);
                builder.append("&Signature=").append(signature);
                builder.append("&Key-Pair-Id=").append(keyPairId);
                return builder.toString();
            } catch (InvalidKeyException e) {
                Timber.e(e);
            }
            return null;
        }

        public static String createSignedUrl(String distributionDomain,
                                             byte[] cfPK,
                                             String urlPath,
                                             String keyPairId,
                                             long epochExpiry) throws InvalidKeySpecException {
            // The object key is appended verbatim after a single slash, without percent-encoding.
            String url = "https://" + distributionDomain + "/" + urlPath;
            PrivateKey privateKey = loadPrivateKey(cfPK);
            return signUrl(url, keyPairId, privateKey, epochExpiry);
        }

        private static PrivateKey loadPrivateKey(byte[] derBytes)
                throws InvalidKeySpecException {
            try {
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(derBytes);
                // A missing RSA provider becomes an unchecked IllegalStateException, so it is not
                // turned into a null result upstream.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String toUrlSafeBase64(byte[] bytes) {
            // NO_WRAP keeps line breaks out of the URL; the loop then maps standard base64 to the
            // URL-safe set, for example ab+/c== becomes ab-~c__.
            bytes = Base64.encode(bytes, Base64.NO_WRAP);
            for (int i = 0; i < bytes.length; ++i) {
                switch ((char) bytes[i]) {
                    case '+':
                        bytes[i] = '-';
                        break;
                    case '=':
                        bytes[i] = '_';
                        break;
                    case '/':
                        bytes[i] = '~';
                        break;
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private static byte[] sign(byte[] payload,
                                   PrivateKey signingKey) throws InvalidKeyException {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(signingKey, random);
                signature.update(payload);
                return signature.sign();
            } catch (NoSuchAlgorithmException | SignatureException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
