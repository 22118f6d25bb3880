package com.dallemex.mpi.comms;

import com.dallemex.mpi.error.NotConnectedException;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte I/O shared by the socket connectors: reads block until all bytes asked for have arrived,
 * and end of stream or any I/O error marks the link as no longer connected.
 */
abstract class StreamConnector implements Connector {

	private Closeable link;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Volatile because disconnect() and a failing send or receive may run on other threads while
	 * isConnected() is read without a lock.
	 */
	private volatile boolean connected;

	/**
	 * Called by subclasses once their link is open.
	 */
	protected void setLink(Closeable link, InputStream inputStream, OutputStream outputStream) {
		this.link = link;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		connected = true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Closing the link also makes a receive() blocked in another thread throw.
	 */
	@Override
	public void disconnect() throws IOException {
		connected = false;
		if (link != null)
			link.close();
	}

	@Override
	public int send(int byteToSend) throws NotConnectedException, IOException, IllegalArgumentException {
		// Accepts both signed and unsigned forms: 200 and -56 both send 0xC8.
		if (byteToSend < -128 || byteToSend > 255)
			throw new IllegalArgumentException("Not a byte: " + byteToSend);
		return send(new byte[] {(byte)byteToSend});
	}

	@Override
	public synchronized int send(byte[] bytesToSend) throws NotConnectedException, IOException {
		checkConnected();
		try {
			outputStream.write(bytesToSend);
			outputStream.flush();
		} catch (IOException e) {
			// A failed write marks the link down, so later calls throw NotConnectedException
			// instead of writing again.
			connected = false;
			throw e;
		}
		return bytesToSend.length;
	}

	/**
	 * Returns one byte as 0 to 255.
	 */
	@Override
	public int receive() throws NotConnectedException, IOException {
		// The mask turns the signed byte into 0 to 255, e.g. (byte)0xFF becomes 255, not -1.
		return receive(1)[0] & 0xFF;
	}

	/**
	 * Returns exactly maxLength bytes.
	 */
	@Override
	public byte[] receive(int maxLength) throws NotConnectedException, IOException {
		checkConnected();
		byte[] bytes = new byte[maxLength];
		try {
			// read() may return fewer bytes than asked for, so this loops until maxLength are in.
			// With maxLength 0 nothing is read and an empty array comes back.
			for (int count = 0; count < maxLength; ) {
				int read = inputStream.read(bytes, count, maxLength - count);
				if (read < 0)
					throw new EOFException("End of stream after " + count + " of " + maxLength + " bytes");
				count += read;
			}
		} catch (IOException e) {
			// A SocketTimeoutException is an IOException too, so a read timeout also marks the
			// link down.
			connected = false;
			throw e;
		}
		return bytes;
	}

	private void checkConnected() throws NotConnectedException {
		if (!connected)
			throw new NotConnectedException();
	}

}
