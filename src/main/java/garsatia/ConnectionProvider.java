/*
 * Single-operation type whose only method returns a builder string.
 */
package garsatia;

public interface ConnectionProvider {
   String builder();
}
