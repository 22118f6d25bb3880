/*
 * Builds the battery status command with class 0xD0, instruction 0x62, P2 zero and the SleepMode
 * byte in P1; with no data or Le it encodes as four bytes, e.g. D0 62 01 00 for YES.
 */
package com.dallemex.mpi.command;

public class BatteryStatus extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum SleepMode {
		NO((byte)0x00),
		YES((byte)0x01);
		
		private final byte value;
		
		private SleepMode(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x62;
	
	public BatteryStatus(SleepMode sleepMode) {
		super(CLA,INS,sleepMode.getValue(),(byte)0);
	}

}
