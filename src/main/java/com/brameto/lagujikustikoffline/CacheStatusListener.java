/*
 * Only the nested callback type is declared; implementers inherit no methods from the outer
 * interface.
 */
package com.brameto.lagujikustikoffline;

/**
 * Marks a component that reports the state changes of audio cache items; the changes themselves
 * go to a StatusChangeListener.
 */
public interface CacheStatusListener {
    interface StatusChangeListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }
}
