package com.dallemex.mpi.comms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Connector over an RFCOMM socket to a bonded device, using the Serial Port Profile.
 */
public class BluetoothConnector extends StreamConnector {

	/**
	 * The standard Serial Port Profile service UUID; the device has to offer a service with this
	 * UUID for the connect to find its channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;

	public BluetoothConnector(BluetoothAdapter adapter, BluetoothDevice device) {
		this.adapter = adapter;
		this.device = device;
	}

	/**
	 * RFCOMM sockets have no read timeout, so this does nothing.
	 */
	@Override
	public void setTimeout(float timeout) {
	}

	/**
	 * The first RFCOMM connect to a device often fails, so a few attempts are allowed.
	 */
	@Override
	public int maxConnectAttempts() {
		return 3;
	}

	@Override
	public void connect() throws IOException {
		// A running discovery slows the connect down and can make it fail.
		adapter.cancelDiscovery();
		// A closed socket cannot be reopened, so every attempt gets a new one.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		// Blocks until the link is up or throws IOException.
		socket.connect();
		// Reached only after a successful connect, so isConnected() stays false when an attempt
		// fails.
		setLink(socket, socket.getInputStream(), socket.getOutputStream());
	}

}
