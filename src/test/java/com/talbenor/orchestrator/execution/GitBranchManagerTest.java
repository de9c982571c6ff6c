/*
 * Exercises GitBranchManager on a real git repository built in a temp directory, and on a plain
 * directory where it must return null. The static git and initRepo helpers are reused by the pull
 * request tests in this package.
 */
package com.talbenor.orchestrator.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitBranchManagerTest {

    @TempDir
    Path dir;

    /** Runs git in {@code repo} and returns its trimmed output; fails the test on a non-zero exit. */
    static String git(Path repo, String... args) throws Exception {
        // The -c identity lets commits made through this helper succeed without any global git
        // configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=t@example.com"));
        command.addAll(List.of(args));
        // Stderr is merged into the output, which is read in full before waitFor so git cannot
        // block on a full pipe.
        Process p = new ProcessBuilder(command).directory(repo.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** A repository on branch main with one commit, committing as a configured user. */
    static Path initRepo(Path repo) throws Exception {
        Files.createDirectories(repo);
        // -b main fixes the initial branch name whatever the machine's default is.
        git(repo, "init", "-q", "-b", "main");
        // Stored in the repository so commits made by the class under test, which passes no -c
        // flags, also have an author.
        git(repo, "config", "user.name", "Test");
        git(repo, "config", "user.email", "t@example.com");
        Files.writeString(repo.resolve("README"), "x\n");
        git(repo, "add", "README");
        git(repo, "commit", "-q", "-m", "init");
        return repo;
    }

    @Test
    void createsBranchStagesAndCommits() throws Exception {
        Path repo = initRepo(dir.resolve("repo"));
        Files.writeString(repo.resolve("A.java"), "class A {}\n");
        GitBranchManager manager = new GitBranchManager(repo);

        // The branch is named feature/<ticket> and the commit subject is "<ticket>: <summary>", as
        // the assertions below show.
        assertEquals("feature/T-7", manager.createBranchAndStage("T-7", List.of("A.java")));
        String sha = manager.commit("T-7", "Add A");

        assertEquals(git(repo, "rev-parse", "HEAD"), sha);
        assertEquals("feature/T-7", git(repo, "rev-parse", "--abbrev-ref", "HEAD"));
        assertEquals("T-7: Add A", git(repo, "log", "-1", "--format=%s"));
    }

    @Test
    void returnsNullOutsideARepository() throws Exception {
        Path plain = Files.createDirectories(dir.resolve("plain"));
        GitBranchManager manager = new GitBranchManager(plain);

        // Outside a repository both calls report null instead of throwing.
        assertNull(manager.createBranchAndStage("T-8", List.of()));
        assertNull(manager.commit("T-8", "nothing"));
    }
}
