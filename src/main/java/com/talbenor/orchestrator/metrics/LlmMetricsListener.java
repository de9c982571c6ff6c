package com.talbenor.orchestrator.metrics;

import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.output.TokenUsage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gathers token usage from every chat response of the model it is attached to.
 *
 * <p>Each count getter hands over what was gathered since it was last read and starts again from
 * zero, because the pipeline passes the counts to {@code AuditLog.recordLlmUsage}, which adds them
 * up, once after planning and once after code generation.</p>
 */
public class LlmMetricsListener implements ChatModelListener {

    private final AtomicInteger promptTokens = new AtomicInteger();
    private final AtomicInteger completionTokens = new AtomicInteger();
    private volatile String modelName = "";

    @Override
    public void onResponse(ChatModelResponseContext context) {
        // The requested name, not the one the response reports: AuditLog's price table is keyed by it.
        String requested = context.chatRequest().modelName();
        if (requested != null) modelName = requested;
        TokenUsage usage = context.chatResponse().tokenUsage();
        if (usage != null) {
            if (usage.inputTokenCount() != null) promptTokens.addAndGet(usage.inputTokenCount());
            if (usage.outputTokenCount() != null) completionTokens.addAndGet(usage.outputTokenCount());
        }
    }

    /** The model name of the latest request, or "" before any response. */
    public String getModelName() {
        return modelName;
    }

    /** Input tokens gathered since this getter was last called. */
    public int getPromptTokens() {
        return promptTokens.getAndSet(0);
    }

    /** Output tokens gathered since this getter was last called. */
    public int getCompletionTokens() {
        return completionTokens.getAndSet(0);
    }
}
