/*
 * Builds an image display command with class 0xD2 and instruction 0xD2, passing the caller's P1,
 * P2 and data through unchanged.
 */
package com.dallemex.mpi.command;

public class DisplayImage extends Command {

	private static final byte CLA = (byte)0xD2;
	private static final byte INS = (byte)0xD2;
	
	/**
	 * Command - Display Image
	 * 
	 */
	public DisplayImage(byte p1,byte p2,byte[] data) {
		super(CLA,INS,p1,p2,data);
	}

}
