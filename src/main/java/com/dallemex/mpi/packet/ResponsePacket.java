/*
 * Splits a received frame into a three-byte prolog (NAD, PCB, LEN), the information bytes and a
 * one-byte LRC epilog, then checks each part. Callers read isValid before trusting the contents,
 * and isSolicited and isChained decode the PCB bits. The frame must hold at least four bytes so
 * the information array has a non-negative length.
 */
package com.dallemex.mpi.packet;

import com.dallemex.mpi.DeviceType;
import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Incoming response packet representation, with helper functions.
 */
public class ResponsePacket extends Packet {

    public ResponsePacket(final DeviceType deviceType, final byte[] dataBytes) {
		super(deviceType);
		if (dataBytes == null)
			throw new IllegalArgumentException("Response byte array cannot be null.");
		splitInputArray(dataBytes);
	}
	
	// Prolog is NAD, PCB, LEN; epilog is the single LRC byte
	private void splitInputArray(byte[] bytes) {
		byte[] prolog, information, epilog;
		prolog = new byte[3];
		// Information takes everything between prolog and LRC; a 10-byte frame gives 6 information
		// bytes.
		information = new byte[bytes.length - 3 - 1];
		epilog = new byte[1];
		
		final ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
		
		try {
			// The reads are sequential on one stream, so their order fixes which bytes land in
			// prolog, information and epilog.
			bais.read(prolog);
			bais.read(information);
			bais.read(epilog);
		} catch (IOException e) {
			Logger.e(0, e.getMessage());
		}
		
		setProlog(prolog);
		setInformation(information);
		setEpilog(epilog);
	}
	
	public boolean isSolicited() {
		// Bit 0x40 clear marks a solicited reply; 0x41 is unsolicited and chained.
		return ((getPcb() & 0x40) == 0);
	}

	public boolean isChained() {
		// Bit 0x01 set means further packets follow in the chain.
		return ((getPcb() & 0x01) != 0);
	}

	public boolean isValid() {
		// Uses non-short-circuit &= so every check runs and logs its own failure even after an
		// earlier one fails.
		boolean valid = true;
		valid &= isNadValid();
		valid &= isPcbValid();
		valid &= isLenValid();
		valid &= isLrcValid();
		return valid;
	}
	
	private byte getNad() {
		return getProlog()[0];
	}
	
	private byte getPcb() {
		return getProlog()[1];
	}
	
	private int getLen() {
		// Java bytes are signed, so 0xC8 reads as -56 and is corrected to 200.
		int len = getProlog()[2];
		if (len < 0)
			len += 256;
		return len;
	}
	
	private byte getLrc() {
		return getEpilog()[0];
	}
	
	private boolean isNadValid() {
		// An MPI may also answer from node 0x11, as Client accepts.
		boolean valid = (getNad() == nad) || (nad == getNadForDeviceType(DeviceType.MPI) && getNad() == 0x11);
		if (!valid)
			logValidationError("NAD",getNad());
		return valid;
	}

	private boolean isPcbValid() {
		byte pcb = getPcb();
		boolean valid = isPcbValueValid(pcb);
		if (!valid)
			logValidationError("PCB",pcb);
		return valid;
	}

	private boolean isLenValid() {
		int len = getLen();  
		// LEN must be in range and also equal the number of information bytes actually split off.
		boolean valid = isLenValueValid(len) && (len == getInformation().length);
		if (!valid)
			logValidationError("LEN",Integer.toString(len));
		return valid;
	}
	

	private boolean isLrcValid() {
		byte origLrc = getLrc();  
		byte calcLrc = calculateLrc();
		// The received LRC is compared against one recomputed from this packet's own contents.
		boolean valid = (origLrc == calcLrc);
		if (!valid)
			logValidationError
				(
					"LRC",
					String.format("%02X (recv) != %02X (calc)",origLrc,calcLrc)
				);
		return valid;
	}
	
	private void logValidationError(String attrName, byte value)
	{
		logValidationError(attrName,String.format("%02X",value));
	}
	
	private void logValidationError(String attrName, String value)
	{
		Logger.e(0, "ResponsePacket: " + attrName + " not valid: " + value);
	}
	
	public static boolean isLenValueValid(int len) {
		// Accepts 1 to 254, so 0 and 255 are both rejected.
		return len > 0 && len < 255; 
	}	
		
	public static boolean isPcbValueValid(byte pcb) {
		// These four values are every combination of the solicited bit 0x40 and the chaining bit
		// 0x01.
		return (pcb == (byte)0x00 ||
				pcb == (byte)0x01 ||
				pcb == (byte)0x40 ||
				pcb == (byte)0x41);
	}
}
