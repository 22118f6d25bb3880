package com.dallemex.mpi.command;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.DateBCD;

import java.util.Calendar;

public class SystemClock extends Command {

	private static final byte CLA = (byte)0xD0;
	private static final byte INS = (byte)0x10;
	
	/**
	 * Get the system time without setting it.
	 *  
	 */
	public SystemClock() {
		this(null);
	}
	
	/**
	 * Command - System Clock
	 * 
	 * A non-null calendar sets the date and time.
	 * 
	 */
	public SystemClock(Calendar calendar) {
		// With no calendar, the command has no data field and only reads the clock.
		super(CLA,INS,(byte)0,(byte)0,null);
		if (calendar != null) {
			// The date goes in tag 9A and the time in tag 9F21, both inside an E0 container.
			TLV tlv = new TLV(0xe0);
			TLV dateTLV = new TLV(0x9a,DateBCD.packDate(calendar));			
			TLV timeTLV = new TLV(0x9f21,DateBCD.packTime(calendar));
			tlv.addChild(dateTLV);
			tlv.addChild(timeTLV);
			setDataField(tlv.toByteArray());
		}
	}

}
