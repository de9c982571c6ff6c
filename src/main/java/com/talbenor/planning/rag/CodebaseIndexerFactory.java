package com.talbenor.planning.rag;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.nio.file.Path;

/**
 * Factory for creating {@link CodebaseIndexer} instances with the appropriate
 * embedding model based on configuration.
 *
 * <p>Supports two modes:
 * <ul>
 *   <li>{@link EmbeddingStrategy#HASH_LOCAL} — BoW hash embedding, no external dependency (fast, no local daemon)</li>
 *   <li>{@link EmbeddingStrategy#OLLAMA_LOCAL} — local Ollama embedding model (real semantic quality)</li>
 * </ul>
 */
public class CodebaseIndexerFactory {

    public static final String OLLAMA_DEFAULT_URL = "http://localhost:11434";
    private static final String OLLAMA_DEFAULT_MODEL = "nomic-embed-text";

    public enum EmbeddingStrategy {
        /** BoW hash-based embeddings, no external dependency. Fast but lower semantic recall. */
        HASH_LOCAL,
        /** Local Ollama embedding model. Real semantic embeddings but requires local daemon. */
        OLLAMA_LOCAL
    }

    /**
     * Defaults to HASH_LOCAL, which needs no running Ollama daemon.
     */
    public static CodebaseIndexer create(Path projectRoot) {
        return create(projectRoot, EmbeddingStrategy.HASH_LOCAL);
    }

    public static CodebaseIndexer create(Path projectRoot, EmbeddingStrategy strategy) {
        return create(projectRoot, strategy, OLLAMA_DEFAULT_URL);
    }

    public static CodebaseIndexer create(Path projectRoot,
                                          EmbeddingStrategy strategy,
                                          String ollamaBaseUrl) {
        // The cache path depends on the strategy, so indexes built by different embedding models
        // are never loaded into each other.
        Path cacheFile = computeCachePath(projectRoot, strategy);
        return switch (strategy) {
            case HASH_LOCAL -> new CodebaseIndexer(
                    projectRoot, new HashEmbeddingGenerator(), new InMemoryEmbeddingStore<TextSegment>(), cacheFile);
            case OLLAMA_LOCAL -> new CodebaseIndexer(
                    projectRoot,
                    OllamaEmbeddingModel.builder()
                            .baseUrl(ollamaBaseUrl)
                            .modelName(OLLAMA_DEFAULT_MODEL)
                            .build(),
                    new InMemoryEmbeddingStore<TextSegment>(),
                    cacheFile);
        };
    }

    private static Path computeCachePath(Path projectRoot, EmbeddingStrategy strategy) {
        // Hashes the normalized absolute path, so different spellings of the same root share one
        // cache file.
        String hash = Integer.toHexString(
                Math.abs(projectRoot.toAbsolutePath().normalize().toString().hashCode()));
        // Example name: "hash_local-1a2b3c.json" under the user's home directory.
        return Path.of(System.getProperty("user.home"), ".sdlc", "index",
                strategy.name().toLowerCase() + "-" + hash + ".json");
    }
}
