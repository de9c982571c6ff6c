package com.talbenor.planning.provider;

import com.talbenor.planning.llm.LlmPlanGenerator;
import com.talbenor.planning.rag.CodebaseIndexer;
import com.talbenor.planning.rag.CodebaseIndexerFactory;

import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.nio.file.Path;

/**
 * Creates a ready-to-use {@link RagLlmPlanProvider} from a codebase path and a
 * chat model or API key.
 *
 * <p>Simplifies wiring — callers provide a project path and API key,
 * the factory creates the ChatModel and CodebaseIndexer internally.
 *
 * <pre>
 * RagLlmPlanProvider provider = RagLlmPlanProviderFactory
 *     .createWithOpenAi(projectPath, openAiApiKey);
 *
 * PlanProviderResult result = provider.generatePlan(request);
 * </pre>
 */
public class RagLlmPlanProviderFactory {

    /**
     * Each query retrieves at most 5 code chunks for the prompt.
     */
    private static final int DEFAULT_MAX_RAG_RESULTS = 5;
    private static final String DEFAULT_OPENAI_MODEL = "gpt-4o";
    private static final String DEFAULT_ANTHROPIC_MODEL = "claude-sonnet-4-6";
    private static final double DEFAULT_TEMPERATURE = 0.2;
    /**
     * Planning output is capped at 4096 tokens, half the 8192 used by LlmCodeGeneratorFactory for
     * code generation.
     */
    private static final int DEFAULT_MAX_TOKENS = 4096;

    /**
     * Creates a RagLlmPlanProvider with the given chat model and the default indexer.
     *
     * @param projectPath path to the Spring Boot project to analyze
     * @param chatModel LangChain4j chat model — any provider
     * @return configured RagLlmPlanProvider
     */
    public static RagLlmPlanProvider create(final Path projectPath, final ChatModel chatModel) {
        // Each call builds a new indexer, so every provider returned indexes the codebase on its
        // own first request.
        final CodebaseIndexer indexer = CodebaseIndexerFactory.create(projectPath);
        return new RagLlmPlanProvider(indexer, new LlmPlanGenerator(chatModel), DEFAULT_MAX_RAG_RESULTS);
    }

    /**
     * Creates a RagLlmPlanProvider with the given chat model and embedding strategy.
     *
     * @param projectPath path to the Spring Boot project to analyze
     * @param chatModel LangChain4j chat model — any provider
     * @param strategy embedding strategy for the codebase indexer
     * @param ollamaBaseUrl Ollama base URL used by the indexer
     * @return configured RagLlmPlanProvider
     */
    public static RagLlmPlanProvider create(final Path projectPath,
                                            final ChatModel chatModel,
                                            final CodebaseIndexerFactory.EmbeddingStrategy strategy,
                                            final String ollamaBaseUrl) {
        // Strategy and Ollama URL go only to the indexer. The chat model is independent of them.
        final CodebaseIndexer indexer = CodebaseIndexerFactory.create(projectPath, strategy, ollamaBaseUrl);
        return new RagLlmPlanProvider(indexer, new LlmPlanGenerator(chatModel), DEFAULT_MAX_RAG_RESULTS);
    }

    /**
     * Creates a RagLlmPlanProvider with OpenAI as the LLM backend.
     *
     * @param projectPath path to the Spring Boot project to analyze
     * @param openAiApiKey OpenAI API key — never hardcode, use environment variable
     * @return configured RagLlmPlanProvider
     */
    public static RagLlmPlanProvider createWithOpenAi(final Path projectPath, final String openAiApiKey) {
        final ChatModel chatModel = OpenAiChatModel.builder()
                .apiKey(openAiApiKey)
                .modelName(DEFAULT_OPENAI_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .build();
        // The OpenAI model is wired through the default-indexer create, so indexing matches the
        // plain create method.
        return create(projectPath, chatModel);
    }

    /**
     * Creates a RagLlmPlanProvider with Anthropic as the LLM backend.
     *
     * @param projectPath path to the Spring Boot project to analyze
     * @param anthropicApiKey Anthropic API key — never hardcode, use environment variable
     * @return configured RagLlmPlanProvider
     */
    public static RagLlmPlanProvider createWithAnthropic(final Path projectPath, final String anthropicApiKey) {
        final ChatModel chatModel = AnthropicChatModel.builder()
                .apiKey(anthropicApiKey)
                .modelName(DEFAULT_ANTHROPIC_MODEL)
                .temperature(DEFAULT_TEMPERATURE)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .build();
        // Same wiring as the OpenAI variant; only the chat model differs.
        return create(projectPath, chatModel);
    }
}
