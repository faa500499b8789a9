/*
 * Checks RetryPolicy in three ways: retries until success or until retries run out, noRetry, and a
 * CircuitBreaker that rejects calls while open. The breaker lets one trial call through once its
 * open time has passed; a failed trial reopens it and a successful one closes it. An opening
 * breaker also stops retries part-way.
 */
package com.cydato.sdk.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class RetryPolicyTest {

    /**
     * The first failures calls return failed futures and later ones succeed, each message carrying
     * the call number. Tests reset the shared counter between cases.
     */
    private static Supplier<CompletableFuture<String>> failingTimes(int failures, AtomicInteger calls) {
        return () -> calls.incrementAndGet() <= failures
                ? CompletableFuture.failedFuture(new IllegalStateException("down " + calls.get()))
                : CompletableFuture.completedFuture("ok after " + calls.get());
    }

    @Test
    void retriesWithBackoffUntilSuccessOrUntilRetriesRunOut() {
        var calls = new AtomicInteger();
        var policy = RetryPolicy.builder().maxRetries(3).baseDelayMs(5).build();
        // Two failures, then success on the third call; maxRetries 3 allows up to four calls, so
        // the retries do not run out.
        assertEquals("ok after 3", policy.executeAsync(failingTimes(2, calls)).join());

        calls.set(0);
        // With ten failures the default policy stops after four calls, one try plus three retries.
        // The last failure, "down 4", surfaces as the cause of the CompletionException.
        var e = assertThrows(CompletionException.class,
                () -> RetryPolicy.defaultPolicy().executeAsync(failingTimes(10, calls)).join());
        assertEquals("down 4", e.getCause().getMessage());
        assertEquals(4, calls.get());

        calls.set(0);
        var error = new IllegalStateException("once");
        e = assertThrows(CompletionException.class, () -> RetryPolicy.noRetry()
                .executeAsync(() -> { calls.incrementAndGet(); return CompletableFuture.failedFuture(error); })
                .join());
        // noRetry makes one call, and the very exception instance it failed with is the cause.
        assertSame(error, e.getCause());
        assertEquals(1, calls.get());
    }

    @Test
    void openBreakerRejectsThenLetsOneTrialThroughAfterItsOpenTime() throws Exception {
        // This breaker opens after two failures and stays open for 150 ms.
        var breaker = new CircuitBreaker(2, 150);
        var policy = RetryPolicy.builder().maxRetries(0).circuitBreaker(breaker).build();
        var calls = new AtomicInteger();
        Supplier<CompletableFuture<String>> failing = failingTimes(Integer.MAX_VALUE, calls);

        for (int i = 0; i < 2; i++) {
            assertThrows(CompletionException.class, () -> policy.executeAsync(failing).join());
        }
        // The third call is rejected by the open breaker without calling the supplier, so calls
        // stays at 2.
        var rejected = assertThrows(CompletionException.class, () -> policy.executeAsync(failing).join());
        assertInstanceOf(CircuitBreakerOpenException.class, rejected.getCause());
        assertEquals(2, calls.get());

        // A failed trial opens it again at once.
        Thread.sleep(200);
        // After 200 ms, more than the 150 ms open time, one trial reaches the supplier and makes
        // the third call.
        assertThrows(CompletionException.class, () -> policy.executeAsync(failing).join());
        assertEquals(3, calls.get());
        rejected = assertThrows(CompletionException.class, () -> policy.executeAsync(failing).join());
        assertInstanceOf(CircuitBreakerOpenException.class, rejected.getCause());

        // A successful trial closes it, and a single failure then leaves it closed.
        Thread.sleep(200);
        assertEquals("fine", policy.executeAsync(() -> CompletableFuture.completedFuture("fine")).join());
        // One failure is below the threshold of two, so the breaker stays closed and the next call
        // succeeds.
        assertThrows(CompletionException.class, () -> policy.executeAsync(failing).join());
        assertEquals("again", policy.executeAsync(() -> CompletableFuture.completedFuture("again")).join());
    }

    @Test
    void retriesAreRejectedOnceTheBreakerOpensMidway() {
        var calls = new AtomicInteger();
        // Five retries are allowed, but the breaker opens after the second failure. The third
        // attempt is rejected, so the cause is CircuitBreakerOpenException, not the supplier's
        // error, and the supplier runs only twice.
        var policy = RetryPolicy.builder().maxRetries(5).baseDelayMs(1)
                .circuitBreaker(new CircuitBreaker(2, 60_000)).build();
        var e = assertThrows(CompletionException.class,
                () -> policy.executeAsync(failingTimes(Integer.MAX_VALUE, calls)).join());
        assertInstanceOf(CircuitBreakerOpenException.class, e.getCause());
        assertEquals(2, calls.get());
    }
}
