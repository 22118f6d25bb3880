/*
 * Wraps caller data in a class 0xDE, instruction 0xD1 command; ContinueTransaction uses the same
 * class with 0xD2.
 */
package com.dallemex.mpi.command;

public class StartTransaction extends Command {

	private static final byte CLA = (byte)0xDE;
	private static final byte INS = (byte)0xD1;
	
	/**
	 * Command - Start Transaction
	 *  
	 */
	public StartTransaction(byte[] data) {
		super(CLA,INS,(byte)0,(byte)0,data);
	}

}
