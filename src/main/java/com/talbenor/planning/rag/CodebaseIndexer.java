package com.talbenor.planning.rag;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a Java project, extracts per-method {@link TextSegment} chunks, embeds them,
 * and stores the results in an {@link InMemoryEmbeddingStore}.
 *
 * <p>Each method body is prefixed with the enclosing class's header (everything up to
 * and including the class's opening brace line) so that every embedding carries
 * structural context.
 */
public class CodebaseIndexer {

    /**
     * Logger shared by indexing, cache handling and file-walk failures.
     */
    private static final Logger log = LoggerFactory.getLogger(CodebaseIndexer.class);

    /**
     * Matched against a directory's own name at any depth, including the project root itself, so a
     * root named "build" yields no files.
     */
    private static final Set<String> SKIP_DIRS = Set.of(
            "target", ".git", "node_modules", "build", ".mvn", ".idea", ".gradle", "out");

    /**
     * Rejects signature matches whose captured name is a statement keyword, e.g. "if (x)" or
     * "switch (y)" inside the class body.
     */
    private static final Set<String> JAVA_KEYWORDS = Set.of(
            "if", "else", "while", "for", "do", "switch", "case", "try", "catch",
            "finally", "return", "throw", "new", "this", "super", "instanceof",
            "synchronized", "assert", "break", "continue", "yield");

    // Matches a method signature line (brace, or the rest of a wrapped parameter list, may be on a
    // subsequent line)
    private static final Pattern METHOD_SIGNATURE = Pattern.compile(
            "^[ \\t]*(?:(?:public|protected|private|static|final|synchronized|abstract|default|native|strictfp|@\\w+)[ \\t]+)*" +
            "(?!class[ \\t]|interface[ \\t]|enum[ \\t]|record[ \\t])" +
            "[\\w<>\\[\\]?,\\s]+?[ \\t]+" +
            "(\\w+)[ \\t]*\\([^)]*(?:\\)|$)");

    private final Path projectRoot;
    private final EmbeddingModel embeddingModel;
    /**
     * Not final because a cache load in index() replaces it, so getStore() and createRetriever()
     * should be called after index().
     */
    private InMemoryEmbeddingStore<TextSegment> embeddingStore;

    /** Where to cache/load the serialized embedding index (null = no caching). */
    private final Path cacheFile;

    public CodebaseIndexer(Path projectRoot,
                           EmbeddingModel embeddingModel,
                           InMemoryEmbeddingStore<TextSegment> embeddingStore) {
        this(projectRoot, embeddingModel, embeddingStore, null);
    }

    public CodebaseIndexer(Path projectRoot,
                           EmbeddingModel embeddingModel,
                           InMemoryEmbeddingStore<TextSegment> embeddingStore,
                           Path cacheFile) {
        // Normalized once so relativize() in toSegments() works against paths produced by walking
        // this same root.
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
        this.embeddingModel = embeddingModel;
        this.embeddingStore = embeddingStore;
        this.cacheFile = cacheFile;
    }

    /**
     * Scans the project for Java source files, extracts per-method chunks, embeds them,
     * and populates the embedding store. If a valid cache exists and is newer than all
     * source files, loads from cache instead.
     *
     * @return summary of how many files and segments were indexed
     */
    public IndexResult index() {
        // The freshness check walks the whole tree a second time; any source file modified after
        // the cache was written forces a full re-index.
        if (cacheFile != null && Files.exists(cacheFile) && isCacheFresh()) {
            try {
                embeddingStore = InMemoryEmbeddingStore.fromJson(Files.readString(cacheFile));
                log.info("Loaded embedding index from cache: {}", cacheFile);
                // Zero counts mean the store came from the cache, not that the project is empty.
                return new IndexResult(0, 0);
            } catch (Exception e) {
                // Any failure while reading or parsing the cache falls through to a normal
                // re-index with the current store.
                log.warn("Cache load failed, re-indexing: {}", e.getMessage());
            }
        }

        log.info("Indexing codebase: {}", projectRoot);
        long start = System.currentTimeMillis();

        List<Path> javaFiles = findJavaFiles(false);
        List<TextSegment> segments = new ArrayList<>();

        // One unreadable file is logged and skipped so the rest of the project is still indexed.
        for (Path file : javaFiles) {
            try {
                segments.addAll(toSegments(file));
            } catch (IOException e) {
                log.warn("Skipping unreadable file: {}", file, e);
            }
        }

        // All segments go to the model in one embedAll call; an empty project makes no model call
        // at all.
        if (!segments.isEmpty()) {
            List<Embedding> embeddings = embeddingModel.embedAll(segments).content();
            embeddingStore.addAll(embeddings, segments);
        }

        long elapsed = System.currentTimeMillis() - start;
        log.info("Indexed {} files ({} segments) in {}ms", javaFiles.size(), segments.size(), elapsed);

        // Nothing is cached when no segments were produced, so an empty index is never reloaded as
        // fresh.
        if (cacheFile != null && !segments.isEmpty()) {
            try {
                // The cache's parent directory may not exist on first run.
                Files.createDirectories(cacheFile.toAbsolutePath().getParent());
                Files.writeString(cacheFile, embeddingStore.serializeToJson());
                log.info("Embedding index cached: {}", cacheFile);
            } catch (IOException e) {
                log.warn("Failed to write embedding cache: {}", e.getMessage());
            }
        }

        return new IndexResult(javaFiles.size(), segments.size());
    }

