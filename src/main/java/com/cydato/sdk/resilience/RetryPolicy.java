package com.cydato.sdk.resilience;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry policy with exponential backoff, jitter, and optional circuit breaker.
 *
 * <p>Usage:
 * <pre>{@code
 * RetryPolicy policy = RetryPolicy.builder()
 *     .maxRetries(3)
 *     .baseDelayMs(100)
 *     .circuitBreaker(circuitBreaker)
 *     .build();
 *
 * CompletableFuture<Result> result = policy.executeAsync(() -> doSomething());
 * }</pre>
 */
public final class RetryPolicy {

    private static final Logger log = LoggerFactory.getLogger(RetryPolicy.class);

    private final int maxRetries;
    private final long baseDelayMs;
    private final long maxDelayMs;
    private final double jitterFactor;
    private final CircuitBreaker circuitBreaker;

    private RetryPolicy(Builder builder) {
        this.maxRetries = builder.maxRetries;
        this.baseDelayMs = builder.baseDelayMs;
        this.maxDelayMs = builder.maxDelayMs;
        this.jitterFactor = builder.jitterFactor;
        this.circuitBreaker = builder.circuitBreaker;
    }

    /**
     * Execute an async operation with retry and circuit breaker support.
     *
     * @param operation the async operation to attempt
     * @param <T>       the result type
     * @return a CompletableFuture that completes with the result or fails after all retries
     */
    public <T> CompletableFuture<T> executeAsync(Supplier<CompletableFuture<T>> operation) {
        return attemptAsync(operation, 0);
    }

    /**
     * Internal: attempt with retry logic, delegating delays to CompletableFuture.delayedExecutor.
     */
    private <T> CompletableFuture<T> attemptAsync(Supplier<CompletableFuture<T>> operation,
                                                   int attempt) {
        // Check circuit breaker
        if (circuitBreaker != null && !circuitBreaker.allowRequest()) {
            // The breaker is consulted before every attempt, retries included. A rejection is
            // neither recorded as a failure nor retried.
            return CompletableFuture.failedFuture(
                    new CircuitBreakerOpenException("Circuit breaker is OPEN \u2014 request rejected"));
        }

        // handle yields a future of a future on both the success and retry paths. The trailing
        // thenCompose(f -> f) flattens it.
        return operation.get().handle((result, error) -> {
            if (error == null) {
                if (circuitBreaker != null) {
                    circuitBreaker.recordSuccess();
                }
                return CompletableFuture.completedFuture(result);
            }

            // Record failure in circuit breaker
            if (circuitBreaker != null) {
                circuitBreaker.recordFailure();
            }

            // Attempt 0 is the first call, so there are at most maxRetries + 1 calls. With
            // maxRetries 0 there is exactly one.
            if (attempt >= maxRetries) {
                log.warn("All {} retries exhausted: {}", maxRetries, error.getMessage());
                return CompletableFuture.<T>failedFuture(error);
            }

            // Example with the defaults: attempt 0 waits about 100 ms, attempt 1 about 200 ms,
            // attempt 2 about 400 ms, always capped at 10000 ms.
            long delay = computeDelay(attempt);
            log.debug("Retry {}/{} after {}ms: {}", attempt + 1, maxRetries, delay, error.getMessage());

            // Non-blocking delay: schedule next attempt after delay
            return CompletableFuture.<Void>supplyAsync(() -> null,
                    CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS))
                    .thenCompose(ignored -> attemptAsync(operation, attempt + 1));
        }).thenCompose(f -> f);
    }

    /**
     * Compute delay with exponential backoff + jitter.
     */
    long computeDelay(int attempt) {
        // Exponential backoff: baseDelay * 2^attempt
        long exponential = Math.min(baseDelayMs * (1L << attempt), maxDelayMs);

        // Apply jitter: delay * (1 +/- jitterFactor)
        if (jitterFactor > 0) {
            // The offset is uniform in ±jitterFactor × exponential. For example, 200 ms with
            // factor 0.25 gives 150 to 250 ms.
            double jitter = exponential * jitterFactor * (2 * Math.random() - 1);
            // The floor at 0 only takes effect when jitterFactor exceeds 1.
            return Math.max(0, exponential + (long) jitter);
        }
        return exponential;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getBaseDelayMs() {
        return baseDelayMs;
    }

    public long getMaxDelayMs() {
        return maxDelayMs;
    }

    /**
     * Defaults are 3 retries, 100 ms base, 10000 ms cap, 0.25 jitter and no circuit breaker.
     */
    public static RetryPolicy defaultPolicy() {
        return builder().build();
    }

    /**
     * Exactly one attempt, with no delay.
     */
    public static RetryPolicy noRetry() {
        return builder().maxRetries(0).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int maxRetries = 3;
        private long baseDelayMs = 100;
        private long maxDelayMs = 10000;
        private double jitterFactor = 0.25;
        private CircuitBreaker circuitBreaker;

        public Builder maxRetries(int n) {
            this.maxRetries = n;
            return this;
        }

        public Builder baseDelayMs(long ms) {
            this.baseDelayMs = ms;
            return this;
        }

        public Builder maxDelayMs(long ms) {
            this.maxDelayMs = ms;
            return this;
        }

        public Builder jitterFactor(double f) {
            this.jitterFactor = f;
            return this;
        }

        public Builder circuitBreaker(CircuitBreaker cb) {
            this.circuitBreaker = cb;
            return this;
        }

        public RetryPolicy build() {
            return new RetryPolicy(this);
        }
    }
}
