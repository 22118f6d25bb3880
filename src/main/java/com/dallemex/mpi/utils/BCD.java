package com.dallemex.mpi.utils;

public class BCD {

    // converts a number into a packed BCD array, two decimal digits per byte
    // i.e. 1234L -> {0x12,0x34}
    public static byte[] pack(long number) {
        // With no buffer, the size is the minimum needed, so 0 or a negative number gives an empty
        // array.
        return pack(number, null);
    }
    public static byte[] pack(long number, byte[] buff) {

        // calculate minimum size
        if (null == buff) {
            int required_size = 0;
            long n = number;
            while (n > 0) {
                n /= 100;
                required_size += 1;
            }
            // Example: 12345 needs three bytes, giving {0x01,0x23,0x45}.
            buff = new byte[required_size];
        }

        // pack digits into buff, least significant pair last
        int i = buff.length - 1;
        long n = number;
        // A given buffer is always filled completely: extra leading bytes become 0x00 and higher
        // digits that do not fit are dropped.
        while (i >= 0) {
            int bcd = (int)(n%100L);
            buff[i--] = (byte)(((bcd/10)<<4) | (bcd%10));
            n /= 100;
        }
        return buff;
    }

    public static byte[] pack(final int[] array) {
        final byte[] buff = new byte[array.length];
        for(int i = 0; i < array.length; i++) {
            // Only the last two decimal digits of each int are kept, so 123 packs as 0x23.
            final int val = array[i] % 100;
            buff[i] = (byte)((byte)((val / 10) << 4) | (byte)(val % 10));
        }

        return buff;
    }

    public static int[] unpack(final byte[] array) {
        final int[] res = new int[array.length];

        for(int i = 0; i < array.length; i++) {
            // Each nibble is read as a decimal digit, so 0x12 gives 12; nibbles above 9 are not
            // checked.
            res[i] = 10 * (byte)((array[i] & 0xF0) >>> 4) + (array[i] & 0x0F);
        }

        return res;
    }
}
