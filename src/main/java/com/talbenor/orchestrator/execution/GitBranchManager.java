package com.talbenor.orchestrator.execution;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the feature branch for a ticket, stages the written files and commits them, by running
 * {@code git} in the project root.
 */
public class GitBranchManager {

    private static final Logger log = LoggerFactory.getLogger(GitBranchManager.class);

    private final Path projectRoot;

    public GitBranchManager(Path projectRoot) {
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
    }

    /**
     * Creates and checks out {@code feature/<ticketId>} and stages the given files.
     *
     * @return the branch name, or null when git fails (for example, no repository)
     */
    public String createBranchAndStage(String ticketId, List<String> files) {
        String branch = "feature/" + ticketId;
        if (git("checkout", "-b", branch) == null) {
            System.err.println("  ⚠ Could not create git branch " + branch);
            return null;
        }
        List<String> add = new ArrayList<>(List.of("add", "--"));
        add.addAll(files);
        if (git(add.toArray(String[]::new)) == null) {
            System.err.println("  ⚠ Could not stage changes on " + branch);
            return null;
        }
        return branch;
    }

    /**
     * Commits the staged changes as {@code <ticketId>: <title>}.
     *
     * @return the new HEAD sha, or null when git fails (nothing to commit included)
     */
    public String commit(String ticketId, String title) {
        if (git("commit", "-m", ticketId + ": " + title) == null) {
            System.err.println("  ⚠ Could not commit changes");
            return null;
        }
        String sha = git("rev-parse", "HEAD");
        return sha != null ? sha.strip() : null;
    }

    /** Runs one git command; returns its output, or null on a non-zero exit or launch failure. */
    String git(String... args) {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(projectRoot.toFile());
            pb.redirectErrorStream(true);
            Process process = pb.start();
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.warn("{} failed with exit code {}: {}", String.join(" ", command), exitCode, output.strip());
                return null;
            }
            return output;
        } catch (IOException e) {
            log.warn("Could not run git: {}", e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
