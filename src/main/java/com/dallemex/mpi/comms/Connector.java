/*
 * Defines a byte-level link to a device: open and close it, set a timeout, and send or receive
 * single bytes or byte arrays, with NotConnectedException raised for use while unconnected.
 */
package com.dallemex.mpi.comms;

import com.dallemex.mpi.error.NotConnectedException;

import java.io.IOException;

public interface Connector {

	public boolean isConnected();
	public void setTimeout(float timeout);
	public int maxConnectAttempts();
	public void connect() throws IOException;
	public void disconnect() throws IOException;
	public int send(int byteToSend) throws NotConnectedException, IOException, IllegalArgumentException;
	public int send(byte[] bytesToSend) throws NotConnectedException, IOException;
	public int receive() throws NotConnectedException, IOException;
	public byte[] receive(int maxLength) throws NotConnectedException, IOException;
	
}
