/*
 * Wraps caller-supplied bytes in a class 0xD2, instruction 0xA1 print command with P1 and P2 zero.
 */
package com.dallemex.mpi.command;

public class PrintText extends Command {

	private static final byte CLA = (byte)0xD2;
	private static final byte INS = (byte)0xA1;
	
	/**
	 * Command - Print Text
	 * 
	 */
	public PrintText(byte[] data) {
		super(CLA,INS,(byte)0,(byte)0,data);
	}

}
