/*
 * Builds a select file command with class 0x00 and instruction 0xA4; the SelectMode byte in P1
 * chooses APPEND (0x00) or TRUNCATE (0x01), and non-empty caller data follows a one-byte Lc.
 */
package com.dallemex.mpi.command;

public class SelectFile extends Command {

	/**
	 * Convenience constants 
	 * 
	 */
	public enum SelectMode {
		APPEND((byte)0x00),
		TRUNCATE((byte)0x01);
		
		private final byte value;
		
		private SelectMode(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}

	private static final byte CLA = (byte)0x00;
	private static final byte INS = (byte)0xA4;
	
	public SelectFile(SelectMode selectMode,byte[] data) {
		super(CLA,INS,selectMode.getValue(),(byte)0,data);
	}

}
