package com.cydato.sdk.resilience;

/**
 * Circuit breaker for {@link RetryPolicy}.
 *
 * <p>CLOSED lets every request through and opens after {@code failureThreshold} failures in a
 * row. OPEN refuses every request until {@code openTimeMs} has passed, then lets one trial through
 * (HALF_OPEN). A success closes the breaker; a failed trial opens it again.
 */
public final class CircuitBreaker {

    private enum State { CLOSED, OPEN, HALF_OPEN }

    private final int failureThreshold;
    private final long openTimeNanos;
    private State state = State.CLOSED;
    private int consecutiveFailures;
    private long openedAtNanos;

    /**
     * @param failureThreshold failures in a row that open the breaker
     * @param openTimeMs       how long the breaker stays open before a trial
     */
    public CircuitBreaker(int failureThreshold, long openTimeMs) {
        this.failureThreshold = failureThreshold;
        this.openTimeNanos = openTimeMs * 1_000_000L;
    }

    /** Whether a request may go ahead now. */
    public synchronized boolean allowRequest() {
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> {
                if (System.nanoTime() - openedAtNanos < openTimeNanos) {
                    yield false;
                }
                state = State.HALF_OPEN;
                yield true;
            }
            // The trial is still out; nothing else goes through until it reports.
            case HALF_OPEN -> false;
        };
    }

    public synchronized void recordSuccess() {
        state = State.CLOSED;
        consecutiveFailures = 0;
    }

    public synchronized void recordFailure() {
        consecutiveFailures++;
        if (state == State.HALF_OPEN || consecutiveFailures >= failureThreshold) {
            state = State.OPEN;
            openedAtNanos = System.nanoTime();
        }
    }
}
