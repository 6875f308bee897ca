/*
 * The service implements it; the test sets a lambda through it and hears the DOWNLOADING and
 * QUEUED changes.
 */
package com.belvotor.kangenbandlengkap;

/**
 * Lets a bound client receive the status changes of the active cache.
 */
public interface StatusListener {
    void setListener(StatusCallback listener);
}
