/*
 * Builds the cash drawer command, which queries status or opens the drawer through P1; class and
 * instruction are both 0xD0, so OPEN_DRAWER encodes as D0 D0 01 00.
 */
package com.dallemex.mpi.command;

public class CashDrawer extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum Action {
		STATUS_QUERY((byte)0x00),
		OPEN_DRAWER((byte)0x01);
		
		private final byte value;
		
		private Action(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0xD0;
	
	public CashDrawer(Action action) {
		super(CLA,INS,action.getValue(),(byte)0);
	}

}
