package com.cydato.sdk.nativeclient;

/**
 * Signals a {@code MOVED} rejection: the client's routing is stale and the
 * operation should be re-routed.
 */
public final class MovedException extends RuntimeException {
    /**
     * Unchecked, so routing callers need not declare it.
     */
    public MovedException(String message) {
        super(message);
    }
}
