package com.talbenor.planning.llm;

import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.IntentType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Represents the structured JSON the LLM is asked to return. Jackson will map the raw response
 * string onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class LlmPlanResponse {

    public IntentType intentType;
    /**
     * Keeps 1.0 when the reply omits confidence.
     */
    public double confidence = 1.0;
    public ExecutionPlan executionPlan;
    public String analysisProposal;
}
