package com.dallemex.mpi.command;

public class ReadBinary extends Command {

	private static final byte CLA = (byte)0x00;
	private static final byte INS = (byte)0xB0;
		
	/**
	 * Command - Read Binary
	 * 
	 * Offsets above 0x7fff use the 24-bit extended mode, up to 8388607.
	 * 
	 * @param offset - offset where the read should begin from.
	 * @param length - the length of data to read
	 * 
	 */
	public ReadBinary(int offset,byte length) {
		// LE holds the read length and must be nonzero to be sent at all; P1, P2 and data are
		// overwritten below.
		super(CLA,INS,(byte)0,(byte)0,null,length);
		
		byte p1 = (byte)0x0;
		byte p2 = (byte)0x0;
		byte[] dataField = null;
		
		// Negative offsets also take this branch; for example, 0x1234 gives P1 0x12 and P2 0x34.
		if (offset <= 0x7fff) {
			p1 = (byte)((offset >> 8) & 0xff);
			p2 = (byte)(offset & 0xff);
		} else if (offset > 0x7fff && offset <= 0x7fffff) {
			/*
			 * Set byte1 of 24-bit value to P1
			 */
			p1 = (byte)((offset >> 16) & 0xff);
			// Setting the top bit marks 24-bit mode; 0x123456 gives P1 0x92, P2 0x34 and data
			// 0x56.
			p1 |= 0x80;
			
			/*
			 * Set byte2 of 24-bit value to P2
			 */
			p2 = (byte)((offset >> 8) & 0xff);
			
			/*
			 * Set byte3 of 24-bit value to 1st byte of Data field
			 */
			dataField = new byte[1]; 
			dataField[0] = (byte)(offset & 0xff);
		} else {
			// Offsets above 0x7FFFFF cannot be encoded and are rejected.
			throw new IllegalArgumentException();
		}
		
		setP1(p1);
		setP2(p2);
		setDataField(dataField);
		
	}

}
