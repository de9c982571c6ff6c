/*
 * Creates TicketClarifier instances, either around a given ChatModel or around a langchain4j
 * OpenAI or Anthropic chat model built from an API key with fixed model names and a temperature of
 * 0.2. Each call builds a new model and clarifier.
 */
package com.talbenor.planning.clarification;

import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

public class TicketClarifierFactory {

    private static final String DEFAULT_OPENAI_MODEL = "gpt-4o";
    private static final String DEFAULT_ANTHROPIC_MODEL = "claude-sonnet-4-6";
    /**
     * A low temperature makes sampling less random, so replies keep to the fixed heading layout
     * more consistently.
     */
    private static final double DEFAULT_TEMPERATURE = 0.2;
    /**
     * Only the Anthropic builder sets this token cap; the OpenAI model keeps whatever its builder
     * uses by default.
     */
    private static final int DEFAULT_MAX_TOKENS = 2048;

    public static TicketClarifier create(ChatModel model) {
        return new TicketClarifier(model);
    }

    public static TicketClarifier createWithOpenAi(String apiKey) {
        ChatModel model = OpenAiChatModel.builder()
                .apiKey(apiKey)
                .modelName(DEFAULT_OPENAI_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .build();
        return new TicketClarifier(model);
    }

    public static TicketClarifier createWithAnthropic(String apiKey) {
        ChatModel model = AnthropicChatModel.builder()
                .apiKey(apiKey)
                .modelName(DEFAULT_ANTHROPIC_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .build();
        return new TicketClarifier(model);
    }
}
