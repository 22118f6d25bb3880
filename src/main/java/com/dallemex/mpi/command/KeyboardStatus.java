package com.dallemex.mpi.command;

/**
 * Sends CLA 0xD0, INS 0x61 with no data.
 */
public class KeyboardStatus extends Command {

	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x61;
	
	/*
	 * Command - Enable/disable Keyboard reporting
	 * 
	 * P1 is passed through as given; P2 is always 0x00.
	 * 
	 */
	public KeyboardStatus(byte p1) {
		super(CLA,INS,p1,(byte)0);
	}

}
