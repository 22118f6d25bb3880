/*
 * Java handle to a Go-held result that carries an error code and error text. The object keeps only
 * refnum, and every getter and setter is a native call, so the values live on the Go side. Either
 * constructor registers the handle with Seq under its refnum. equals, hashCode and toString read
 * both fields through those native getters.
 */
package garsatia;

import go.Seq;

import java.util.Arrays;

public final class ExecutionResult implements Seq.Proxy {
   private final int refnum;

   static {
      // Forces Garsatia's static initializer, which loads the Go runtime, before __New or any
      // native accessor here can run.
      Garsatia.touch();
   }

   ExecutionResult(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }

   public ExecutionResult() {
      this.refnum = __New();
      Seq.trackGoRef(this.refnum, this);
   }

   private static native int __New();

   @Override
   public boolean equals(Object o) {
      if (o != null && o instanceof ExecutionResult) {
         ExecutionResult result = (ExecutionResult)o;
         String errorInfo = this.getErrorInfo();
         String otherErrorInfo = result.getErrorInfo();
         if (errorInfo == null) {
            if (otherErrorInfo != null) {
               return false;
            }
         } else if (!errorInfo.equals(otherErrorInfo)) {
            return false;
         }

         return this.getErrorCode() == result.getErrorCode();
      } else {
         return false;
      }
   }

   public final native long getErrorCode();

   public final native String getErrorInfo();

   @Override
   public int hashCode() {
      // Uses the same two fields as equals, so equal results hash alike; with null info and code 0
      // this gives 31*(31*1+0)+0 = 961.
      return Arrays.hashCode(new Object[]{this.getErrorInfo(), this.getErrorCode()});
   }

   @Override
   public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
   }

   public final native void setErrorCode(long errorCode);

   public final native void setErrorInfo(String errorInfo);

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ExecutionResult").append("{");
      builder.append("ErrorInfo:").append(this.getErrorInfo()).append(",");
      builder.append("ErrorCode:").append(this.getErrorCode()).append(",");
      return builder.append("}").toString();
   }
}
