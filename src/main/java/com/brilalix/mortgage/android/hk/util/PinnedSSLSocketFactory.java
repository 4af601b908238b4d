/*
 * Provides one shared SSLSocketFactory for the Apache HTTP client, whose sockets come from a TLS
 * SSLContext backed by PinnedTrustManager. When CoreData.isInitalCertList is false, buildFactory
 * clears CoreData.init_cert_list. It then refills the list with a trimmed string of each ".cer"
 * asset's public key. It places the last certificate read into a fresh KeyStore for the superclass
 * and caches the first factory it builds in the static instance. Layered sockets are checked
 * against the host name with the superclass verifier before they are returned.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;

import com.brilalix.mortgage.android.hk.share.CoreData;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set on the first successful build. Later calls return this same object even if the assets or
     * the KeyStore differ.
     */
    public static PinnedSSLSocketFactory instance;

    public javax.net.ssl.SSLContext sslContext = SSLContext.getInstance("TLS");

    private static String certName;

    public PinnedSSLSocketFactory(KeyStore truststore)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);
    }

    public PinnedSSLSocketFactory(KeyStore truststore, boolean useSecure)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);
        // Trust decisions for sockets from sslContext go through PinnedTrustManager. The KeyStore
        // reaches only the superclass.
        TrustManager tm = new PinnedTrustManager(certName);
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    public static PinnedSSLSocketFactory buildFactory(Context context) {
        try {
            Certificate ca = null;
            // Collect the public keys of the bundled .cer assets
            if (!CoreData.isInitalCertList) {
                // Clearing first keeps repeated builds from adding the same keys twice.
                CoreData.init_cert_list.clear();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // list("") returns the top-level names in the assets root. Certificates in
                // subfolders are not read.
                String[] cerNames = context.getAssets().list("");
                if (cerNames.length > 0) {
                    for (String cerName : cerNames) {
                        if (cerName.endsWith(".cer")) {
                            InputStream caInput = context.getAssets().open(cerName);
                            ca = cf.generateCertificate(caInput);

                            String publickey = ca.getPublicKey().toString();
                            // Keeps the text between the first 28 and the last 22 characters of
                            // the key's string form, and that trimmed text is what gets stored.
                            publickey = publickey.substring(28, (publickey.length() - 22));
                            CoreData.init_cert_list.add(publickey);
                            caInput.close();
                        }

                    }
                }
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            // ca holds the last ".cer" read, so only that one certificate goes into the KeyStore.
            keyStore.setCertificateEntry("ca", ca);

            if (instance == null) {
                instance = new PinnedSSLSocketFactory(keyStore, true);
            }
            return instance;
        } catch (Exception e) {
            // Any failure, including a missing or unreadable asset, gives null rather than a
            // factory.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the pinned TLS context.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws on a name mismatch, so a socket whose certificate does not match host
        // never reaches the caller.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
