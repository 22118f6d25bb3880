/*
 * Opens a TLS socket to the host and port held by TCPConnector, validating the server with a
 * DynamicTrustManager built from the given key store. The finished socket is handed to the parent
 * through setSocket. Setup failures are logged and rethrown as IOException.
 */
package com.dallemex.mpi.comms;

import com.dallemex.mpi.utils.Logger;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSConnector extends TCPConnector {
	
    private KeyStore keyStore;
	
	public TLSConnector(String destination, int portNumber, KeyStore trustedKeyStore) {
		super(destination, portNumber);
        keyStore = trustedKeyStore;
	}

	@Override
	public void connect() throws IOException {
		try {
			// A single trust manager built from the key store passed to the constructor decides
			// which server certificates the handshake accepts.
			DynamicTrustManager tm[] = { new DynamicTrustManager(keyStore) };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No key managers are passed, so this context is given no client certificate to
			// present.
			sslContext.init(null, tm, new java.security.SecureRandom());
			SSLSocketFactory factory = sslContext.getSocketFactory();
			Socket socket = factory.createSocket(getDestination(), getPortNumber());
			// Disabling Nagle's algorithm makes each short packet leave at once instead of waiting
			// to be batched.
			socket.setTcpNoDelay(true);
			// API 16-19 support TLS 1.1/1.2 but do not enable them by default
			if (android.os.Build.VERSION.SDK_INT >= 16)
				if (android.os.Build.VERSION.SDK_INT < 20) {
					if (socket != null)
						if (socket instanceof SSLSocket) {
							SSLSocket sSocket = (SSLSocket)socket;
							String [] protocols = {"TLSv1.1", "TLSv1.2"};
							// This replaces the enabled list, so on these API levels only TLS 1.1
							// and 1.2 can be negotiated.
							sSocket.setEnabledProtocols(protocols);
						}
				}
			// The socket is stored only after protocol setup, so the parent never holds a
			// half-configured socket.
			this.setSocket(socket);
		} catch (UnknownHostException|NoSuchAlgorithmException|KeyStoreException|KeyManagementException|IllegalStateException e) {
			e.printStackTrace();
			Logger.e(0, e.getMessage());
			// Every listed failure reaches callers as an IOException, matching the Connector
			// contract for connect.
			throw new IOException(e);
		}
	}

}
