/*
 * Builds the text display command: the RowCount byte goes to P1, the Backlight byte to P2 and the
 * text's bytes form the data field, under class 0xD2 and instruction 0x01.
 */
package com.dallemex.mpi.command;

public class DisplayText extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
	public enum RowCount {
		FOUR((byte)0x00),
		THREE((byte)0x01);
		
		private final byte value;
		
		private RowCount(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}
	
	public enum Backlight {
		OFF((byte)0x00),
		ON((byte)0x01);
		
		private final byte value;
		
		private Backlight(byte value) {
			this.value=value;
		}
		
		public byte getValue() {
			return value;
		}
	}

	private static final byte CLA = (byte)0xD2;
	private static final byte INS = (byte)0x01;
	
	/**
	 * Command - Display Text
	 * 
	 * Simple version defaults to three rows with the backlight on.
	 * 
	 */
	public DisplayText(String text) {
		this(RowCount.THREE,Backlight.ON,text);
	}
	
	/**
	 * Command - Display Text
	 * 
	 */
	public DisplayText(RowCount rowCount,Backlight backlight,String text) {
		// getBytes uses the platform default charset, and Command.toByteArray writes the resulting
		// length as a single Lc byte; an empty string omits Lc and data, and a null text throws
		// NullPointerException.
		super(CLA,INS,rowCount.getValue(),backlight.getValue(),text.getBytes());
	}

}
