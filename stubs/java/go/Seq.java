/*
 * Stand-in for gomobile's Java runtime (go.Seq), which is not served by any registry.
 * It carries only the members the garsatia bindings call. The real runtime loads libgojni.so
 * and tracks Java/Go object references across JNI; no native engine exists here, so the
 * reference bookkeeping is kept in plain Java maps and touch() loads nothing.
 */
package go;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
   /** Implemented by every Java object that stands for a Go object. */
   public interface Proxy {
      int incRefnum();
   }

   /**
    * Never emptied; gomobile releases a reference once its proxy is garbage-collected.
    */
   private static final Map<Integer, Proxy> goRefs = new ConcurrentHashMap<>();
   private static final Map<Proxy, Integer> counts = new IdentityHashMap<>();

   private Seq() {
   }

   /** Makes sure the runtime is set up before a binding is used. */
   public static void touch() {
   }

   /** Remembers the Java object that stands for Go reference {@code refnum}. */
   public static void trackGoRef(int refnum, Proxy obj) {
      goRefs.put(refnum, obj);
   }

   /** Counts one more Java use of the Go reference {@code refnum}. */
   public static synchronized void incGoRef(int refnum, Proxy obj) {
      goRefs.put(refnum, obj);
      Integer n = counts.get(obj);
      counts.put(obj, n == null ? 1 : n + 1);
   }
}
