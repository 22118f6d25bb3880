/*
 * Wraps caller data in a class 0xDE, instruction 0xD2 command; null or empty data leaves only the
 * four header bytes.
 */
package com.dallemex.mpi.command;

public class ContinueTransaction extends Command {

	private static final byte CLA = (byte)0xDE;
	private static final byte INS = (byte)0xD2;
	
	/**
	 * Command - Continue Transaction
	 * 
	 */
	public ContinueTransaction(byte[] data) {
		super(CLA,INS,(byte)0,(byte)0,data);	
	}

}
