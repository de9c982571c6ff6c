package com.talbenor.orchestrator.verification;

/**
 * Describes the coverage-enforcement gate configured by the
 * {@code sdlc.coverage.minimum} property.
 *
 * <p>When enabled, {@code sdlc.coverage.minimum} is expected to be a fraction in
 * {@code [0.0, 1.0]} (for example {@code 0.64} for 64%); a negative number or a value
 * above 1.0 — such as a whole percent like {@code 64} — is rejected with an
 * {@link IllegalArgumentException}.</p>
 *
 * <p>Use {@link #disabled()} when enforcement is off;
 * use {@link #atLeast(double)} to construct one that enforces a minimum. The
 * private constructor prevents building any other combination by accident.</p>
 */
public final class CoverageConfig {

    /** Minimum line-coverage ratio in the range [0.0, 1.0]. Only meaningful when {@link #enabled} is {@code true}. */
    private final double minimumRatio;

    /** {@code true} when the enforcement gate is active. */
    private final boolean enabled;

    /** Private constructor — instances are built only through the factory methods. */
    private CoverageConfig(double minimumRatio, boolean enabled) {
        this.minimumRatio = minimumRatio;
        this.enabled = enabled;
    }

    /**
     * Returns an instance that disables coverage enforcement.
     *
     * @return a disabled {@code CoverageConfig}
     */
    public static CoverageConfig disabled() {
        // Disabled instances report a minimum of 0.0 and 0 percent.
        return new CoverageConfig(0.0, false);
    }

    /**
     * Returns an instance that enforces {@code minimumRatio} as the minimum line-coverage fraction.
     *
     * @param minimumRatio coverage fraction in {@code [0.0, 1.0]}; {@code 0.0} still enables
     *                     enforcement (useful to surface reports without gating on score)
     * @return an enabling {@code CoverageConfig}
     * @throws IllegalArgumentException if {@code minimumRatio} is negative or greater than 1.0
     */
    public static CoverageConfig atLeast(double minimumRatio) {
        // Both bounds are inclusive, so 0.0 and 1.0 are accepted. A whole percent such as 64 is
        // rejected.
        if (!(minimumRatio < 0.0) && !(minimumRatio > 1.0)) {
            return new CoverageConfig(minimumRatio, true);
        }
        throw new IllegalArgumentException(
            "sdlc.coverage.minimum must be between 0.0 and 1.0, got: " + minimumRatio);
    }

    /**
     * Whether the coverage enforcement gate is active.
     *
     * @return {@code true} when enforcement is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The minimum line-coverage ratio required to pass the gate.
     *
     * @return a fraction in {@code [0.0, 1.0]}, or {@code 0.0} when disabled
     */
    public double getMinimumRatio() {
        return minimumRatio;
    }

    /**
     * Convenience accessor expressing {@link #getMinimumRatio()} as a whole percent.
     *
     * @return minimum coverage as an integer percent (e.g. {@code 64})
     */
    public int getMinimumPercent() {
        // This value is for display only, e.g. 0.666 is shown as 67. The gate compares the raw
        // ratio, so a result and a minimum that display the same percent can still fail.
        return (int) Math.round(minimumRatio * 100.0);
    }
}
