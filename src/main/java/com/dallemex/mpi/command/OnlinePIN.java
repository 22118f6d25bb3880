package com.dallemex.mpi.command;

/**
 * Sends CLA 0xDE, INS 0xD6; P1 selects the key mode and P2 is zero.
 */
public class OnlinePIN extends Command {

	/**
	 * Convenience constants 
	 * 
	 */
	public enum KeyMode {
		/**
		 * DUKPT is the only key mode defined, so P1 is always 0x01.
		 */
		DUKPT((byte)0x01);
		
		private final byte value;
		
		private KeyMode(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	private static final byte CLA = (byte)0xDE;
	private static final byte INS = (byte)0xD6;
	
	/**
	 * Initiates secure Online PIN entry, using DUKPT key mode.
	 * 
	 */
	public OnlinePIN(byte[] dataField) {
		// Uses DUKPT; dataField is passed on unchanged.
		this(KeyMode.DUKPT,dataField);
	}
	
	/**
	 * Command - Online Pin Entry
	 * 
	 */
	public OnlinePIN(KeyMode keyMode,byte[] dataField) {
		super(CLA,INS,keyMode.getValue(),(byte)0,dataField);
	}

}
