/*
 * Chats three times with a FakeOpenAi model through LlmMetricsListener and copies the listener's
 * model name and token counts into an AuditLog after the second call and again after the third.
 * The test then checks the audit's model name, its token totals and its cost.
 */
package com.talbenor.orchestrator.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talbenor.orchestrator.FakeOpenAi;
import com.talbenor.orchestrator.audit.AuditLog;

import dev.langchain4j.model.chat.ChatModel;

import org.junit.jupiter.api.Test;

class LlmMetricsListenerTest {

    @Test
    void eachFlushBringsOnlyNewUsageIntoTheAudit() throws Exception {
        try (FakeOpenAi llm = new FakeOpenAi(prompt -> "ok")) {
            LlmMetricsListener listener = new LlmMetricsListener();
            ChatModel model = llm.model(listener);
            AuditLog audit = new AuditLog("T-1", "Add A");

            model.chat("plan");
            model.chat("plan again");
            audit.recordLlmUsage(listener.getModelName(), listener.getPromptTokens(), listener.getCompletionTokens());
            model.chat("code");
            audit.recordLlmUsage(listener.getModelName(), listener.getPromptTokens(), listener.getCompletionTokens());

            // The model asked for, not the dated one the server answers with, keys the price.
            assertEquals("gpt-4o", audit.getLlmModel());
            assertEquals(300, audit.getPromptTokens());
            assertEquals(60, audit.getCompletionTokens());
            // Prices are per thousand tokens: 300 prompt tokens at 0.005 and 60 completion tokens
            // at 0.015 give 0.0015 + 0.0009 = 0.0024 USD.
            assertEquals(300 / 1000.0 * 0.005 + 60 / 1000.0 * 0.015, audit.getEstimatedCostUsd(), 1e-9);
        }
    }
}