    /**
     * Stale means any .java file, or any walked directory, has a modification time strictly later
     * than the cache file; an equal timestamp counts as fresh. A directory changes when a file in it
     * is deleted or renamed.
     */
    private boolean isCacheFresh() {
        try {
            long cacheModified = Files.getLastModifiedTime(cacheFile).toMillis();
            for (Path javaFile : findJavaFiles(true)) {
                if (Files.getLastModifiedTime(javaFile).toMillis() > cacheModified) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            // If freshness can't be checked, re-index rather than trusting the cache.
            return false;
        }
    }

    /** Returns the underlying embedding store (used by {@link RagRetriever}). */
    public EmbeddingStore<TextSegment> getStore() {
        return embeddingStore;
    }

    /** Creates a {@link RagRetriever} backed by this indexer's store and model. */
    public RagRetriever createRetriever(int maxResults) {
        // The retriever keeps the store present at this call, so a later cache load in index() is
        // not seen by it.
        return new RagRetriever(embeddingStore, embeddingModel, maxResults);
    }

    // ------------------------------------------------------------------
    // Segment extraction
    // ------------------------------------------------------------------

    /**
     * Converts one Java source file into a list of {@link TextSegment}s.
     * One segment per method; each prepends the class header so embeddings are self-contained.
     * Falls back to a single whole-file segment for classes with no parseable methods.
     */
    List<TextSegment> toSegments(Path file) throws IOException {
        String content = Files.readString(file);
        if (content.isBlank()) return List.of();

        // Backslashes become forward slashes so file_path is the same on every OS, matching
        // RetrievedContext.filePath.
        String relativePath = projectRoot.relativize(file).toString().replace('\\', '/');
        String className = file.getFileName().toString().replace(".java", "");
        String classHeader = extractClassHeader(content);

        List<MethodExtract> methods = extractMethodChunks(content);
        // An empty method_name is used instead of null because Map.of rejects null values.
        if (methods.isEmpty()) {
            // Fallback: whole-file segment for interfaces, enums, data-only classes
            return List.of(TextSegment.from(content, new Metadata(Map.of(
                    "file_path", relativePath,
                    "class_name", className,
                    "method_name", ""))));
        }

        List<TextSegment> result = new ArrayList<>(methods.size());
        for (MethodExtract m : methods) {
            // The header repeats in every method segment, so each embedding carries package,
            // imports and class declaration.
            String segmentText = classHeader + "\n\n" + m.body();
            result.add(TextSegment.from(segmentText, new Metadata(Map.of(
                    "file_path", relativePath,
                    "class_name", className,
                    "method_name", m.name()))));
        }
        return result;
    }

    /**
     * Returns all lines from the start of {@code content} through the line where
     * the class-level opening brace appears. Uses brace-depth tracking so package
     * statements, import declarations and annotations are all included without
     * depending on where the {@code class} keyword appears.
     */
    private String extractClassHeader(String content) {
        // The -1 limit keeps trailing empty lines, matching the line indexing in
        // extractMethodChunks.
        String[] lines = content.split("\r?\n", -1);
        int depth = 0;
        StringBuilder header = new StringBuilder();
        for (String line : lines) {
            header.append(line).append("\n");
            for (char c : line.toCharArray()) {
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            // Stops on the first line that leaves depth at 1 or more, e.g. "public class A {".
            // With no brace at all the whole file is returned.
            if (depth >= 1) break;
        }
        return header.toString().strip();
    }

    /**
     * Finds method-level chunks using a regex on class-body lines plus brace matching.
     * Handles multi-line signatures and brace-on-next-line by scanning ahead up to 5 lines.
     */
    List<MethodExtract> extractMethodChunks(String content) {
        // Same split as computeLineDepths, so lineDepths[i] lines up with lines[i].
        String[] lines = content.split("\r?\n", -1);
        int[] lineDepths = computeLineDepths(lines);

        List<MethodExtract> result = new ArrayList<>();
        boolean inClass = false;
        int i = 0;

        while (i < lines.length) {
            // Enter class body after the opening brace of the top-level class
            if (!inClass && lineDepths[i] == 1) inClass = true;

            // Only lines starting at class-body depth can begin a method, so statements inside
            // method bodies are never matched.
            if (inClass && lineDepths[i] == 1) {
                String line = lines[i];
                String trimmed = line.trim();
                // Comment lines are skipped. An annotation on its own line never matches the
                // signature, so it stays out of the extracted body; one before the signature on the
                // same line is kept.
                if (!trimmed.isEmpty()
                        && !trimmed.startsWith("//") && !trimmed.startsWith("*")
                        && !trimmed.startsWith("/*")) {
                    Matcher m = METHOD_SIGNATURE.matcher(line);
                    if (m.find()) {
                        String name = m.group(1);
                        if (!JAVA_KEYWORDS.contains(name)) {
                            int bodyStartLine = findOpeningBrace(lines, i);
                            if (bodyStartLine >= 0) {
                                int methodEndLine = findMethodEnd(lines, lineDepths, bodyStartLine);
                                if (methodEndLine >= bodyStartLine) {
                                    StringBuilder body = new StringBuilder();
                                    // Copying starts at the signature line, not the brace line, so
                                    // multi-line signatures and Allman braces are kept in the
                                    // body.
                                    for (int j = i; j <= methodEndLine; j++) {
                                        body.append(lines[j]).append("\n");
                                    }
                                    result.add(new MethodExtract(name, body.toString().strip()));
                                    // Jumps past the whole method so its inner lines are not
                                    // scanned again.
                                    i = methodEndLine + 1;
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // Lines not starting a method, and signatures with no brace within the window, just
            // move on one line.
            i++;
        }

        return result;
    }

    /**
     * Scans up to 6 lines starting at {@code startLine} for the first line containing '{'.
     * Returns the line index, or -1 if none found within the window or a ';' comes first.
     * Handles Allman style (brace on its own line) and multi-line signatures.
     */
    private int findOpeningBrace(String[] lines, int startLine) {
        // The window is the signature line plus the next 5; a brace further down leaves the
        // signature unmatched.
        for (int j = startLine; j < lines.length && j < startLine + 6; j++) {
            if (lines[j].contains("{")) return j;
            // A ';' first ends a declaration with no body, e.g. an abstract or interface method.
            if (lines[j].contains(";")) return -1;
        }
        return -1;
    }

    /**
     * Returns the end line of the method body that opens at {@code bodyStartLine}.
     * The body ends when brace depth drops back to 1 (the class-body level).
     */
    private int findMethodEnd(String[] lines, int[] lineDepths, int bodyStartLine) {
        // Depth starts at the value before this line, normally 1, and the first line's '{' raises
        // it to 2.
        int depth = lineDepths[bodyStartLine];
        for (int j = bodyStartLine; j < lines.length; j++) {
            for (char c : lines[j].toCharArray()) {
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            // Example: "void f() {" takes depth 1 to 2 and the closing "}" brings it back to 1,
            // ending there. A one-line body "void f() { x(); }" ends on its own line.
            if (depth <= 1) return j;
        }
        // An unclosed body runs to the end of the file.
        return lines.length - 1;
    }

    /**
     * Returns the brace depth at the START of each line (0 before the opening class brace,
     * 1 inside the class body, 2 inside a method body, etc.).
     */
    private int[] computeLineDepths(String[] lines) {
        int[] depths = new int[lines.length];
        int depth = 0;
        for (int i = 0; i < lines.length; i++) {
            // Recorded before counting the line's own braces, so "class A {" has depth 0 and the
            // line after it has 1.
            depths[i] = depth;
            for (char c : lines[i].toCharArray()) {
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
        }
        return depths;
    }

    // ------------------------------------------------------------------
    // File discovery
    // ------------------------------------------------------------------

    /** With {@code withDirectories}, the walked directories are listed too, before their files. */
    private List<Path> findJavaFiles(boolean withDirectories) {
        List<Path> files = new ArrayList<>();
        try {
            Files.walkFileTree(projectRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // getFileName() is null for a filesystem root, mapped to "" so it is never
                    // skipped.
                    String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                    if (withDirectories && !SKIP_DIRS.contains(name)) files.add(dir);
                    return SKIP_DIRS.contains(name) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.toString().endsWith(".java")) {
                        files.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // A walk failure is logged and whatever files were collected before it are still
            // returned.
            log.error("Failed to walk project directory: {}", projectRoot, e);
        }
        return files;
    }

    /** Intermediate record holding an extracted method's name and its body with signature. */
    record MethodExtract(String name, String body) {}
}
