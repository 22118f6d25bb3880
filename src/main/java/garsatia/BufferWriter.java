/*
 * Sink that receives a byte array plus a length on each write.
 */
package garsatia;

public interface BufferWriter {
   void write(byte[] data, long length);
}
