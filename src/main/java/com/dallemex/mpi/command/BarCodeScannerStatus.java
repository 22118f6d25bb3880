/*
 * Builds the command that switches barcode reporting: the Action byte becomes P1 beside class
 * 0xD0, instruction 0xD1 and P2 zero, so enabling encodes as the four bytes D0 D1 01 00.
 */
package com.dallemex.mpi.command;

public class BarCodeScannerStatus extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum Action {
		DISABLE_BARCODE_REPORTING((byte)0x00),
		ENABLE_BARCODE_REPORTING((byte)0x01);
		
		private final byte value;
		
		private Action(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0xD1;
	
	public BarCodeScannerStatus(Action action) {
		super(CLA,INS,action.getValue(),(byte)0);
	}

}
