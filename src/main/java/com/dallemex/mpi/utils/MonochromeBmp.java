package com.dallemex.mpi.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class MonochromeBmp {

    private static final int BMP_PADDING_BITS = 32;
    private static final int BITS_PER_PIXEL = 1;

    public static Bitmap createGrayscale(Bitmap bmOriginal) {
        int width, height;
        height = bmOriginal.getHeight();
        width = bmOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Converts a bitmap into a 1 bit monochrome Bitmap.
     * Monochrome colors are taken as luminance from the RGB followed by a threshold.
     */

    /*
    File header is 14 bytes.
    BITMAPINFOHEADER 40 bytes
     */

    public static byte[] getByteArray(final Bitmap orgBitmap) {
        Logger.d(Logger.TAG_MPI, "Transforming bitmap into monochrome bitmap.");

        final Bitmap bitmap = MonochromeBmp.createGrayscale(orgBitmap);

        final int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // how many bytes are needed to encode one row, padded to BMP_PADDING_BITS
        final int rowBits = width * BITS_PER_PIXEL;
        // Rows are rounded up to whole 32-bit words, e.g. width 33 gives 64 bits, so rowSize is 8
        // bytes.
        int rowSize = (rowBits + BMP_PADDING_BITS - 1) / BMP_PADDING_BITS * (BMP_PADDING_BITS / 8);
        int imageSize = rowSize * height;

        Logger.d(Logger.TAG_MPI, String.format("Bitmap %d, %d.", width, height));

        // BMP file header, only its length is used
        final byte[] header = new byte[]{
                'B', 'M',
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, // size
                (byte) 0, (byte) 0,
                (byte) 0, (byte) 0,
                (byte) 54, (byte) 0, (byte) 0, (byte) 0 // offset to start of pixel image since start of file
        };

        int BITMAPINFOHEADERSIZE = 40;

        // Info header

        int fileSize = imageSize + header.length + BITMAPINFOHEADERSIZE;

        // Total is 14 bytes of file header, 40 of info header, then the pixel rows; the puts below
        // must fill exactly this many bytes.
        ByteBuffer buffer = ByteBuffer.allocate(fileSize);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // signature
        buffer.put((byte) 'B').put((byte) 'M');

        // file size as int = 4 bytes
        buffer.put(writeInt(fileSize));

        // Two reserved 16-bit fields, always zero.
        buffer.put(writeShort((short) 0));
        buffer.put(writeShort((short) 0));

        // offset to pixel data: size of both headers
        buffer.put(writeInt(BITMAPINFOHEADERSIZE + header.length));


        // Start creating info header

        buffer.put(writeInt(BITMAPINFOHEADERSIZE)); // size of BITMAPINFOHEADER
        buffer.put(writeInt(width));
        // A positive height tells readers the rows run bottom-up, matching the loop below.
        buffer.put(writeInt(height)); // height

        buffer.put(writeShort((short) 1)); // bit planes
        buffer.put(writeShort((short) 1)); // bits per pixel

        buffer.put(writeInt(0)); // compression
        buffer.put(writeInt(imageSize)); // image size

        buffer.put(writeInt(0)); // horizontal resolution in pixels per meters
        buffer.put(writeInt(0)); // vertical resolution in pixels per meters
        // No palette is written, even though a 1-bit BMP normally carries two colour entries.
        buffer.put(writeInt(0)); // Number of colors in the palette
        buffer.put(writeInt(0)); // Number of important colors

        // rows are stored bottom-up
        int data = (height - 1) * width;
        int offset = width * height;

        while (height-- > 0) {
            byte[] imageData = new byte[rowSize];

            // offset minus data is always width, so only real pixels are set and the padding bytes
            // stay zero.
            for (int i = 0; i < offset - data; i++) {
                // The image is grayscale, so the blue channel stands for luminance; values of 128
                // or more set the bit, the most significant bit holding the leftmost pixel.
                if ((pixels[data + i] & 0xFF) >= 128) {
                    imageData[i / 8] |= 1 << (7 - i % 8);
                }
            }

            buffer.put(imageData);

            offset = data;
            data -= width;
        }

        Logger.d(Logger.TAG_MPI, "Transformation done.");

        return buffer.array();
    }

    /*
     * converts a 4-byte int to little-endian byte array
     */
    private static byte[] writeInt(int n) {
        byte[] bb = new byte[4];
        bb[0] = (byte) (n & 0x000000FF);
        bb[1] = (byte) ((n & 0x0000FF00) >> 8);
        bb[2] = (byte) ((n & 0x00FF0000) >> 16);
        // The mask is sign-extended, but the cast to byte keeps only the low 8 bits, so negative
        // values still encode correctly.
        bb[3] = (byte) ((n & 0xFF000000) >> 24);

        return bb;
    }

    /*
     * converts Java 2bytes short to little-endian byte array
     */
    private static byte[] writeShort(short n) {
        byte[] bb = new byte[2];
        bb[0] = (byte) (n & 0x00FF);
        bb[1] = (byte) ((n & 0xFF00) >> 8);

        return bb;
    }
}
