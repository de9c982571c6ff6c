package com.talbenor.shared.provider;

import com.talbenor.shared.model.PlanProviderResult;
import com.talbenor.shared.model.PlanRequest;

/**
 * Contract for planning providers.
 */
public interface PlanProvider {
    /**
     * Returns the provider identifier.
     */
    String getProviderName();

    /**
     * Generates a plan for the given request.
     *
     * @param request plan request
     * @return provider result
     * @throws PlanProviderException when plan generation fails
     */
    PlanProviderResult generatePlan(PlanRequest request) throws PlanProviderException;
}
