/*
 * Builds the P2PE initialise command as four fixed bytes, EE E1 00 00, with no data or Le.
 */
package com.dallemex.mpi.command;

public class P2PEInitialize extends Command {	

	private static final byte CLA = (byte)0xEE;
	private static final byte INS = (byte)0xE1;
	
	/**
	 * Command - P2PE Initialise
	 * 
	 */
	public P2PEInitialize() {
		super(CLA,INS,(byte)0,(byte)0);	
	}

}
