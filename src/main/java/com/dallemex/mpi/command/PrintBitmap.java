/*
 * Wraps caller-supplied bitmap bytes in a class 0xD2, instruction 0xA2 command with P1 and P2
 * zero.
 */
package com.dallemex.mpi.command;

public class PrintBitmap extends Command {

	private static final byte CLA = (byte)0xD2;
	private static final byte INS = (byte)0xA2;
	
	/**
	 * Command - Print Bitmap
	 * 
	 */
	public PrintBitmap(byte[] data) {
		super(CLA,INS,(byte)0,(byte)0,data);	
	}

}
