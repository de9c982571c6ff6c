package com.talbenor.planning.rag;

/**
 * A single code segment returned by {@link RagRetriever}.
 *
 * @param className   simple class name (e.g. "UserService")
 * @param filePath    path relative to project root with forward slashes
 * @param score       relevance score of the match (higher = more relevant)
 */
public record RetrievedContext(String className, String filePath, double score) {}
