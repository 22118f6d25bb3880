/*
 * Builds an outgoing packet from a Command or raw bytes. The prolog is NAD, a PCB of zero and the
 * length, and the epilog is one LRC byte.
 */
package com.dallemex.mpi.packet;

import com.dallemex.mpi.DeviceType;
import com.dallemex.mpi.command.Command;

public class RequestPacket extends Packet {

	public RequestPacket (
    		final DeviceType deviceType,
			final Command command)
    {
		this(deviceType,command.toByteArray());
    }

	public RequestPacket(
			final DeviceType deviceType,
			final byte[] information)
	{
		super(deviceType);
		setInformation(information);
		constructProlog();
		constructEpilog();
	}
	
	
	private void constructProlog() {
		int len = getInformation().length;
		// Only 1 to 254 information bytes fit, the same range ResponsePacket accepts as a valid
		// LEN.
		if (len<=0 || len>=255) {
			throw new IllegalArgumentException("Illegal packet length: " + len);
		}
		// A PCB of 0 has neither the 0x40 nor the 0x01 bit set, which ResponsePacket reads as
		// solicited and not chained.
		setProlog(new byte[] {nad,0,(byte)len});
	}
	
	private void constructEpilog() {
		// This runs last, after information and prolog are both set.
		byte lrc = calculateLrc();
		setEpilog(new byte[] {lrc});
	}
	
}
