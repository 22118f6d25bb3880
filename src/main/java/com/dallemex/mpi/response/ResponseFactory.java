package com.dallemex.mpi.response;

import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayInputStream;

/**
 * Wraps raw response bytes in a stream, peeks at the first byte as a template tag, and always
 * builds a plain Response from the full, rewound stream; unknown tags are only logged.
 */
public class ResponseFactory {

	public static Response parse(byte[] bytes, boolean isSolicited) {
        ByteArrayInputStream bytesStream = new ByteArrayInputStream(bytes);
		
        // Peek at the first byte as the template tag, then rewind the stream
        Integer templateTag = null;
        // A tag is read only when more than the two trailer bytes exist, so a trailer-only reply
        // keeps a null tag and isEmpty returns true.
        if (bytesStream.available() > 2) {
        	templateTag = bytesStream.read();
        	// No mark is set, so reset returns to the start and the tag byte stays part of the
        	// body.
        	bytesStream.reset();
		}
        
		if (templateTag != null)
			switch(templateTag) {
	            case 0x6F:
	            case 0xE0:
	            case 0xE1:
	            case 0xE2:
	            case 0xE3:
	            case 0xE4:
	            case 0xE5:
	            case 0xE6:
	            	break;

				default:
					Logger.w(0,String.format("ResponseFactory: Unsupported template: %02X",templateTag));
					break;
			}
		
		// Known and unknown tags both reach this line, so the switch only decides whether a
		// warning is logged.
		return new Response(templateTag, bytesStream, isSolicited); // fall back on basic Response
	}

}
