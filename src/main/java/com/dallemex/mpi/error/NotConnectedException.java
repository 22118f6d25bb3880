/*
 * Checked exception for I/O attempted while the connector is unconnected.
 */
package com.dallemex.mpi.error;

public class NotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

}
