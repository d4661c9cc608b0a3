// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

/**
 * One DNS query handed to LocalDNSTransport. The transport reports exactly one result; the
 * stand-in keeps it so a caller or test can read it. cancel() plays the core cancelling the query.
 */
public final class ExchangeContext {
    private volatile Func cancelHandler;
    private volatile boolean cancelled;
    private volatile String success;
    private volatile byte[] rawSuccess;
    private volatile int errorCode = -1;
    private volatile int errnoCode = -1;

    public ExchangeContext() {
    }

    public void onCancel(Func f) {
        cancelHandler = f;
        // A handler registered after the cancel runs at once.
        if (cancelled && f != null) f.invoke();
    }

    /** Addresses separated by newlines. */
    public void success(String newlineSeparatedAddrs) {
        success = newlineSeparatedAddrs;
    }

    public void rawSuccess(byte[] msg) {
        rawSuccess = msg;
    }

    /** A DNS response code other than 0. */
    public void errorCode(int rcode) {
        errorCode = rcode;
    }

    public void errnoCode(int errno) {
        errnoCode = errno;
    }

    public void cancel() {
        cancelled = true;
        Func f = cancelHandler;
        if (f != null) f.invoke();
    }

    /** null until success(...) was called. */
    public String getSuccess() {
        return success;
    }

    /** null until rawSuccess(...) was called. */
    public byte[] getRawSuccess() {
        return rawSuccess;
    }

    /** -1 until errorCode(...) was called. */
    public int getErrorCode() {
        return errorCode;
    }
}
