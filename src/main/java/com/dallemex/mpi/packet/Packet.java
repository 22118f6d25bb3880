package com.dallemex.mpi.packet;

import com.dallemex.mpi.DeviceType;

import java.io.ByteArrayOutputStream;

/**
 * ISO 7816-3 T=1 block: prolog (NAD, PCB, LEN), information field and epilog (LRC).
 */
public abstract class Packet {

	/**
	 * ITP gets 0x02; every other device type, null included, gets 0x01.
	 */
	private static final byte NAD_MPI = (byte)0x01;
	private static final byte NAD_ITP = (byte)0x02;

	/** Node address of the device type this packet is for. */
	protected final byte nad;

	private byte[] prolog;
	private byte[] information;
	private byte[] epilog;

	protected Packet(final DeviceType deviceType) {
		nad = getNadForDeviceType(deviceType);
	}

	public static byte getNadForDeviceType(final DeviceType deviceType) {
		return (deviceType == DeviceType.ITP) ? NAD_ITP : NAD_MPI;
	}

	protected byte[] getProlog() {
		return prolog;
	}

	protected void setProlog(byte[] prolog) {
		this.prolog = prolog;
	}

	public byte[] getInformation() {
		return information;
	}

	protected void setInformation(byte[] information) {
		this.information = information;
	}

	protected byte[] getEpilog() {
		return epilog;
	}

	protected void setEpilog(byte[] epilog) {
		this.epilog = epilog;
	}

	/**
	 * The LRC is the XOR of every prolog and information byte; the epilog is left out.
	 */
	protected byte calculateLrc() {
		// Worked example: prolog {01, 00, 02} and information {AA, BB} give 01^00^02^AA^BB = 0x12.
		byte lrc = 0;
		// Prolog and information must both be set first, or this throws NullPointerException.
		for (byte b : prolog)
			lrc ^= b;
		for (byte b : information)
			lrc ^= b;
		return lrc;
	}

	public byte[] toByteArray() {
		// All three parts must be set; they are written in block order: prolog, information,
		// epilog.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(prolog, 0, prolog.length);
		bytes.write(information, 0, information.length);
		bytes.write(epilog, 0, epilog.length);
		return bytes.toByteArray();
	}

}
