/*
 * A stop is requested through cancel() and observed by polling isCancelled().
 */
package com.brameto.lagujikustikoffline;

/**
 * Work that can be asked to stop; the worker polls isCancelled and stops at its next check.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
