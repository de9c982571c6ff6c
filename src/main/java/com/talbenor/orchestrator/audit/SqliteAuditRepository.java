/*
 * Stores audit records, each a map saved under an id, in a SQLite database through JDBC, and reads
 * them back. The constructor runs initSchema, which creates a schema_migrations table and applies
 * each listed migration whose version is above the highest recorded one, so the tables exist
 * before any save or query. save writes the whole map as JSON into payload and also copies chosen
 * top-level values, plus values from the nested metrics and coverage maps, into their own columns.
 * findAll rebuilds summary maps from those columns alone, while findById parses the full payload.
 * Each method opens its own connection through connect, and SQL or JSON failures are printed to
 * stderr instead of thrown.
 */
package com.talbenor.orchestrator.audit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SQLite implementation of {@link AuditRepository}.
 *
 * <p>The full record is stored as a JSON payload column, and extracted
 * scalar fields are stored in separate columns for querying.</p>
 *
 * <p>Schema is migrated via a small {@code schema_migrations} table. To add a
 * new migration append an entry to {@link #MIGRATIONS} with the next version number.</p>
 */
public class SqliteAuditRepository implements AuditRepository {

    /** A single schema migration with a version number and its SQL. */
    record Migration(int version, String sql) {}

    /**
     * Each version is compared with the highest one applied, so versions must rise in list order;
     * an entry at or below the recorded maximum is skipped. CREATE TABLE IF NOT EXISTS keeps v1
     * harmless on a database that already has the table.
     */
    private static final List<Migration> MIGRATIONS = List.of(
        // ── v1: initial audit_records table ──────────────────────────────────
        new Migration(1,
            """
            CREATE TABLE IF NOT EXISTS audit_records (
                id                 TEXT PRIMARY KEY,
                ticket_id          TEXT,
                ticket_title       TEXT,
                outcome            TEXT,
                started_at         TEXT,
                completed_at       TEXT,
                plan_approver      TEXT,
                code_approver      TEXT,
                git_branch         TEXT,
                git_commit_sha     TEXT,
                pr_url             TEXT,
                wall_clock_ms      INTEGER,
                estimated_cost_usd REAL,
                llm_model          TEXT,
                prompt_tokens      INTEGER,
                completion_tokens  INTEGER,
                coverage_percent   INTEGER,
                payload            TEXT
            )
            """)
    );

    /**
     * One shared Jackson mapper serialises payloads in save and parses them in findById.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String jdbcUrl;
    /**
     * The public constructor passes MIGRATIONS, and the package-private one lets a caller supply a
     * different list.
     */
    private final List<Migration> migrations;

    /**
     * Creates a repository backed by the given JDBC URL and initialises the schema.
     *
     * @param jdbcUrl JDBC connection string
     */
    public SqliteAuditRepository(String jdbcUrl) {
        this(jdbcUrl, MIGRATIONS);
    }

    /** Package-private constructor that overrides the migration list. */
    SqliteAuditRepository(String jdbcUrl, List<Migration> migrations) {
        this.jdbcUrl = jdbcUrl;
        this.migrations = migrations;
        // The schema is set up before the constructor returns, unless an SQLException was printed
        // and swallowed.
        initSchema();
    }

    // ── DDL ───────────────────────────────────────────────────────────────────

    private void initSchema() {
        try (Connection conn = connect()) {
            // Ensure the migrations tracking table exists first
            try (Statement st = conn.createStatement()) {
                st.execute("""
                    CREATE TABLE IF NOT EXISTS schema_migrations (
                        version    INTEGER PRIMARY KEY,
                        applied_at TEXT NOT NULL
                    )
                    """);
            }

            // Find highest applied version
            int currentVersion;
            // COALESCE turns the NULL from MAX over an empty table into 0, so on a fresh database
            // every migration numbered 1 or higher runs.
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT COALESCE(MAX(version), 0) FROM schema_migrations")) {
                currentVersion = rs.next() ? rs.getInt(1) : 0;
            }

            // Run pending migrations in list order
            for (Migration m : migrations) {
                // Example: recorded maximum 1 and list versions 1 and 2 means only 2 runs. Because
                // currentVersion advances after each applied entry, a later entry in the same list
                // with an equal or lower version is skipped too.
                if (m.version() > currentVersion) {
                    try (Statement st = conn.createStatement()) {
                        st.execute(m.sql());
                    }
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO schema_migrations (version, applied_at) VALUES (?, ?)")) {
                        ps.setInt(1, m.version());
                        // applied_at holds the ISO-8601 UTC text that Instant.toString produces.
                        ps.setString(2, Instant.now().toString());
                        ps.executeUpdate();
                    }
                    currentVersion = m.version();
                }
            }
        } catch (SQLException e) {
            // Failure is only logged, so construction still succeeds and later calls hit their own
            // errors.
            System.err.println("  Warning: could not initialise audit DB: " + e.getMessage());
        }
    }

    // ── AuditRepository ───────────────────────────────────────────────────────

    @Override
    public void save(String id, Map<String, Object> record) {
        // INSERT OR REPLACE makes save an upsert on id, so saving an existing id replaces that
        // whole row.
        String sql = """
                INSERT OR REPLACE INTO audit_records
                (id, ticket_id, ticket_title, outcome, started_at, completed_at,
                 plan_approver, code_approver, git_branch, git_commit_sha, pr_url,
                 wall_clock_ms, estimated_cost_usd, llm_model, prompt_tokens,
                 completion_tokens, coverage_percent, payload)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """;
        try (Connection conn = connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1,  id);
            // str stores toString of the value, so a number becomes text, and a missing key
            // becomes SQL NULL.
            ps.setString(2,  str(record, "ticketId"));
            ps.setString(3,  str(record, "ticketTitle"));
            ps.setString(4,  str(record, "outcome"));
            ps.setString(5,  str(record, "startedAt"));
            ps.setString(6,  str(record, "completedAt"));
            ps.setString(7,  str(record, "planApprover"));
            ps.setString(8,  str(record, "codeApprover"));
            ps.setString(9,  str(record, "gitBranch"));
            ps.setString(10, str(record, "gitCommitSha"));
            ps.setString(11, str(record, "prUrl"));

            // asMap gives null for an absent or non-map value, which sends the numeric helpers to
            // their zero fallbacks.
            Map<?, ?> metrics = asMap(record.get("metrics"));
            // With no metrics map, or a non-numeric value, these columns get 0 rather than NULL;
            // for example promptTokens given as the String "12" is stored as 0. intVal narrows
            // through Number.intValue, so a larger long or a double is truncated.
            ps.setLong(12,   longVal(metrics,   "wallClockMs"));
            ps.setDouble(13, doubleVal(metrics, "estimatedCostUsd"));
            // str needs a non-null map, so llmModel is guarded here.
            ps.setString(14, metrics != null ? str(metrics, "llmModel") : null);
            ps.setInt(15,    intVal(metrics,    "promptTokens"));
            ps.setInt(16,    intVal(metrics,    "completionTokens"));

            Map<?, ?> coverage = asMap(record.get("coverage"));
            // setObject with null leaves coverage_percent NULL when coverage is absent, which
            // findAll uses to decide whether to emit a coverage map; a coverage map without
            // percent stores 0.
            ps.setObject(17, coverage != null ? intVal(coverage, "percent") : null);

            // The payload keeps every key of the map, including ones with no column, and it is
            // what findById returns. The catch of Exception also covers Jackson's serialisation
            // errors.
            ps.setString(18, MAPPER.writeValueAsString(record));
            ps.executeUpdate();

        } catch (Exception e) {
            System.err.println("  Warning: could not save audit record to DB: " + e.getMessage());
        }
    }

    @Override
    public List<Map<String, Object>> findAll() {
        // payload is not selected, so these maps hold only column-backed fields. ORDER BY compares
        // completed_at as text, so newest-first order holds only for lexically sortable timestamps
        // such as ISO-8601.
        String sql = "SELECT id, ticket_id, ticket_title, outcome, started_at, completed_at, "
                + "plan_approver, code_approver, git_branch, git_commit_sha, pr_url, "
                + "wall_clock_ms, estimated_cost_usd, llm_model, "
                + "prompt_tokens, completion_tokens, coverage_percent "
                + "FROM audit_records "
                + "ORDER BY completed_at DESC";
        // If a query fails partway, the rows collected so far are still returned.
        List<Map<String, Object>> results = new ArrayList<>();
        try (Connection conn = connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            while (rs.next()) {
                Map<String, Object> r = new LinkedHashMap<>();
                // The row key is returned under "_id" so it stays apart from the record's own
                // fields.
                r.put("_id",           rs.getString("id"));
                r.put("ticketId",      rs.getString("ticket_id"));
                r.put("ticketTitle",   rs.getString("ticket_title"));
                r.put("outcome",       rs.getString("outcome"));
                r.put("startedAt",     rs.getString("started_at"));
                r.put("completedAt",   rs.getString("completed_at"));
                r.put("planApprover",  rs.getString("plan_approver"));
                r.put("codeApprover",  rs.getString("code_approver"));
                r.put("gitBranch",     rs.getString("git_branch"));
                r.put("gitCommitSha",  rs.getString("git_commit_sha"));
                r.put("prUrl",         rs.getString("pr_url"));

                // A metrics map is always built; NULL numeric columns read back as 0 through
                // getLong, getDouble and getInt.
                Map<String, Object> metrics = new LinkedHashMap<>();
                metrics.put("wallClockMs",      rs.getLong("wall_clock_ms"));
                metrics.put("estimatedCostUsd", rs.getDouble("estimated_cost_usd"));
                metrics.put("llmModel",         rs.getString("llm_model"));
                metrics.put("promptTokens",     rs.getInt("prompt_tokens"));
                metrics.put("completionTokens", rs.getInt("completion_tokens"));
                r.put("metrics", metrics);

                // wasNull refers to the last column read, so it must follow this getInt directly;
                // coverage is added only for a non-NULL value.
                int covPct = rs.getInt("coverage_percent");
                if (!rs.wasNull()) {
                    Map<String, Object> coverage = new LinkedHashMap<>();
                    coverage.put("percent", covPct);
                    r.put("coverage", coverage);
                }
                results.add(r);
            }
        } catch (SQLException e) {
            System.err.println("  Warning: could not query audit DB: " + e.getMessage());
        }
        return results;
    }

    @Override
    public Optional<Map<String, Object>> findById(String id) {
        // Numbers in the parsed payload come back as Jackson's default Integer, Long or Double,
        // which can differ from the types that were saved.
        try (Connection conn = connect()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT payload FROM audit_records WHERE id = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String payload = rs.getString("payload");
                        Map<String, Object> record = MAPPER.readValue(
                                payload, new TypeReference<Map<String, Object>>() {});
                        // "_id" is set after parsing, so it overwrites any "_id" key stored in the
                        // payload.
                        record.put("_id", id);
                        return Optional.of(record);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("  Warning: could not read audit record from DB: " + e.getMessage());
        }
        // Empty is returned both when no row matches and when reading or parsing fails.
        return Optional.empty();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Connection connect() throws SQLException {
        // Every call opens a new connection, and each caller closes it with try-with-resources.
        return DriverManager.getConnection(jdbcUrl);
    }

    /**
     * m must be non-null; save passes the record, or a metrics map it has already null-checked.
     */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key); return v != null ? v.toString() : null;
    }

    private static long longVal(Map<?, ?> m, String key) {
        if (m == null) return 0L;
        Object v = m.get(key); return v instanceof Number n ? n.longValue() : 0L;
    }

    private static double doubleVal(Map<?, ?> m, String key) {
        if (m == null) return 0.0;
        Object v = m.get(key); return v instanceof Number n ? n.doubleValue() : 0.0;
    }

    private static int intVal(Map<?, ?> m, String key) {
        if (m == null) return 0;
        Object v = m.get(key); return v instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Any Map counts, whatever its key and value types, and anything else maps to null.
     */
    private static Map<?, ?> asMap(Object o) {
        return o instanceof Map<?, ?> m ? m : null;
    }
}
