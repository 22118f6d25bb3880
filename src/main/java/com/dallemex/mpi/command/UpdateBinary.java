package com.dallemex.mpi.command;

import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UpdateBinary extends Command {

	private static final byte CLA = (byte)0x00;
	private static final byte INS = (byte)0xD6;
	
	/**
	 * Command - Update Binary
	 * 
	 * P1,P2 interpreted as 16-bit offset.
	 * 
	 * If bit8 of P1 is set, the offset is a 24-bit offset.
	 * 
	 * @param offset - offset where the write operation should begin at. Extended mode goes up to 8388607.
	 * @param data - the data to write
	 * 
	 */
	public UpdateBinary(int offset,byte[] data) {
		// LE stays 0, so no LE byte is added to the command.
		super(CLA,INS,(byte)0,(byte)0);
		
		byte p1 = (byte)0x0;
		byte p2 = (byte)0x0;
		
		// Rejected here rather than sending an empty write, which toByteArray would reduce to a
		// bare header.
		if (data == null || data.length == 0)
			throw new IllegalArgumentException("Missing data field");
		
		// Negative offsets also take this branch; for example, 0x0102 gives P1 0x01 and P2 0x02.
		if (offset <= 0x7fff) {
			p1 = (byte)(offset >> 8);
			p2 = (byte)offset;			
		} else if (offset > 0x7fff && offset <= 0x7fffff) {
			/*
			 * Set bit8 of P1 for 24-bit offset mode
			 */
			p1  = (byte)(offset >> 16);
			// Setting the top bit marks 24-bit mode; 0x123456 gives P1 0x92 and P2 0x34.
			p1 |= 0x80;
			
			/*
			 * Set byte2 of 24-bit value to P2
			 */
			p2 = (byte)(offset >> 8);
			
			/*
			 * Set byte3 of 24-bit value to 1st byte of Data field
			 */
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 1);
			// write(int) keeps only the low byte, so 0x56 is placed ahead of the payload.
			bytes.write(offset);	
			try {
				bytes.write(data);
			} catch (IOException e) {
				Logger.e(0, e.getMessage());
			}
			// The body grows by one byte, and LC counts that offset byte too.
			data = bytes.toByteArray();
		} else {
			throw new IllegalArgumentException();
		}
		
		setP1(p1);
		setP2(p2);
		setDataField(data);
		
	}

}
