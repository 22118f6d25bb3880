package garsatia;

// SdkEventCb defines the callbacks where events are sent from the SDK to the host.
public interface SdkEventCb {
    
    // OnBeep is invoked when the SDK would like to request audible feedback from the device.
    public void onBeep(long durationMS);
    
    
    // OnNotification is triggered on a number of events.
    public void onNotification(long kind);
    
    // OnScriptFinished is invoked when the SDK finishes running a script.
    public void onScriptFinished(long handle, String resultJSON);
    
    
    // OnSignatureRequested is such that user signature has to be collected.
    public long onSignatureRequested();
    
    
    // OnTaskProgress is triggered on task change state.
    public void onTaskProgress(long task, long state, long progress);
    
    
    // OnTransactionOutcome is invoked when the SDK processed a transaction. The json is the details of the
    // procedure outcome.
    public void onTransactionOutcome(long handle, String outcomeJSON);
    
    
    // OnVerificationRequested is such that user verification has to be provided.
    public long onVerificationRequested(long method, long kind, long timeoutMilis);
    
    
    // OnWriteLogEntry is called to write out log entries.
    public void onWriteLogEntry(long level, String text);
    
}
