/*
 * Asks the chat model for a plan and turns its JSON reply into a PlanProviderResult. The prompt
 * comes from LlmPromptBuilder, and the call runs under LlmRetryPolicy. An empty reply is rejected,
 * and the rest is cut to its outermost braces, parsed into LlmPlanResponse with unknown fields
 * ignored, and checked for an intent type and, for execution requests, a plan. Every failure along
 * this path surfaces as PlanProviderException.
 */
package com.talbenor.planning.llm;

import com.talbenor.planning.provider.LlmRetryPolicy;
import com.talbenor.shared.model.IntentType;
import com.talbenor.shared.model.PlanProviderResult;
import com.talbenor.shared.model.PlanRequest;
import com.talbenor.shared.provider.PlanProviderException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.model.chat.ChatModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlmPlanGenerator {

    private static final Logger log = LoggerFactory.getLogger(LlmPlanGenerator.class);
    private static final LlmRetryPolicy RETRY = new LlmRetryPolicy();

    private final ChatModel chatModel;
    private final LlmPromptBuilder promptBuilder;
    private final ObjectMapper objectMapper;

    public LlmPlanGenerator(ChatModel chatModel) {
        this.chatModel = chatModel;
        this.promptBuilder = new LlmPromptBuilder();
        // Jackson instance to parse the LLM's JSON response; unknown properties are ignored
        this.objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public PlanProviderResult generate(PlanRequest request) throws PlanProviderException {
        String prompt = promptBuilder.build(request);
        log.debug("Calling LLM for ticket: {}", request.getTicketDetails().getId());

        String rawResponse;
        try {
            // Whatever the retry policy finally throws is wrapped with its message and kept as the
            // cause.
            rawResponse = RETRY.execute(() -> chatModel.chat(prompt));
        } catch (Exception e) {
            throw new PlanProviderException("LLM call failed: " + e.getMessage(), e);
        }

        if (rawResponse == null || rawResponse.isBlank()) {
            throw new PlanProviderException("LLM returned an empty response");
        }

        log.debug("LLM raw response length: {} chars", rawResponse.length());

        String json = extractJson(rawResponse);
        LlmPlanResponse parsed = parseResponse(json);
        return toResult(parsed);
    }

    /** Strips any text before the first { and after the last }. */
    private String extractJson(String response) throws PlanProviderException {
        // For example, "Here is the plan:\n{...}\nThanks" keeps only the {...} part.
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (start == -1 || end == -1 || start >= end) {
            throw new PlanProviderException("LLM response contains no JSON object");
        }
        return response.substring(start, end + 1);
    }

    private LlmPlanResponse parseResponse(String json) throws PlanProviderException {
        try {
            LlmPlanResponse parsed = objectMapper.readValue(json, LlmPlanResponse.class);
            // A reply without intentType leaves the field null and is rejected here.
            if (parsed.intentType == null) {
                throw new PlanProviderException("LLM response is missing the intentType field");
            }
            // Only EXECUTION_REQUEST needs an extra field; other intent types pass with no plan or
            // proposal.
            if (parsed.intentType == IntentType.EXECUTION_REQUEST && parsed.executionPlan == null) {
                throw new PlanProviderException("LLM returned EXECUTION_REQUEST but provided no executionPlan");
            }
            return parsed;
        } catch (PlanProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new PlanProviderException("Failed to parse LLM JSON response: " + e.getMessage(), e);
        }
    }

    private PlanProviderResult toResult(LlmPlanResponse parsed) {
        // If the reply has no confidence value, the field's initial value of 1.0 is used.
        var builder = PlanProviderResult.builder()
                .intentType(parsed.intentType)
                .confidence(parsed.confidence);

        // Each result carries one payload: execution requests get the plan, and every other intent
        // gets the proposal, with null replaced by "". Any other payload in the reply is dropped.
        if (parsed.intentType == IntentType.EXECUTION_REQUEST) {
            builder.executionPlan(parsed.executionPlan);
        } else {
            builder.analysisProposal(parsed.analysisProposal != null ? parsed.analysisProposal : "");
        }

        return builder.build();
    }
}
