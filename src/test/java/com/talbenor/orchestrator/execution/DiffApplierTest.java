/*
 * Checks that DiffApplier renders changes against what is on disk, writes new and changed files
 * under its root, and refuses a path that climbs out.
 */
package com.talbenor.orchestrator.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbenor.shared.model.GeneratedDiff;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffApplierTest {

    @TempDir
    Path root;

    @Test
    void displayDiffShowsChangesAgainstDiskAndApplyWritesThem() throws IOException {
        Files.writeString(root.resolve("A.java"), "one\ntwo\n");
        Map<String, String> files = new LinkedHashMap<>();
        // One changed line in an existing file and a new file in a directory that does not exist
        // yet.
        files.put("A.java", "one\nTWO\n");
        files.put("src/New.java", "fresh\n");
        GeneratedDiff diff = new GeneratedDiff(files);
        DiffApplier applier = new DiffApplier(root);

        String display = applier.generateDisplayDiff(diff);
        assertTrue(display.contains("-two\n+TWO\n"), display);
        assertTrue(display.contains("src/New.java") && display.contains("+fresh\n"), display);

        // Writing src/New.java must create the missing src directory first.
        applier.apply(diff);
        assertEquals("one\nTWO\n", Files.readString(root.resolve("A.java")));
        assertEquals("fresh\n", Files.readString(root.resolve("src/New.java")));
    }

    @Test
    void refusesToWriteOutsideTheRoot() {
        Path project = root.resolve("project");
        // Resolved against root/project, "../escape.txt" would land in root itself, which is why
        // root/escape.txt must not exist after the failed apply.
        GeneratedDiff diff = new GeneratedDiff(Map.of("../escape.txt", "x"));

        assertThrows(IOException.class, () -> new DiffApplier(project).apply(diff));
        assertFalse(Files.exists(root.resolve("escape.txt")));
    }
}
