package com.talbenor.shared.model;

/**
 * Request object for plan generation containing all necessary context.
 *
 * <p>Encapsulates the three components needed for planning:
 * <ul>
 *   <li>TicketDetails: The task description</li>
 *   <li>TargetContextSummary: Code structure and existing elements</li>
 *   <li>Developer notes: Optional additional context or constraints</li>
 * </ul>
 * </p>
 *
 * <p>Immutable request object created via builder pattern.</p>
 */
public class PlanRequest {

    /**
     * Fields are stored by reference, so the request is only as immutable as the ticket details
     * and context objects it holds.
     */
    private final TicketDetails ticketDetails;
    private final TargetContextSummary targetContextSummary;
    private final String developerNotes;

    /**
     * Constructs a PlanRequest instance.
     *
     * @param builder the builder with all configured values
     */
    private PlanRequest(Builder builder) {
        // Both checks run in build(), not in the setters, so the builder accepts nulls until then.
        if (builder.ticketDetails == null) {
            throw new IllegalArgumentException("TicketDetails is required");
        }
        if (builder.targetContextSummary == null) {
            throw new IllegalArgumentException("TargetContextSummary is required");
        }

        this.ticketDetails = builder.ticketDetails;
        this.targetContextSummary = builder.targetContextSummary;
        // Null notes become an empty string so callers can append or test isEmpty() without a null
        // check.
        this.developerNotes = builder.developerNotes != null ? builder.developerNotes : "";
    }

    /**
     * Retrieves the ticket details describing the planning task.
     *
     * @return the ticket details
     */
    public TicketDetails getTicketDetails() {
        return ticketDetails;
    }

    /**
     * Retrieves the target project context summary.
     *
     * @return the target context with code structure
     */
    public TargetContextSummary getTargetContextSummary() {
        return targetContextSummary;
    }

    /**
     * Retrieves any additional developer notes or constraints.
     *
     * @return the developer notes text (empty string if not provided)
     */
    public String getDeveloperNotes() {
        return developerNotes;
    }

    /**
     * Creates a new builder for constructing PlanRequest instances.
     *
     * @return a new Builder instance for constructing PlanRequest
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder class for PlanRequest.
     *
     * <p>Provides fluent API for constructing immutable PlanRequest instances
     * with flexible configuration for planning input.</p>
     */
    public static class Builder {
        /**
         * Each build() creates a new request from the current field values, so later setter calls
         * do not affect requests already built.
         */
        private TicketDetails ticketDetails;
        private TargetContextSummary targetContextSummary;
        private String developerNotes;

        /**
         * Sets the ticket details for the planning task.
         *
         * @param ticketDetails the task details
         * @return this builder for method chaining
         */
        public Builder ticketDetails(TicketDetails ticketDetails) {
            // Null is accepted here and rejected only in build().
            this.ticketDetails = ticketDetails;
            return this;
        }

        /**
         * Sets the target project context for planning.
         *
         * @param targetContextSummary the code context of the target project
         * @return this builder for method chaining
         */
        public Builder targetContextSummary(TargetContextSummary targetContextSummary) {
            this.targetContextSummary = targetContextSummary;
            return this;
        }

        /**
         * Sets additional developer notes or constraints.
         *
         * @param developerNotes optional notes or implementation hints
         * @return this builder for method chaining
         */
        public Builder developerNotes(String developerNotes) {
            // Null or omitted leaves the notes empty in the built request.
            this.developerNotes = developerNotes;
            return this;
        }

        /**
         * Builds and returns a new immutable PlanRequest instance.
         *
         * @return a new PlanRequest with the configured values
         * @throws IllegalArgumentException if required parameters are missing
         */
        public PlanRequest build() {
            return new PlanRequest(this);
        }
    }
}
