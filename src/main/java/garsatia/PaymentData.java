/*
 * Java handle to a Go-held payment request. The object keeps only refnum, and each of its fifteen
 * fields is read and written through native getters and setters, so the values live on the Go
 * side. The public constructor allocates a fresh Go value through __New, while the package-private
 * one wraps an existing refnum; both register the handle with Seq. equals, hashCode and toString
 * each walk all fifteen fields in the same order, so each call makes many native calls.
 */
package garsatia;

import go.Seq;

import java.util.Arrays;

public final class PaymentData implements Seq.Proxy {
   private final int refnum;

   static {
      // Runs Garsatia's static initializer so the Go runtime is loaded before __New or any native
      // accessor is called.
      Garsatia.touch();
   }

   /**
    * Wraps a Go value that already exists under refnum, so no new Go object is allocated.
    */
   PaymentData(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }

   /**
    * Creates a fresh Go value with __New and registers this handle under the refnum it returns.
    */
   public PaymentData() {
      this.refnum = __New();
      Seq.trackGoRef(this.refnum, this);
   }

   private static native int __New();

   /**
    * Handles with different refnums are equal when all fifteen field values match; checks stop at
    * the first mismatch, so amounts of 100 and 200 return false before any other getter runs.
    */
   @Override
   public boolean equals(Object o) {
      if (o != null && o instanceof PaymentData) {
         PaymentData data = (PaymentData)o;
         if (this.getAmount() != data.getAmount()) {
            return false;
         } else if (this.getCurrency() != data.getCurrency()) {
            return false;
         } else {
            // String fields are compared null-safely: both null counts as equal, but only one null
            // does not, and the Object variable is reused for each string pair.
            Object value = this.getPaymentID();
            Object otherValue = data.getPaymentID();
            if (value == null) {
               if (otherValue != null) {
                  return false;
               }
            } else if (!value.equals(otherValue)) {
               return false;
            }

            if (this.getInstallmentCount() != data.getInstallmentCount()) {
               return false;
            } else {
               value = this.getOriginalTransactionID();
               otherValue = data.getOriginalTransactionID();
               if (value == null) {
                  if (otherValue != null) {
                     return false;
                  }
               } else if (!value.equals(otherValue)) {
                  return false;
               }

               if (this.getDccEnabled() != data.getDccEnabled()) {
                  return false;
               } else {
                  value = this.getInfoTag();
                  otherValue = data.getInfoTag();
                  if (value == null) {
                     if (otherValue != null) {
                        return false;
                     }
                  } else if (!value.equals(otherValue)) {
                     return false;
                  }

                  // Boolean and long fields are compared with !=, so they need no null handling.
                  if (this.getSaveTerminalLog() != data.getSaveTerminalLog()) {
                     return false;
                  } else if (this.getForceConfigCheck() != data.getForceConfigCheck()) {
                     return false;
                  } else if (this.getTransactionType() != data.getTransactionType()) {
                     return false;
                  } else if (this.getEntryMode() != data.getEntryMode()) {
                     return false;
                  } else if (this.getTippingMode() != data.getTippingMode()) {
                     return false;
                  } else if (this.getKeepAlive() != data.getKeepAlive()) {
                     return false;
                  } else {
                     value = this.getPgCallbackURL();
                     otherValue = data.getPgCallbackURL();
                     if (value == null) {
                        if (otherValue != null) {
                           return false;
                        }
                     } else if (!value.equals(otherValue)) {
                        return false;
                     }

                     value = this.getSubmerchantID();
                     Object otherSubmerchantID = data.getSubmerchantID();
                     if (value == null) {
                        if (otherSubmerchantID != null) {
                           return false;
                        }
                     } else if (!value.equals(otherSubmerchantID)) {
                        return false;
                     }

                     return true;
                  }
               }
            }
         }
      } else {
         return false;
      }
   }

   public final native long getAmount();

   public final native long getCurrency();

   public final native boolean getDccEnabled();

   public final native long getEntryMode();

   public final native boolean getForceConfigCheck();

   public final native String getInfoTag();

   public final native long getInstallmentCount();

   public final native boolean getKeepAlive();

   public final native String getOriginalTransactionID();

   public final native String getPaymentID();

   public final native String getPgCallbackURL();

   public final native boolean getSaveTerminalLog();

   public final native String getSubmerchantID();

   public final native long getTippingMode();

   public final native long getTransactionType();

   @Override
   public int hashCode() {
      // Boxes each field (long to Long, boolean to Boolean) and hashes them in the order equals
      // uses, with a null string adding 0, so equal objects get equal hashes.
      return Arrays.hashCode(new Object[]{
         this.getAmount(),
         this.getCurrency(),
         this.getPaymentID(),
         this.getInstallmentCount(),
         this.getOriginalTransactionID(),
         this.getDccEnabled(),
         this.getInfoTag(),
         this.getSaveTerminalLog(),
         this.getForceConfigCheck(),
         this.getTransactionType(),
         this.getEntryMode(),
         this.getTippingMode(),
         this.getKeepAlive(),
         this.getPgCallbackURL(),
         this.getSubmerchantID()
      });
   }

   /**
    * Bumps the Go reference count before this refnum is passed to native code, then returns the
    * number.
    */
   @Override
   public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
   }

   /**
    * Setters write straight to the Go value, so there is no Java-side copy to keep in sync.
    */
   public final native void setAmount(long amount);

   public final native void setCurrency(long currency);

   public final native void setDccEnabled(boolean dccEnabled);

   public final native void setEntryMode(long entryMode);

   public final native void setForceConfigCheck(boolean forceConfigCheck);

   public final native void setInfoTag(String infoTag);

   public final native void setInstallmentCount(long installmentCount);

   public final native void setKeepAlive(boolean keepAlive);

   public final native void setOriginalTransactionID(String originalTransactionID);

   public final native void setPaymentID(String paymentID);

   public final native void setPgCallbackURL(String pgCallbackURL);

   public final native void setSaveTerminalLog(boolean saveTerminalLog);

   public final native void setSubmerchantID(String submerchantID);

   public final native void setTippingMode(long tippingMode);

   public final native void setTransactionType(long transactionType);

   /**
    * Lists every field as Name:value followed by a comma, so an amount of 100 gives output
    * starting PaymentData{Amount:100, with a comma just before the closing brace; null strings
    * print as null.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PaymentData").append("{");
      builder.append("Amount:").append(this.getAmount()).append(",");
      builder.append("Currency:").append(this.getCurrency()).append(",");
      builder.append("PaymentID:").append(this.getPaymentID()).append(",");
      builder.append("InstallmentCount:").append(this.getInstallmentCount()).append(",");
      builder.append("OriginalTransactionID:").append(this.getOriginalTransactionID()).append(",");
      builder.append("DccEnabled:").append(this.getDccEnabled()).append(",");
      builder.append("InfoTag:").append(this.getInfoTag()).append(",");
      builder.append("SaveTerminalLog:").append(this.getSaveTerminalLog()).append(",");
      builder.append("ForceConfigCheck:").append(this.getForceConfigCheck()).append(",");
      builder.append("TransactionType:").append(this.getTransactionType()).append(",");
      builder.append("EntryMode:").append(this.getEntryMode()).append(",");
      builder.append("TippingMode:").append(this.getTippingMode()).append(",");
      builder.append("KeepAlive:").append(this.getKeepAlive()).append(",");
      builder.append("PgCallbackURL:").append(this.getPgCallbackURL()).append(",");
      builder.append("SubmerchantID:").append(this.getSubmerchantID()).append(",");
      return builder.append("}").toString();
   }
}
