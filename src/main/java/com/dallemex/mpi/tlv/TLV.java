/*
 * Models one tag-length-value element as an int tag plus raw value bytes. toByteArray encodes it
 * as the tag bytes without leading zeros, then a short-form or long-form length, then the value.
 * Constructed elements store their children inside the value. getChildren parses them lazily
 * through TLVFactory and caches the list, while addChild appends a child's encoding to the value
 * and clears that cache so the next read parses again.
 */
package com.dallemex.mpi.tlv;

import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TLV {

    private static final int IS_CONSTRUCTED_FLAG = 0x20;
    private static final int HAS_MORE_BYTES_FLAG = 0x80;

    private int    tag;
    private byte[] value;
    /**
     * Cache for getChildren; null means the children are not yet parsed or addChild has cleared
     * them.
     */
    private List<TLV> children;

    public TLV(int tag) {
        this(tag, (byte[])null);
    }

    public TLV(int tag, String value) {
        // Encodes with the platform default charset; a null string gives an empty value.
        this(tag, (value != null) ? value.getBytes() : null);
    }

    public TLV(int tag, byte[] value) {
        setTag(tag);
        // Null becomes an empty array, so getValue, getLength and toByteArray never meet a null
        // value.
        setValue((value != null) ? value : new byte[0]);
        Logger.v(0, "TLV: " + this.toString());
    }

    public int getTag() {
        return tag;
    }

    private void setTag(int tag) {
        this.tag = tag;
    }

    public int getLength() {
        return getValue().length;
    }

    /**
     * Returns the stored array, not a copy, so writes by a caller change this element.
     */
    public byte[] getValue() {
        return value;
    }

    private void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Decodes with the platform default charset, the same one the String-based constructor encodes
     * with.
     */
    public String getValueAsString() {
        return new String(getValue());
    }

    public int getValueAsInt() {

        // Reads up to the first four bytes big-endian; any further bytes are ignored. Example:
        // value 01 02 03 04 gives 0x01020304. An empty value throws ArrayIndexOutOfBoundsException.
        int result = (int)getValue()[0] & 0xFF;

        for (int index = 1; index < getLength() && index < 4; index++) {
            result <<= 8;
            result |= (int)getValue()[index] & 0xFF;
        }

        return result;

    }

    /**
     * Any nonzero first byte is true; an empty value throws ArrayIndexOutOfBoundsException.
     */
    public boolean getValueAsBoolean() {
        return getValue()[0] != 0;
    }

    public List<TLV> getChildren() {

        if (children == null) {

            children = new ArrayList<>();

            // Primitive elements keep an empty list.
            if (isConstructed()) {

                ByteArrayInputStream inputStream =
                            new ByteArrayInputStream(getValue());

                // Stops at the first null from parse, which comes at the end of the value or at a
                // malformed child, so that child and all later ones are left out.
                for (TLV childTLV = TLVFactory.parse(inputStream);
                     childTLV != null;
                     childTLV = TLVFactory.parse(inputStream)) {
                    children.add(childTLV);
                }

            }

        }

        return children;

    }

    /**
     * Returns the first direct child with the tag, or null; nested levels are not searched.
     */
    public TLV getChildByTag(int tag) {

        for (TLV childTLV : getChildren()) {
            if (childTLV.getTag() == tag) {
                return childTLV;
            }
        }

        return null;

    }

    public byte[] toByteArray() {

        byte[] tagBytes = getTagAsByteArray();
        byte[] lengthBytes = getLengthAsByteArray();
        byte[] valueBytes = getValue();

        ByteArrayOutputStream outputStream =
                new ByteArrayOutputStream(
                        tagBytes.length +
                        lengthBytes.length +
                        valueBytes.length);

        try {
            outputStream.write(tagBytes);
            outputStream.write(lengthBytes);
            outputStream.write(valueBytes);
        } catch (IOException ex) {
            Logger.e(0, ex.getMessage());
        }

        return outputStream.toByteArray();

    }

    public void addChild(TLV child) {

        if (child != null) {

            byte[] valueBytes = getValue();
            // The child is encoded now, so later changes to the child object do not reach this
            // value.
            byte[] childBytes = child.toByteArray();

            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream(
                            valueBytes.length + childBytes.length);

            try {
                outputStream.write(valueBytes);
                outputStream.write(childBytes);
            } catch (IOException ex) {
                Logger.e(0, ex.getMessage());
            }

            setValue(outputStream.toByteArray());

            // Children are re-parsed from the new value on next access.
            children = null;

            Logger.v(0, "TLV (updated): " + this.toString());

        }

    }

    private byte[] getTagAsByteArray() {
        return splitIntoBytes(getTag());
    }

    /**
     * Example: a length of 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
     */
    private byte[] getLengthAsByteArray() {

        int     length = getLength();
        byte[]  lengthBytes;

        if (length <= 0x7f) {
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte)length;
        } else {

            byte[] valueBytes = splitIntoBytes(length);

            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream(valueBytes.length + 1);

            try {
                outputStream.write(valueBytes.length | HAS_MORE_BYTES_FLAG);
                outputStream.write(valueBytes);
            } catch (IOException ex) {
                Logger.e(0, ex.getMessage());
            }

            lengthBytes = outputStream.toByteArray();

        }

        return lengthBytes;

    }

    /**
     * Example: a first tag byte of E1 has 0x20 set, so the element is constructed; a first byte of
     * 9F does not.
     */
    private boolean isConstructed() {
        return ((getTagAsByteArray()[0] & IS_CONSTRUCTED_FLAG)
                    == IS_CONSTRUCTED_FLAG);
    }

    @Override
    public String toString() {
        // %02X sets only a minimum width, so a tag such as 0x9F02 prints in full as 9F02.
        return String.format("Tag: %02X, Length: %d, Value: %s",
                getTag(), getLength(), getValueStringDump());
    }

    private String getValueStringDump() {

        StringBuilder result = new StringBuilder();
        for (byte b : getValue()) {
            result.append(String.format("%02X ", b));
        }

        return String.format("[%s]", result.toString());

    }

    /**
     * Drops leading zero bytes only: 0x00010000 gives 01 00 00, 0 gives a single 00, and a
     * negative value keeps all four bytes.
     */
    private byte[] splitIntoBytes(int value) {

        byte byte3 = (byte)(value >>> 24);
        byte byte2 = (byte)(value >>> 16);
        byte byte1 = (byte)(value >>> 8);
        byte byte0 = (byte)(value);

        byte[] result;
        if (byte3 != (byte)0x00) {
            result = new byte[] {byte3, byte2, byte1, byte0};
        } else if (byte2 != (byte)0x00) {
            result = new byte[] {byte2, byte1, byte0};
        } else if (byte1 != (byte)0x00) {
            result = new byte[] {byte1, byte0};
        } else {
            result = new byte[] {byte0};
        }

        return result;

    }

}
