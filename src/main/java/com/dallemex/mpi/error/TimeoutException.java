/*
 * Checked exception for an operation that ran out of time.
 */
package com.dallemex.mpi.error;

public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

}
