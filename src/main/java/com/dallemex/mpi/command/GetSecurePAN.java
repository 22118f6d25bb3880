package com.dallemex.mpi.command;

import com.dallemex.mpi.tlv.TLV;

/**
 * Request the Mpi read the masked PAN from next card inserted into the card reader after
 * displaying the prompt on its screen.
 * 
 */
public class GetSecurePAN extends Command {
	
	/**
	 * Convenience constants 
	 * 
	 */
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
	private static final byte INS = (byte)0x5A;
		
	/**
	 * Command - Get PAN
	 * 
	 * @param prompt a 4 or 6 byte prompt
	 * 
	 */
	public GetSecurePAN(byte[] prompt) {
		this(Backlight.ON,prompt);
	}
	
	/**
	 * Command - Get PAN
	 * 
	 * This overloaded version allows the backlight mode to be set as arg.
	 * 
	 */
	public GetSecurePAN(Backlight backlight,byte[] prompt) {
		// The data field starts null and is filled in only after the prompt passes the checks
		// below.
		super(CLA,INS,(byte)0,backlight.getValue(),null);
		if (prompt == null) {
			throw new IllegalArgumentException("Data field is required.");
		}
		// Only 4 or 6 byte prompts are accepted; any other length is rejected before encoding.
		if (prompt.length != 4 && prompt.length != 6) {
			throw new IllegalArgumentException("Invalid data field length: " + prompt.length );
		}
		// The prompt is sent wrapped as tag DFA206 inside an E0 container TLV.
		TLV dataField = new TLV(0xe0);
		dataField.addChild(new TLV(0xdfa206,prompt));
		setDataField(dataField.toByteArray());
	}

}
