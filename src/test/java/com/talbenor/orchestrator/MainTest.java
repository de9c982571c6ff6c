/*
 * Drives Main.run end to end as the command line would, against a temporary home, audit directory
 * and project. The ordered tests share state: the audit written by the first run is what audit,
 * metrics, report and dashboard read afterwards, so each later test depends on the ones before it.
 * The refusal test has no @Order, so the orderer places it after the numbered ones.
 */
package com.talbenor.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.audit.SqliteAuditRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Each command as a user calls it, in order: run, then audit, metrics, report and dashboard over its audit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * Static so that one directory, and the audit inside it, outlives each test method.
     */
    @TempDir
    static Path dir;
    static Path project;
    static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createDirectories(dir.resolve("home"));
        // Redirects the home and audit directory to the temp tree; later assertions look for audit
        // and report files under home/.sdlc.
        System.setProperty("user.home", home.toString());
        System.setProperty("sdlc.auditDir", home.resolve(".sdlc/audit").toString());
        project = Files.createDirectories(dir.resolve("project"));
        Files.writeString(project.resolve("pom.xml"), "<project/>\n");
        Path mvnw = project.resolve("mvnw");
        // An executable mvnw that only prints BUILD SUCCESS and exits 0, so any build the run
        // invokes through it succeeds without a real build tool.
        Files.writeString(mvnw, "#!/bin/sh\necho BUILD SUCCESS\n");
        // Needs a POSIX file system; elsewhere this call throws UnsupportedOperationException and
        // the whole class fails in setup.
        Files.setPosixFilePermissions(mvnw, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /** Runs Main with the arguments; returns the exit code and what it printed on stdout and stderr. */
    private static Object[] main(String... args) {
        // Saved so the finally block restores the real streams even if run throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Stdout and stderr go to one auto-flushing buffer, so assertions search both together.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            // The exit code is boxed, so assertEquals(0, result[0]) compares two Integer values.
            return new Object[]{Main.run(args), buffer.toString()};
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    @Order(1)
    void runWithTheMockProviderSucceedsAndWritesAnAudit() throws Exception {
        Object[] result = main("run", "DEMO-1", "Add status endpoint", "--project", project.toString(),
                "--non-interactive", "--no-git");

        // The captured output is the failure message, so a failing run shows what Main printed.
        assertEquals(0, result[0], (String) result[1]);
        assertTrue(((String) result[1]).contains("Outcome    : SUCCESS"));
        try (var files = Files.list(home.resolve(".sdlc/audit"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("DEMO-1-")));
        }
    }

    @Test
    @Order(2)
    void auditListsAndShowsTheRunAndMetricsCountIt() {
        Object[] list = main("audit");
        assertEquals(0, list[0]);
        // (?s) lets . cross line breaks; the id, outcome and title must appear in that order.
        assertTrue(((String) list[1]).matches("(?s).*DEMO-1 .*SUCCESS .*Add status endpoint.*"), (String) list[1]);

        Object[] one = main("audit", "DEMO-1");
        // Matches Jackson's default pretty printing, which puts a space on each side of the colon.
        assertTrue(((String) one[1]).contains("\"ticketId\" : \"DEMO-1\""), (String) one[1]);

        Object[] metrics = main("metrics");
        // One run, because only the first test has run a ticket at this point; DEMO-2 comes later.
        assertTrue(((String) metrics[1]).contains("Total runs     : 1"), (String) metrics[1]);
        assertTrue(((String) metrics[1]).contains("Successful     : 1 (100%)"), (String) metrics[1]);
    }

    @Test
    @Order(3)
    void reportWritesSoc2TextAndHipaaPdf() throws Exception {
        Object[] text = main("report", "DEMO-1");
        assertEquals(0, text[0], (String) text[1]);
        // Without --out the text report goes to home/.sdlc/reports as <ticket>-report.txt.
        assertTrue(Files.readString(home.resolve(".sdlc/reports/DEMO-1-report.txt")).contains("DEMO-1"));

        Path out = dir.resolve("pdf");
        // Exactly one PDF is expected since one audit exists; %PDF is the header every PDF file
        // starts with.
        Object[] pdf = main("report", "--all", "--pdf", "--hipaa", "--out", out.toString());
        assertEquals(0, pdf[0], (String) pdf[1]);
        try (var files = Files.list(out)) {
            List<Path> written = files.toList();
            assertEquals(1, written.size());
            assertTrue(written.get(0).toString().endsWith("-hipaa.pdf"));
            assertTrue(new String(Files.readAllBytes(written.get(0))).startsWith("%PDF"));
        }
    }

    @Test
    @Order(4)
    void dashboardListsTheTicket() throws Exception {
        int port;
        // A socket on port 0 yields a free port, closed again so the dashboard can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The page request below only works if the dashboard keeps serving after run returns.
        assertEquals(0, main("dashboard", "--port", String.valueOf(port))[0]);

        HttpResponse<String> page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("DEMO-1"));
    }

    @Test
    @Order(5)
    void runWithAnAuditDbLeavesTheRecordInSqlite() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("audit.db");
        // A properties file naming a SQLite database as the audit store.
        Path config = Files.writeString(dir.resolve("db.properties"), "sdlc.audit.db=" + url + "\n");
        try {
            Object[] result = main("run", "DEMO-2", "Add health endpoint", "--project", project.toString(),
                    "--non-interactive", "--no-git", "--config", config.toString());
            assertEquals(0, result[0], (String) result[1]);

            // One record: the database file is new to this test and DEMO-1 went to the JSON audit
            // directory.
            List<Map<String, Object>> records = new SqliteAuditRepository(url).findAll();
            assertEquals(1, records.size());
            assertEquals("DEMO-2", records.get(0).get("ticketId"));
            assertEquals("SUCCESS", records.get(0).get("outcome"));
        } finally {
            // Clears the repository the run registered on AuditLog, so later runs do not keep
            // writing to this database.
            AuditLog.setSharedRepository(null);
        }
    }

    @Test
    void badProjectTypeAndClarifyWithoutAnLlmAreRefused() {
        // Neither call passes --non-interactive; both must be refused with exit code 1 before any
        // prompt.
        Object[] badType = main("run", "X-1", "T", "--project", project.toString(), "--project-type", "cobol");
        assertEquals(1, badType[0]);
        assertTrue(((String) badType[1]).contains("Valid values: spring-boot, gradle, node-typescript, python"));

        Object[] clarify = main("run", "X-1", "T", "--project", project.toString(), "--clarify");
        assertEquals(1, clarify[0]);
        assertTrue(((String) clarify[1]).contains("--clarify needs an LLM provider"));
    }
}
