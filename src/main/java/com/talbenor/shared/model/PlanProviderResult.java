package com.talbenor.shared.model;

import java.util.Collections;
import java.util.List;

/**
 * Container for plan generation results.
 *
 * <p>Can represent:
 * <ul>
 *   <li>Execution plan: Clear request ready for implementation (intentType == EXECUTION_REQUEST)</li>
 *   <li>Analysis proposal: Code analysis result without execution plan (intentType == ANALYSIS_REQUEST, etc.)</li>
 * </ul></p>
 *
 * <p>Immutable result object created via builder pattern.</p>
 *
 *
 * @see ExecutionPlan
 * @see IntentType
 */
public class PlanProviderResult {

    private final IntentType intentType;
    private final ExecutionPlan executionPlan;
    private final String analysisProposal;
    private final double confidence;
    private final List<String> warnings;
    private final String metadata;

    /**
     * Constructor for builder pattern.
     *
     * @param builder the builder with configuration
     */
    private PlanProviderResult(Builder builder) {
        // Validation runs only at build time, so a builder can hold incomplete state until then.
        if (builder.intentType == null) {
            throw new IllegalArgumentException("IntentType is required");
        }
        // Inclusive range; the builder's default of 1.0 passes when confidence is never set.
        if (builder.confidence < 0.0 || builder.confidence > 1.0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
        }

        // For EXECUTION_REQUEST, executionPlan must be provided
        if (builder.intentType == IntentType.EXECUTION_REQUEST && builder.executionPlan == null) {
            throw new IllegalArgumentException("ExecutionPlan is required for EXECUTION_REQUEST");
        }

        this.intentType = builder.intentType;
        // Other intents may carry a plan too; it is kept, but isExecutable still returns false for
        // them.
        this.executionPlan = builder.executionPlan;
        // analysisProposal is not defaulted and may be null, unlike metadata and warnings.
        this.analysisProposal = builder.analysisProposal;
        this.confidence = builder.confidence;
        // The list is wrapped, not copied, so it stays shared with the builder and with any other
        // result built from it.
        this.warnings = builder.warnings != null ? Collections.unmodifiableList(builder.warnings) : Collections.emptyList();
        this.metadata = builder.metadata != null ? builder.metadata : "";
    }

    public IntentType getIntentType() {
        return intentType;
    }

    public ExecutionPlan getExecutionPlan() {
        return executionPlan;
    }

    public String getAnalysisProposal() {
        return analysisProposal;
    }

    public double getConfidence() {
        return confidence;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Checks if this result contains an executable plan.
     *
     * @return true if intent is EXECUTION_REQUEST and executionPlan is non-null
     */
    public boolean isExecutable() {
        // The null check repeats the constructor's rule for EXECUTION_REQUEST; a plan attached to
        // any other intent does not make the result executable.
        return intentType == IntentType.EXECUTION_REQUEST && executionPlan != null;
    }

    /**
     * Checks if this result has warnings or caveats.
     *
     * @return true if warnings list is non-empty
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Creates a new builder for constructing PlanProviderResult instances.
     *
     * @return a new Builder instance for constructing PlanProviderResult
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder class for PlanProviderResult.
     *
     * <p>Provides fluent API for constructing immutable PlanProviderResult instances
     * with flexible configuration.</p>
     */
    public static class Builder {
        /**
         * The builder is mutable and is not reset by build(), so calling build() again yields
         * another result from the same fields.
         */
        private IntentType intentType;
        private ExecutionPlan executionPlan;
        private String analysisProposal;
        private double confidence = 1.0;
        private List<String> warnings;
        private String metadata;

        /**
         * Sets the intent type classification for this result.
         *
         * @param intentType the classified intent type (EXECUTION_REQUEST, ANALYSIS_REQUEST, etc)
         * @return this builder for method chaining
         */
        public Builder intentType(IntentType intentType) {
            this.intentType = intentType;
            return this;
        }

        /**
         * Sets the execution plan for exact task implementation.
         *
         * @param executionPlan the plan to execute (required for EXECUTION_REQUEST intents)
         * @return this builder for method chaining
         */
        public Builder executionPlan(ExecutionPlan executionPlan) {
            this.executionPlan = executionPlan;
            return this;
        }

        /**
         * Sets the analysis proposal for non-execution requests.
         *
         * @param analysisProposal the analysis result or recommendation summary text
         * @return this builder for method chaining
         */
        public Builder analysisProposal(String analysisProposal) {
            this.analysisProposal = analysisProposal;
            return this;
        }

        /**
         * Sets the confidence score for this plan decision.
         *
         * @param confidence the confidence level (0.0 to 1.0)
         * @return this builder for method chaining
         */
        public Builder confidence(double confidence) {
            // Not range-checked here; out-of-range values fail only in build().
            this.confidence = confidence;
            return this;
        }

        /**
         * Sets warnings or caveats about this plan.
         *
         * @param warnings the list of warnings about the result
         * @return this builder for method chaining
         */
        public Builder warnings(List<String> warnings) {
            this.warnings = warnings;
            return this;
        }

        /**
         * Sets implementation-specific metadata.
         *
         * @param metadata the metadata text or debugging info
         * @return this builder for method chaining
         */
        public Builder metadata(String metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Builds and returns a new immutable PlanProviderResult instance.
         *
         * @return a new PlanProviderResult with the configured values
         * @throws IllegalArgumentException if required parameters are missing or invalid
         */
        public PlanProviderResult build() {
            // Throws IllegalArgumentException for a missing intent type, confidence outside 0.0 to
            // 1.0, or EXECUTION_REQUEST without a plan.
            return new PlanProviderResult(this);
        }
    }
}
