package com.talbenor.planning.provider;

import com.talbenor.shared.provider.CodeGeneratorException;
import com.talbenor.shared.provider.PlanProviderException;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry policy with exponential backoff for LLM API calls.
 *
 * <p>Retries a callable up to {@link #MAX_RETRIES} times with increasing
 * wait times between attempts. Only retries on transient errors — rate limits,
 * timeouts, and HTTP 429/503 responses. Other errors are re-thrown immediately.
 *
 * <p>Backoff schedule:
 * <ul>
 *   <li>Attempt 1 → wait 1 000 ms</li>
 *   <li>Attempt 2 → wait 2 000 ms</li>
 *   <li>Attempt 3 → wait 4 000 ms</li>
 * </ul>
 *
 * <pre>
 * LlmRetryPolicy policy = new LlmRetryPolicy();
 * String response = policy.execute(() -> model.generate(prompt));
 * </pre>
 */
public class LlmRetryPolicy {

    private static final Logger log = LoggerFactory.getLogger(LlmRetryPolicy.class);

    /**
     * This counts retries, not calls. Up to 4 calls are made: the first plus 3 retries.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Entries are indexed by retry number, so the array needs at least MAX_RETRIES entries. A
     * shorter custom array throws ArrayIndexOutOfBoundsException on the retry past its end.
     */
    private static final long[] DEFAULT_DELAYS_MS = {1_000, 2_000, 4_000};

    private final long[] delaysMs;

    /** Creates a policy with default delays — 1s, 2s, 4s. */
    public LlmRetryPolicy() {
        this(DEFAULT_DELAYS_MS);
    }

    /**
     * Creates a policy with custom delays — used in tests to avoid real sleeping.
     *
     * @param delaysMs array of wait times per attempt
     */
    LlmRetryPolicy(final long[] delaysMs) {
        // The array is kept without copying, so later changes to the caller's array change the
        // delays.
        this.delaysMs = delaysMs;
    }

    /**
     * Executes the callable with retry on transient errors.
     *
     * @param task callable that performs the LLM API call
     * @param <T> return type
     * @return result of the callable
     * @throws Exception if all retries are exhausted or a non-retryable error occurs
     */
    public <T> T execute(final Callable<T> task) throws Exception {
        int attempt = 0;
        while (attempt <= MAX_RETRIES) {
            try {
                return task.call();
            } catch (final Exception e) {
                // A non-retryable error is rethrown on the first failure. After the fourth call
                // (attempt 3) the last exception is rethrown unchanged.
                if (!isRetryable(e) || attempt == MAX_RETRIES) {
                    throw e;
                }
                final long delay = delaysMs[attempt];
                // Logged as retry number out of MAX_RETRIES, e.g. "1/3, retrying in 1000ms" after
                // the first failure.
                log.warn("LLM call failed on attempt {}/{}, retrying in {}ms: {}",
                        attempt + 1, MAX_RETRIES, delay, e.getMessage());
                // This runs inside the catch, so an InterruptedException from sleep is not caught
                // here and ends execute at once.
                Thread.sleep(delay);
                attempt++;
            }
        }
        // unreachable — loop always returns or throws
        throw new IllegalStateException("unreachable");
    }

    /**
     * Returns true if the exception is transient and worth retrying.
     * Rate limits, timeouts, and HTTP 429/503 are retryable.
     *
     * @param e the exception to check
     * @return true if retryable
     */
    private boolean isRetryable(final Exception e) {
        // never retry our own provider/generator exceptions
        if (e instanceof PlanProviderException || e instanceof CodeGeneratorException) {
            // These are never retried, even when their message mentions a timeout or a status
            // code.
            return false;
        }
        // network timeouts
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        final String msg = e.getMessage();
        if (msg == null) {
            // An exception without a message can only be retried if it is a
            // SocketTimeoutException.
            return false;
        }
        final String lower = msg.toLowerCase();
        // The phrases are matched case-insensitively. The status codes are matched as substrings
        // anywhere in the raw message.
        return lower.contains("rate limit")
                || lower.contains("timeout")
                || msg.contains("429")
                || msg.contains("503");
    }
}
