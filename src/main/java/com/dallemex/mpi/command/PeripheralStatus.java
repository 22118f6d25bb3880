package com.dallemex.mpi.command;

/**
 * Returns the status of the system peripherals in the Mpi.
 * 
 */
public class PeripheralStatus extends Command {

	/**
	 * CLA 0xD0, INS 0xA0, no data; the reply carries the status.
	 */
	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0xA0;
	
	/**
	 * Command - Peripheral Status
	 * 
	 */
	public PeripheralStatus() {
		super(CLA,INS,(byte)0,(byte)0);	
	}

}
