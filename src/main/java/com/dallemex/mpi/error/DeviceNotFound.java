/*
 * Checked exception for a device that cannot be found, with optional message.
 */
package com.dallemex.mpi.error;

public class DeviceNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotFound() {
		super();
	}
	
	public DeviceNotFound(String message) {
		super(message);
	}
	
}
