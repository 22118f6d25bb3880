/*
 * Builds the system log command with class 0xD0, instruction 0xE1, P2 zero and the Action byte in
 * P1, so ARCHIVE_LOG encodes as D0 E1 00 00 and REMOVE_LOG as D0 E1 01 00.
 */
package com.dallemex.mpi.command;

public class SystemLog extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum Action {
		ARCHIVE_LOG((byte)0x00),
		REMOVE_LOG((byte)0x01);
		
		private final byte value;
		
		private Action(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}

	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0xE1;
	
	/**
	 * Command - System Log
	 * 
	 */
	public SystemLog(final Action action) {
		super(CLA,INS,action.getValue(),(byte)0);
	}

}
