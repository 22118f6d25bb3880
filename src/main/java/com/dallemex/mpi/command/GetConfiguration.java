/*
 * Requests the configuration with a bare four-byte command, D0 01 00 00, carrying no data and no
 * Le.
 */
package com.dallemex.mpi.command;

public class GetConfiguration extends Command {

	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x01;
	
	/**
	 * Command - Get Configuration
	 * 
	 */
	public GetConfiguration() {
		super(CLA,INS,(byte)0,(byte)0);
	}

}
