package com.talbenor.planning.rag;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the RAG query flow: embed the query, search the store, return results.
 *
 * <p>Obtain an instance via {@link CodebaseIndexer#createRetriever(int)}.
 *
 * <p>Two usage patterns:
 * <ul>
 *   <li>{@link #retrieve(String)} — returns structured {@link RetrievedContext} records</li>
 *   <li>{@link #retrieveAsString(String)} — returns a compact formatted string for LLM prompt injection</li>
 * </ul>
 */
public class RagRetriever {

    private static final Logger log = LoggerFactory.getLogger(RagRetriever.class);

    private final EmbeddingStore<TextSegment> store;
    private final EmbeddingModel embeddingModel;
    private final int maxResults;

    /**
     * Package-private so instances are created through CodebaseIndexer.createRetriever and share
     * its embedding model.
     */
    RagRetriever(EmbeddingStore<TextSegment> store, EmbeddingModel embeddingModel, int maxResults) {
        this.store = store;
        this.embeddingModel = embeddingModel;
        this.maxResults = maxResults;
    }

    /**
     * Embeds the query and returns the top-K most similar code segments.
     *
     * @param query natural-language description of what to find (e.g. "JWT token validation")
     * @return list of matching {@link RetrievedContext} records, best match first
     */
    public List<RetrievedContext> retrieve(String query) {
        log.debug("Retrieving context for query: {}", query);
        // The query must go through the same model that built the index; vectors from another
        // model are not comparable.
        Embedding queryEmbedding = embeddingModel.embedAll(List.of(TextSegment.from(query)))
                .content().get(0);
        // The store returns at most maxResults matches, ordered by descending score.
        List<EmbeddingMatch<TextSegment>> matches = store.search(
                EmbeddingSearchRequest.builder()
                        .queryEmbedding(queryEmbedding)
                        .maxResults(maxResults)
                        .build())
                .matches();
        // Keys "class_name" and "file_path" must match those written by
        // CodebaseIndexer.toSegments. method_name is dropped, so several methods from one class
        // show up as repeated entries.
        List<RetrievedContext> results = matches.stream()
                .map(match -> new RetrievedContext(
                        match.embedded().metadata().getString("class_name"),
                        match.embedded().metadata().getString("file_path"),
                        match.score()))
                .toList();
        log.debug("Retrieved {} result(s) for query: {}", results.size(), query);
        return results;
    }

    /**
     * Returns a compact formatted string of the top-K results, suitable for injecting
     * into an LLM prompt or displaying in a terminal.
     *
     * <p>Format per result:
     * <pre>
     * UserService [src/main/.../UserService.java]
     * </pre>
     *
     * @param query natural-language description of what to find
     * @return formatted string, or empty string if nothing matched
     */
    public String retrieveAsString(String query) {
        List<RetrievedContext> results = retrieve(query);
        if (results.isEmpty()) return "";

        // Only class name and path are emitted; scores are left out of the text.
        StringBuilder sb = new StringBuilder();
        for (RetrievedContext ctx : results) {
            sb.append(ctx.className())
                    .append(" [").append(ctx.filePath()).append("]")
                    .append("\n");
        }
        // Removes the newline after the last entry.
        return sb.toString().stripTrailing();
    }
}
