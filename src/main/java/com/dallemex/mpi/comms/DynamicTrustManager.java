/*
 * Checks certificate chains against the trust anchors in a caller-supplied key store by handing
 * every call to an X509 trust manager built from that store with the platform's default algorithm.
 * The constructor either sets the delegate or throws, so every later check, issuer query and
 * exception comes straight from the platform implementation.
 */
package com.dallemex.mpi.comms;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate chains that lead to the certificates in the given key store, by
 * delegating to the platform trust manager initialised with that store.
 */
public class DynamicTrustManager implements X509TrustManager {

	/**
	 * Assigned once in the constructor and never changed afterwards; a constructed instance always
	 * has it set.
	 */
	private X509TrustManager trustManager;

	public DynamicTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// With a null key store the factory falls back to the platform's default trust store
		// instead of the given anchors.
		factory.init(keyStore);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				trustManager = (X509TrustManager)tm;
				return;
			}
		}
		throw new KeyStoreException("No X509 trust manager for the key store");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

}
