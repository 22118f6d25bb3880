/*
 * Sized byte store, read through a BufferWriter, written from arrays, closable.
 */
package garsatia;

public interface Blob {
   long close();

   long length();

   long read(BufferWriter writer, long size);

   long write(byte[] data, long length);
}
