/*
 * Openable, closable byte channel with id and type, read through BufferWriter.
 */
package garsatia;

public interface Connection {
   long close();

   String id();

   long open();

   long read(BufferWriter writer, long size);

   String type();

   long write(byte[] data, long length);
}
