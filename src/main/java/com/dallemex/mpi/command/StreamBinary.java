package com.dallemex.mpi.command;

/**
 * Sends CLA 0x00, INS 0xD7 with a block of stream data.
 */
public class StreamBinary extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum ResponseMode {
		/**
		 * P1 selects the reply content: status bytes only, or status bytes with an MD5 sum.
		 */
		STATUS_ONLY((byte)0x00),
		STATUS_MD5SUM((byte)0x01);
		
		private final byte value;
		
		private ResponseMode(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}

	private static final byte CLA = (byte)0x00;
	private static final byte INS = (byte)0xD7;
	
	/**
	 * Command - Stream Binary
	 * 
	 * The response mode selects whether only status bytes or
	 * status bytes with an MD5 sum are returned.
	 */
	public StreamBinary(ResponseMode responseMode,byte[] data) {
		// A null or empty data array sends the header only.
		super(CLA,INS,responseMode.getValue(),(byte)0,data);
	}
	
	
}
