package com.dallemex.mpi.utils;

public final class SystemUtils {

    /**
     * Appends each byte as two upper-case hex digits, with the separator before each one.
     */
    public static void appendHexValues(StringBuilder sb, byte[] bytes, String separator) {
        for (byte b : bytes) {
            // %02X prints a negative byte unsigned: {0x01, (byte)0xC8} with " " gives " 01 C8".
            sb.append(separator).append(String.format("%02X", b));
        }
    }
}
