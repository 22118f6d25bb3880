/*
 * Builds the P2PE status query as the fixed four bytes EE E0 00 00, without data.
 */
package com.dallemex.mpi.command;

public class P2PEStatus extends Command {
	
	private static final byte CLA = (byte)0xEE;
	private static final byte INS = (byte)0xE0;
	
	/**
	 * Command - P2PE Status
	 * 
	 */
	public P2PEStatus() {
		super(CLA,INS,(byte)0,(byte)0);	
	}
	
}
