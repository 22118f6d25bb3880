/*
 * Checked exception for a device that is not paired.
 */
package com.dallemex.mpi.error;

public class NotPairedException extends Exception {

	private static final long serialVersionUID = 1L;

}
