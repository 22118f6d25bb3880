package com.dallemex.mpi.command;

import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An instruction sent to the Mpi for execution
 * 
 */
public abstract class Command {
	
	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	private byte[] dataField;
	private byte le;
	
	protected Command(byte cla,byte ins,byte p1,byte p2) {
		this(cla,ins,p1,p2,null);
	}
	
	protected Command(byte cla,byte ins,byte p1,byte p2,byte[] dataField) {
		this(cla,ins,p1,p2,dataField,(byte)0);
	}
	
	protected Command(byte cla,byte ins,byte p1,byte p2,byte[] dataField,byte le) {
		setCla(cla);
		setIns(ins);
		setP1(p1);
		setP2(p2);
		setDataField(dataField);
		setLe(le);
	}

	public byte getCla() {
		return cla;
	}

	protected void setCla(byte cla) {
		this.cla = cla;
	}

	public byte getIns() {
		return ins;
	}

	protected void setIns(byte ins) {
		this.ins = ins;
	}

	public byte getP1() {
		return p1;
	}

	protected void setP1(byte p1) {
		this.p1 = p1;
	}

	public byte getP2() {
		return p2;
	}

	protected void setP2(byte p2) {
		this.p2 = p2;
	}

	public byte[] getDataField() {
		return dataField;
	}

	protected void setDataField(byte[] dataField) {
		this.dataField = dataField;
	}

	public byte getLe() {
		return le;
	}

	protected void setLe(byte le) {
		this.le = le;
	}
	
	/**
	 * Convert this command to ISO 7816-4 wrapped format.
	 * 
	 * APDU has 4 required parameters - CLA, INS, P1 and P2
	 * If a body is required, the fields are LC and DATA, the body.
	 * If a response body is required, the LE field is present.
	 * 
	 * @return a byte array in ISO 7816-4 format
	 */
	public byte[] toByteArray() {
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		try {
			// ByteArrayOutputStream never throws here; the catch is only there because
			// write(byte[]) declares IOException.
			bytes.write(new byte[] {getCla(),getIns(),getP1(),getP2()});
		} catch (IOException e) {
			Logger.e(0, e.getMessage());
		}
		
		byte[] data = getDataField();
		// A null or empty data field leaves out both LC and the body, giving the four-byte header
		// only.
		if (data != null && data.length > 0) {
			// LC takes one byte, so bodies longer than 255 bytes wrap; for example, 300 bytes
			// encodes as 0x2C.
			bytes.write((byte)data.length);
			try {
				bytes.write(data);
			} catch (IOException e) {
				Logger.e(0, e.getMessage());
			}
		}
		
		byte le = getLe();
		// LE 0 is treated as absent, so no way is given to send an explicit LE of zero.
		if (le != 0) {
			bytes.write(le);
		}
		
		return bytes.toByteArray();
	}
	
	@Override
	public String toString() {
		String tag = this.getClass().getSimpleName();
		int lc = this.dataField != null ? this.dataField.length : 0;
		return String.format("%s: CLA: %02X, INS: %02X, P1: %02X, P2: %02X, DATA: [LC: %d], LE: %02X",tag,this.cla,this.ins,this.p1,this.p2,lc,this.le);
	}
	
}
