package com.talbenor.planning.provider;

import com.talbenor.planning.llm.LlmCodeGenerator;

import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

/**
 * Creates a ready-to-use {@link LlmCodeGenerator} from a {@link ChatModel}.
 *
 * <p>Simplifies wiring — configure the model once, create the generator here.
 *
 * <pre>
 * ChatModel model = OpenAiChatModel.builder()
 *     .apiKey(apiKey)
 *     .modelName("gpt-4o")
 *     .temperature(0.2)
 *     .maxTokens(8192)
 *     .build();
 *
 * LlmCodeGenerator generator = LlmCodeGeneratorFactory.create(model);
 * </pre>
 */
public class LlmCodeGeneratorFactory {

    /**
     * Creates an {@link LlmCodeGenerator} from the given model.
     *
     * @param chatModel LangChain4j chat model — any provider
     * @return ready-to-use LlmCodeGenerator
     */
    public static LlmCodeGenerator create(final ChatModel chatModel) {
        // The model is used exactly as configured by the caller. The defaults below apply only to
        // the two provider-specific methods.
        return new LlmCodeGenerator(chatModel);
    }

    /**
     * These defaults are shared by both convenience methods. The model names match
     * RagLlmPlanProviderFactory but are separate constants, so a change here does not carry over.
     */
    private static final String DEFAULT_OPENAI_MODEL = "gpt-4o";
    private static final String DEFAULT_ANTHROPIC_MODEL = "claude-sonnet-4-6";
    private static final double DEFAULT_TEMPERATURE = 0.2;
    /**
     * Code generation gets 8192 output tokens, twice the 4096 used for planning, because whole
     * file contents are returned.
     */
    private static final int DEFAULT_MAX_TOKENS = 8192;

    /**
     * Creates an {@link LlmCodeGenerator} with an OpenAI model.
     *
     * @param apiKey OpenAI API key — never hardcode, use environment variable
     * @return ready-to-use LlmCodeGenerator
     */
    public static LlmCodeGenerator createWithOpenAi(final String apiKey) {
        final ChatModel chatModel = OpenAiChatModel.builder()
                .apiKey(apiKey)
                .modelName(DEFAULT_OPENAI_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .build();
        return new LlmCodeGenerator(chatModel);
    }

    /**
     * Creates an {@link LlmCodeGenerator} with an Anthropic model.
     *
     * @param apiKey Anthropic API key — never hardcode, use environment variable
     * @return ready-to-use LlmCodeGenerator
     */
    public static LlmCodeGenerator createWithAnthropic(final String apiKey) {
        // The settings match the OpenAI variant, so the two differ only in provider and model
        // name.
        final ChatModel chatModel = AnthropicChatModel.builder()
                .apiKey(apiKey)
                .modelName(DEFAULT_ANTHROPIC_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .build();
        return new LlmCodeGenerator(chatModel);
    }
}
