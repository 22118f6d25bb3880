/*
 * Turns a response payload into a template tag, raw body bytes, a parsed TLV body and a two-byte
 * status trailer. ResponseFactory peeks the tag and hands the rewound stream here, so the body
 * includes the tag byte. isOK, isError and getErrorText all read only the trailer.
 */
package com.dallemex.mpi.response;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.tlv.TLVFactory;
import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Response class
 * Generic class for receiving responses to Commands. Each Response holds its template tag
 * (or null), the raw body bytes, the body parsed into a TLV tree, and the two-byte status trailer.
 */

public class Response {

    /**
     * A trailer of 0x9000 is the sole success value; anything else counts as an error.
     */
    private static final int SUCCESS_CODE = 0x9000;
	/**
	 * Only the low trailer byte selects an error message; the high byte is ignored.
	 */
	private static final int ERROR_CODE_MASK = 0x00ff;
    private static final int TRAILER_LENGTH = 2;
    private final Integer templateTag;
	private byte[] bodyBytes;
	private TLV body;
	private int trailer;
	private boolean isSolicited;


	public Response(Integer templateTag, ByteArrayInputStream information, boolean isSolicited ) {
        this.templateTag = templateTag;
		Logger.d(0, "Response: Using template: " + getClass().getSimpleName());
        // At least the two trailer bytes must be present; a stream holding exactly two bytes
        // yields an empty body.
        if(information==null || information.available() < TRAILER_LENGTH) {
            throw new IllegalArgumentException("Response information byte array is too short or null.");
        }
        setBodyAndTrailer(information);
		// The solicited flag is recorded after parsing and does not affect it.
		setSolicited(isSolicited);
	}

    // Returns true if there is no body or no template tag was passed in
    public boolean isEmpty() {
        return this.templateTag == null || getBody() == null;
    }

    public boolean isOK() {
		return getTrailer() == SUCCESS_CODE;
	}

	public boolean isError() {
		return ! isOK();
	}

	public String getErrorText() {
		String message = null;
		if (isError()) {
			// For example a trailer of 0x9FE2 masks to 0xE2, giving "No data available to
			// encrypt."
			switch(getTrailer() & ERROR_CODE_MASK) {
                case 0xE0:
                    message = "Incorrect P2PE status for this command, status include 'SRED Ready'.";
                    break;
                case 0xE1:
                    message = "Invalid parameters/data.";
                    break;
                case 0xE2:
                    message = "No data available to encrypt.";
                    break;
                case 0xE3:
                    message = "Failed to load DUKPT Initial Key.";
                    break;
                case 0xE4:
                    message = "Failed to load DUKPT Key.";
                    break;
                case 0xE5:
                    message = "Encryption error.";
                    break;
                case 0xE6:
                    message = "Response data TLV construction error.";
                    break;
                case 0xED:
                    message = "Access denied, tag(s) requested are not allowed to be SRED Encrypted.";
                    break;
            }
		}
		// Returns null for a successful trailer and for any low byte not listed above.
		return message;
	}
	
    public TLV getBody() {
    	return body;
    }

    public byte[] getBodyRaw() {
    	return bodyBytes;
    }
    
    protected void setBody(TLV body) {
    	this.body = body;
    }
    
    protected int getTrailer() {
    	return trailer;
    }

    protected void setTrailer(int trailer) {
    	this.trailer = trailer;
    }

    public boolean isSolicited() {
    	return isSolicited;
    }
    
    protected void setSolicited(boolean isSolicited) {
    	this.isSolicited = isSolicited;
    }

    // Splits the TLV information into body and trailer, parses the body tags into a TLV object
    private void setBodyAndTrailer(ByteArrayInputStream information) {
        // Everything except the final two bytes is body; 10 available bytes give 8 body bytes.
        bodyBytes = new byte[information.available() - TRAILER_LENGTH];
        try {
            information.read(bodyBytes);
        } catch (IOException e) {
            Logger.e(0, e.getMessage());
        }
        // The body is parsed before the trailer is read, so the stream is left positioned on the
        // trailer.
        TLV body = TLVFactory.parse(bodyBytes);

        // read returns 0 to 255, so bytes 0x90 then 0x00 combine big-endian to 0x9000 with no sign
        // issue.
        int trailer = ((information.read()<<8) | information.read());

        setBody(body);
        setTrailer(trailer);
    }
}
