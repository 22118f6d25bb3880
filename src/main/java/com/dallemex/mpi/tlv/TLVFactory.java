/*
 * Reads one TLV element at a time from a byte stream: parse reads the tag, then the length, then
 * exactly that many value bytes, and builds a TLV from them. Each call starts at the stream's
 * current position and leaves it just after the element. This lets callers such as TLV.getChildren
 * call it in a loop until it returns null. Null means the stream was already empty, or the element
 * was cut short or oversized; in those failure cases the bytes already read stay consumed.
 */
package com.dallemex.mpi.tlv;

import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayInputStream;

public class TLVFactory {

    private static final int HAS_MORE_BYTES_FLAG = 0x80;
    /**
     * Low seven bits of a long-form first length byte, giving how many length bytes follow.
     */
    private static final int LENGTH_BYTE_COUNT_MASK = 0x7f;
    /**
     * When all five low bits of the first tag byte are set, the tag continues into the following
     * bytes.
     */
    private static final int TAG_MULTI_BYTE_MASK = 0x1f;

    public static TLV parse(byte[] value) {

        return TLVFactory.parse(new ByteArrayInputStream(value));

    }

    /**
     * An empty stream returns null without logging, which is how a parsing loop detects a clean
     * end.
     */
    public static TLV parse(ByteArrayInputStream inputStream) {

        if (inputStream == null) {
            throw new IllegalArgumentException(
                                    "Input byte stream cannot be null.");
        }

        if (inputStream.available() <= 0) {
            return null;
        }

        int tag = parseTag(inputStream);
        // Only a multi-byte tag cut off by the end of the stream gets here, since at least one
        // byte was available.
        if (tag == -1) {
            Logger.e(0, "TLVFactory: Tag is -1. Giving up...");
            return null;
        }

        int length = parseLength(inputStream);
        if (length == -1) {
            Logger.e(0, "TLVFactory: Length is -1. Giving up...");
            return null;
        }

        byte[] value = parseValue(inputStream, length);
        if (value == null) {
            Logger.e(0, "TLVFactory: Value is null. Giving up...");
            return null;
        }

        return new TLV(tag, value);

    }

    /**
     * Example: 5A is a whole tag, while 9F has 1F in its low bits and pulls in the next byte.
     */
    private static int parseTag(ByteArrayInputStream inputStream) {

        int firstByte = inputStream.read();

        if (firstByte == -1) {
            return -1;
        } else {
            Logger.v(0, String.format("TLVFactory: Parsing tag byte: %02X",
                                        firstByte));
        }

        boolean spansMultipleBytes = (firstByte & TAG_MULTI_BYTE_MASK)
                                        == TAG_MULTI_BYTE_MASK;

        if (spansMultipleBytes) {
            return parseTagSubsequent(inputStream, firstByte);
        } else {
            return firstByte;
        }

    }

    /**
     * Each byte is shifted in below the tag so far, and its 0x80 bit decides whether another
     * follows. Example: DF AC AC 0B reads DF, then AC and AC with 0x80 set, then 0B without it,
     * giving 0xDFACAC0B.
     */
    private static int parseTagSubsequent(ByteArrayInputStream inputStream,
                                          int                  tagSoFar) {

        int nextByte = inputStream.read();

        if (nextByte == -1) {
            return -1;
        }

        int tag = (tagSoFar << 8) | nextByte;

        Logger.v(0, String.format("TLVFactory: Parsing tag byte: %02X " +
                                    "(subsequent)", nextByte));

        boolean spansMultipleBytes = (nextByte & HAS_MORE_BYTES_FLAG)
                                        == HAS_MORE_BYTES_FLAG;

        if (spansMultipleBytes) {
            return parseTagSubsequent(inputStream, tag);
        } else {
            return tag;
        }

    }

    /**
     * Example: 45 gives 69 directly, 81 C8 gives 200, and 82 01 2C gives 300.
     */
    private static int parseLength(ByteArrayInputStream inputStream) {

        int firstByte = inputStream.read();

        if (firstByte == -1) {
            return -1;
        }

        Logger.v(0, String.format("TLVFactory: Parsing length byte: %02X (%d)",
                                    firstByte, firstByte));

        int length = firstByte;

        boolean spansMultipleBytes = (length & HAS_MORE_BYTES_FLAG)
                                        == HAS_MORE_BYTES_FLAG;

        if (spansMultipleBytes) {

            int byteCount = length & LENGTH_BYTE_COUNT_MASK;

            Logger.v(0, String.format("TLVFactory: Length is multi-byte: " +
                                        "%d bytes", byteCount));

            // A count of zero yields length 0. Four or more bytes can overflow into a negative
            // length, which parseValue turns down as oversized.
            length = 0;
            for (int i = 0; i < byteCount; i++) {

                int nextByte = inputStream.read();

                if (nextByte == -1) {
                    return -1;
                } else {
                    Logger.v(0, String.format("TLVFactory: Parsing " +
                            "length byte: %02X (%d) (subsequent)",
                            nextByte, nextByte));
                    length = (length << 8) | nextByte;
                }

            }

        }

        return length;

    }

    /**
     * A zero length returns an empty array without reading. Once the length is within available,
     * one read of a ByteArrayInputStream fills the whole array.
     */
    private static byte[] parseValue(ByteArrayInputStream inputStream,
                                     int                  length) {

        // Length should always be equal to or smaller than
        // the remaining bytes in the ByteArrayInputStream.

        if (length < 0 || length > inputStream.available()) {
            Logger.e(0, String.format("TLVFactory: Length (%d) is bigger " +
                            "than the array remainder length (%d). " +
                            "Giving up...", length, inputStream.available()));
            return null;
        }

        byte[] value  = new byte[length];

        if (length > 0 && inputStream.read(value, 0, length) == -1) {
            return null;
        } else {
            return value;
        }

    }

}
