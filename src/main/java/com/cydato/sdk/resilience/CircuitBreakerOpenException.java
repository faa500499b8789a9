package com.cydato.sdk.resilience;

/**
 * Thrown when a request is rejected because the circuit breaker is OPEN.
 */
public class CircuitBreakerOpenException extends RuntimeException {

    /**
     * Unchecked, and raised before the operation runs, so no attempt is made.
     */
    public CircuitBreakerOpenException(String message) {
        super(message);
    }
}
