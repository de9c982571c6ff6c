package com.talbenor.planning.rag;

/**
 * Summary returned by {@link CodebaseIndexer#index()}.
 */
public record IndexResult(int fileCount, int segmentCount) {}
