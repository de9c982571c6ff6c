/*
 * Returns canned planning results chosen by keywords in the lowercased ticket title, without
 * calling any model. Bug-like words are checked first, then investigation words, and anything else
 * falls through to an execution plan. That plan's single operation names the first controller in
 * the target context summary, or fixed placeholders when the summary lists no controllers.
 */
package com.talbenor.planning.provider;

import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.IntentType;
import com.talbenor.shared.model.PlanOperation;
import com.talbenor.shared.model.PlanProviderResult;
import com.talbenor.shared.model.PlanRequest;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.provider.PlanProvider;
import com.talbenor.shared.provider.PlanProviderException;

import java.util.List;

/**
 * Mock implementation of {@link PlanProvider} for use during development and testing.
 *
 * <p>Classifies the intent from keywords in the ticket title: returns {@code BUG_FIX}
 * or {@code INVESTIGATION} proposals, otherwise an {@code EXECUTION_REQUEST}
 * with a single mock operation.
 */
public class MockPlanProvider implements PlanProvider {

    /**
     * {@inheritDoc}
     *
     * @return a mock result based on the ticket title — never throws
     */
    @Override
    public PlanProviderResult generatePlan(final PlanRequest request) throws PlanProviderException {
        // Lowercasing makes every keyword check case-insensitive, so "Fix Login" matches "fix".
        // Matching is by substring, so a title such as "Add prefix support" also lands in the bug
        // branch.
        final String ticketTitle = request.getTicketDetails().getTitle().toLowerCase();

        // Simulate intent classification from ticket title
        if (ticketTitle.contains("bug") || ticketTitle.contains("fix") || ticketTitle.contains("error")) {
            // The two analysis branches return only a proposal and set no execution plan. Their
            // confidences are 0.75 here and 0.85 below, against 0.95 for the default plan.
            return PlanProviderResult.builder()
                    .intentType(IntentType.BUG_FIX)
                    .analysisProposal("Bug detected in ticket title. Analysis required before fix can be proposed.")
                    .confidence(0.75)
                    .warnings(List.of("Mock provider: real analysis not performed"))
                    .build();
        }

        // This test runs only after the bug keywords miss, so "Investigate error" is still
        // classified as BUG_FIX. Both the "analyse" and "analyze" spellings are accepted.
        if (ticketTitle.contains("investigate") || ticketTitle.contains("analyse") || ticketTitle.contains("analyze")) {
            // Unlike the other two results, this one sets no warnings.
            return PlanProviderResult.builder()
                    .intentType(IntentType.INVESTIGATION)
                    .analysisProposal("Investigation request detected. No execution will occur.")
                    .confidence(0.85)
                    .build();
        }

        // Default: EXECUTION_REQUEST with one operation
        final List<TargetContextSummary.ControllerSummary> controllers =
                request.getTargetContextSummary().getControllers();

        // Only the first controller is used. With an empty list both placeholders apply, giving
        // the intent "Add GET /api/mock/mock endpoint to MockController that returns a mock
        // response for: <title>".
        final String controllerClass = controllers.isEmpty()
                ? "MockController"
                : controllers.get(0).getClassName();

        final String basePath = controllers.isEmpty()
                ? "/api/mock"
                : controllers.get(0).getBasePath();

        // The summary puts the ticket id in brackets before the title. The single operation has an
        // empty affected-files list. The context's base package is passed as the last constructor
        // argument.
        final ExecutionPlan plan = new ExecutionPlan(
                "[" + request.getTicketDetails().getId() + "] Mock plan based on ticket: "
                        + request.getTicketDetails().getTitle(),
                List.of(
                        new PlanOperation(
                                "Add GET " + basePath + "/mock endpoint to " + controllerClass
                                        + " that returns a mock response for: "
                                        + request.getTicketDetails().getTitle(),
                                List.of(),
                                "Mock rationale: generated for testing purposes"
                        )
                ),
                List.of("Target Spring Boot project must exist"),
                List.of("Project must compile after change"),
                request.getTargetContextSummary().getBasePackage()
        );

        return PlanProviderResult.builder()
                .intentType(IntentType.EXECUTION_REQUEST)
                .executionPlan(plan)
                .confidence(0.95)
                .warnings(List.of("Mock provider active — not using real LLM"))
                .metadata("MockPlanProvider v2.0")
                .build();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code "MockPlanProvider"}
     */
    @Override
    public String getProviderName() {
        return "MockPlanProvider";
    }
}
