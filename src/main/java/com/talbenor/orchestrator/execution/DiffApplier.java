package com.talbenor.orchestrator.execution;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.talbenor.shared.model.GeneratedDiff;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Shows generated file contents as unified diffs against the files on disk, and writes them under
 * the project root.
 */
public class DiffApplier {

    private static final int CONTEXT_LINES = 3;

    private final Path projectRoot;

    public DiffApplier(Path projectRoot) {
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
    }

    /**
     * Builds one unified diff per file, each headed by its path. A file that does not exist yet
     * shows every line as added.
     */
    public String generateDisplayDiff(GeneratedDiff diff) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : diff.getFileContents().entrySet()) {
            String relPath = entry.getKey();
            List<String> original = readLines(relPath);
            List<String> revised = entry.getValue().lines().toList();
            Patch<String> patch = DiffUtils.diff(original, revised);

            sb.append("  ").append(original.isEmpty() ? "NEW FILE: " : "MODIFIED: ").append(relPath).append("\n");
            if (patch.getDeltas().isEmpty()) {
                sb.append("  (no changes)\n\n");
                continue;
            }
            UnifiedDiffUtils.generateUnifiedDiff("a/" + relPath, "b/" + relPath, original, patch, CONTEXT_LINES)
                    .forEach(line -> sb.append(line).append("\n"));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes every file of the diff under the project root, creating missing folders.
     *
     * @throws IOException when a path resolves outside the root or a write fails
     */
    public void apply(GeneratedDiff diff) throws IOException {
        for (Map.Entry<String, String> entry : diff.getFileContents().entrySet()) {
            Path target = resolveInside(entry.getKey());
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.writeString(target, entry.getValue());
        }
    }

    private Path resolveInside(String relPath) throws IOException {
        Path target = projectRoot.resolve(relPath).normalize();
        if (!target.startsWith(projectRoot)) {
            throw new IOException("Refusing to write outside the project root: " + relPath);
        }
        return target;
    }

    /** The file's current lines; a missing, unreadable or outside file counts as empty. */
    private List<String> readLines(String relPath) {
        try {
            Path file = resolveInside(relPath);
            return Files.exists(file) ? Files.readString(file).lines().toList() : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }
}
