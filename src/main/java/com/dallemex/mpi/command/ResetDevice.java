/*
 * Builds the reset command: the ResetType byte goes into P1 under class 0xD0 and instruction 0x00,
 * so HARD encodes as D0 00 01 00 and CLEAR_FILES as D0 00 02 00.
 */
package com.dallemex.mpi.command;

public class ResetDevice extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum ResetType {
		SOFT((byte)0x00),
		HARD((byte)0x01),
		CLEAR_FILES((byte)0x02);
		
		private final byte value;
		
		private ResetType(byte value) {
			this.value = value;
		}
		
		public byte getValue() {
			return value;
		}
	}

	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x00;
	
	/**
	 * Command - Reset Device 
	 * 
	 */
	public ResetDevice(ResetType resetType) {
		super(CLA,INS,resetType.getValue(),(byte)0);
	}

}
