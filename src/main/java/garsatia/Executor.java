/*
 * Runs payments or scripts, each returning an ExecutionResult, and supports cancel.
 */
package garsatia;

public interface Executor {
   long cancel();

   String getScriptInfo();

   ExecutionResult startPayment(PaymentData paymentData);

   ExecutionResult startScript(String script, String params, long options);
}
