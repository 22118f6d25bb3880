package com.dallemex.mpi.comms;

import java.io.IOException;
import java.net.Socket;

/**
 * Plain TCP connector.
 */
public class TCPConnector extends StreamConnector {

	private final String destination;
	private final int portNumber;
	/** Read timeout in ms; 0 means reads wait without limit. */
	private int timeout;

	public TCPConnector(String destination, int portNumber) {
		this.destination = destination;
		this.portNumber = portNumber;
	}

	public String getDestination() {
		return destination;
	}

	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * Takes over an open socket; subclasses call this from their own connect().
	 */
	protected void setSocket(Socket socket) throws IOException {
		// The timeout is applied before the link is set, so even the first read has it; a later
		// setTimeout() does not change an open socket.
		socket.setSoTimeout(timeout);
		setLink(socket, socket.getInputStream(), socket.getOutputStream());
	}

	/**
	 * @param timeout read timeout in seconds, applied from the next connect on.
	 */
	@Override
	public void setTimeout(float timeout) {
		// Seconds to whole milliseconds, truncating: 2.5 gives 2500, and anything under 0.001
		// gives 0, meaning no limit.
		this.timeout = (int)(timeout * 1000);
	}

	@Override
	public int maxConnectAttempts() {
		// Only one attempt.
		return 1;
	}

	@Override
	public void connect() throws IOException {
		// Resolves the host and connects in the constructor, blocking with no connect timeout.
		Socket socket = new Socket(destination, portNumber);
		// Disables Nagle so short request packets go out immediately.
		socket.setTcpNoDelay(true);
		setSocket(socket);
	}

}
