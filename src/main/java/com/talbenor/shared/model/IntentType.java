package com.talbenor.shared.model;

/**
 * Enum representing the decision from intent classification.
 */
public enum IntentType {
    /** Clear, actionable request ready for implementation. */
    EXECUTION_REQUEST,

    /** Request to fix specific bugs or code issues. */
    BUG_FIX,

    /** Request for analysis, review, or recommendations. */
    ANALYSIS_REQUEST,

    /** Request for investigation without clear implementation path. */
    INVESTIGATION,

    /** Non-technical request (management, scheduling, etc). */
    NON_TECHNICAL
}
