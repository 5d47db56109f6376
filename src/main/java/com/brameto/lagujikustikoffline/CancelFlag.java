/*
 * Volatile makes a cancel() on one thread visible to the worker's next isCancelled() without
 * locking. Once set, the flag never clears.
 */
package com.brameto.lagujikustikoffline;

/**
 * A plain Cancelable: a flag set from one thread and read by the worker on another.
 */
public class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
