/*
 * Path-based store that opens Blobs by path and mode and deletes paths.
 */
package garsatia;

public interface FileSystem {
   long delete(String path);

   Blob open(String path, String mode);
}
