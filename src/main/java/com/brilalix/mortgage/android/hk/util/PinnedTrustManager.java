/*
 * Accepts a server chain only if the platform's default trust managers accept it and one of its
 * certificates' encoded public keys contains a pinned key string. The pins are gathered once in
 * the constructor, from CoreData.init_cert_list and from text cut out of each CoreData.certList
 * certificate's public key. checkServerTrusted then runs both checks in that order.
 */
package com.brilalix.mortgage.android.hk.util;

import com.brilalix.mortgage.android.hk.share.CoreData;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    private ArrayList<String> pinnedKeys = new ArrayList<>();

    public PinnedTrustManager(String host) {
        this.pinnedKeys.clear();

        for(int m=0; m<CoreData.init_cert_list.size(); m++){
            this.pinnedKeys.add(CoreData.init_cert_list.get(m));
        }

        // Extract the key text from each certificate's public key description
        for(int n=0; n<CoreData.certList.size(); n++){
            String certInfo = CoreData.certList.get(n).getPublicKey().toString();
            // Drops the first 28 and last 22 characters of the key's toString text, so that text
            // must be at least 50 characters long.
            certInfo = certInfo.substring(28, certInfo.length()-22);
            pinnedKeys.add(certInfo);
        }

        for(int k=0; k<pinnedKeys.size(); k++) {
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if(chain == null) {
            throw new IllegalArgumentException(
                    "checkServerTrusted: X509Certificate array is null");
        } else if(chain.length <= 0) {
            throw new IllegalArgumentException(
                    "checkServerTrusted: X509Certificate is empty");
        } else if(authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "null or zero_length authentication authType");
        } else {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted CA
                // certificates.
                factory.init((KeyStore)null);
                TrustManager[] trustManagers = factory.getTrustManagers();

                for (TrustManager trustManager : trustManagers) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (Exception ex) {
                // Any failure from the default check, including a rejected chain, surfaces as a
                // CertificateException, and the pin check is skipped.
                throw new CertificateException(ex);
            }

            // Accept the chain only if one of its keys contains a pinned key
            for(int i = 0; i < chain.length; ++i) {
                // Every certificate key is cast to RSAPublicKey, so a chain with a non-RSA key
                // throws ClassCastException here instead of CertificateException.
                RSAPublicKey certKey = (RSAPublicKey)chain[i].getPublicKey();
                // Produces the hex of the DER-encoded key read as an unsigned number, in lowercase
                // with no leading zeros; each pin is lowercased before the substring test.
                String encodedKeyHex = (new BigInteger(1, certKey.getEncoded())).toString(16);

                for(int k=0; k<this.pinnedKeys.size(); k++) {
                    if(encodedKeyHex.contains(this.pinnedKeys.get(k).toLowerCase())) {
                        return;
                    }
                }
            }

            throw new CertificateException("checkServerTrusted: Expected public key: no key matched");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
