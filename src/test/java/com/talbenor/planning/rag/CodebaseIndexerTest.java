/*
 * Checks CodebaseIndexer, built on HashEmbeddingGenerator and an in-memory embedding store, in two
 * ways. One test checks how a Java file is cut into method segments. The other checks that index()
 * writes its cache file when that file's path has no parent folder.
 */
package com.talbenor.planning.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodebaseIndexerTest {

    @TempDir
    Path root;

    /**
     * The first test passes null because it calls only toSegments.
     */
    private CodebaseIndexer indexer(Path cacheFile) {
        return new CodebaseIndexer(root, new HashEmbeddingGenerator(), new InMemoryEmbeddingStore<>(), cacheFile);
    }

    @Test
    void abstractMethodsAreSkippedAndWrappedSignaturesKept() throws Exception {
        Path file = Files.writeString(root.resolve("Shape.java"), """
                package com.example;

                public abstract class Shape {
                    public abstract double area();

                    public String describe() {
                        return "area " + area();
                    }

                    public Shape scaled(double factorX,
                                        double factorY) {
                        return this;
                    }
                }
                """);

        // The abstract area() has no body, so only describe and scaled are expected, in source
        // order, even though scaled's parameters wrap onto a second line.
        List<TextSegment> segments = indexer(null).toSegments(file);

        assertEquals(List.of("describe", "scaled"),
                segments.stream().map(s -> s.metadata().getString("method_name")).toList());
        // The segment text ends with the method exactly as written, indentation included.
        assertTrue(segments.get(0).text().endsWith("public String describe() {\n        return \"area \" + area();\n    }"),
                segments.get(0).text());
    }

    @Test
    void aCacheFileWithoutAFolderIsWritten() throws Exception {
        Files.writeString(root.resolve("App.java"), "class App {\n    void run() {\n    }\n}\n");
        // A bare file name has no parent path; it resolves against the working directory, and the
        // finally block deletes it.
        Path cacheFile = Path.of("sdlc-indexer-test-cache.json");
        try {
            // App.java holds one class with one method, run.
            assertEquals(new IndexResult(1, 1), indexer(cacheFile).index());
            assertTrue(Files.exists(cacheFile));
        } finally {
            Files.deleteIfExists(cacheFile);
        }
    }
}
