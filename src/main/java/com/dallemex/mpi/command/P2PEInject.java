/*
 * Builds the P2PE inject command as the fixed four bytes EE E2 00 00.
 */
package com.dallemex.mpi.command;

public class P2PEInject extends Command {

	private static final byte CLA = (byte)0xEE;
	private static final byte INS = (byte)0xE2;
	
	/**
	 * Command - P2PE Inject
	 * 
	 */
	public P2PEInject() {
		super(CLA,INS,(byte)0,(byte)0);
	}

}
