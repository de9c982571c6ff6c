/*
 * Serves a read-only HTML dashboard over the JDK HttpServer, bound to localhost. Records come from
 * an AuditRepository when one is given, or otherwise from *.json files in the audit directory,
 * each parsed into a map with an added "_id" key taken from the file name. A request to "/" goes
 * through ListHandler to buildListPage, which loads every record, computes the summary cards over
 * all of them and then applies the query-string filters to the table rows. A request to
 * "/audit/<id>" goes through DetailHandler and findRecord to buildDetailPage. Both record pages
 * are one string made of HTML_HEAD, the body and HTML_FOOT, with record text passed through esc.
 */
package com.talbenor.orchestrator.dashboard;

import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.audit.AuditRepository;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Lightweight HTTP server that renders audit records from the audit directory
 * (JSON files) or an {@link AuditRepository} as an HTML table.
 *
 * <p>Listens on {@code localhost}, port 7070 by default
 * (uses the JDK built-in {@code com.sun.net.httpserver}).</p>
 */
public class DashboardServer {

    /**
     * Port used by the constructors that take no port argument; start binds to it on localhost.
     */
    public static final int DEFAULT_PORT  = 7070;
    /**
     * One mapper shared by the list and detail paths; each JSON file is read into a generic Map
     * rather than a typed class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Directory scanned for *.json records when repository is null, and the root that findRecord
     * checks resolved paths against.
     */
    private final Path               auditDir;
    private final int                port;
    private final AuditRepository    repository;   // nullable — null means use local JSON files
    /**
     * Assigned only in start, so it stays null until start runs; the shutdown hook reads it to
     * stop the server.
     */
    private       HttpServer         server;

    /** Create a dashboard backed by local JSON files on default port 7070. */
    public DashboardServer(Path auditDir) {
        this(auditDir, null, DEFAULT_PORT);
    }

    /** Create a dashboard backed by local JSON files on the given port. */
    public DashboardServer(Path auditDir, int port) {
        this(auditDir, null, port);
    }

    /** Create a dashboard backed by an audit repository on default port 7070. */
    public DashboardServer(Path auditDir, AuditRepository repository) {
        this(auditDir, repository, DEFAULT_PORT);
    }

    /** Create a dashboard backed by an audit repository on the given port. */
    public DashboardServer(Path auditDir, AuditRepository repository, int port) {
        // All other constructors delegate here, and no argument is checked at this point.
        this.auditDir   = auditDir;
        this.repository = repository;
        this.port       = port;
    }

    public void start() throws IOException {
        // A backlog of 0 lets the JDK use its default, and binding to "localhost" keeps the
        // listener on the loopback address.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The JDK server routes each request to the context with the longest matching path prefix,
        // so "/audit/..." reaches DetailHandler and every other path, including unknown ones,
        // falls through to ListHandler.
        server.createContext("/audit/", new DetailHandler());
        server.createContext("/", new ListHandler());
        // With a null executor the server runs handlers on its own dispatch thread, so requests
        // are handled one at a time.
        server.setExecutor(null); // default executor
        server.start();
        System.out.println("\n  Dashboard running at http://localhost:" + port);
        System.out.println("  Press Ctrl-C to stop.\n");
        // The hook stops the server with zero delay when the JVM shuts down, for example on
        // Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
    }

    // -------------------------------------------------------------------------
    // HTTP handlers
    // -------------------------------------------------------------------------

    private class ListHandler implements HttpHandler {
        /**
         * Reads the four filter parameters from the raw query string. Absent parameters arrive as
         * null, which buildListPage treats the same as blank, and every request method gets the
         * same 200 page.
         */
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String query        = ex.getRequestURI().getQuery();
            String outcome      = queryParam(query, "outcome");
            String from         = queryParam(query, "from");
            String to           = queryParam(query, "to");
            String ticketId     = queryParam(query, "ticketId");
            String html = buildListPage(outcome, from, to, ticketId);
            respond(ex, 200, html);
        }
    }

    /**
     * Serves "/audit/<id>" and passes the rest of the path on as the record ID.
     */
    private class DetailHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            // getPath returns the percent-decoded path, so an ID requested with %20 arrives here
            // with a real space.
            String path = ex.getRequestURI().getPath(); // /audit/decodedId
            // For a request to exactly "/audit/" the name is the empty string, and the result then
            // depends on findRecord's lookup.
            String name = path.substring("/audit/".length());
            Optional<Map<String, Object>> record = findRecord(name);
            if (record.isEmpty()) {
                // The 404 body is a bare fragment without HTML_HEAD or HTML_FOOT.
                respond(ex, 404, "<h1>Not found</h1>");
                return;
            }
            respond(ex, 200, buildDetailPage(record.get()));
        }
    }

    // -------------------------------------------------------------------------
    // Data access
    // -------------------------------------------------------------------------

    /**
     * Look up a single audit record by ID.
     * <ul>
     *   <li>If a repository is configured, delegates to it.</li>
     *   <li>Otherwise falls back to reading a JSON file from the local audit directory.</li>
     * </ul>
     */
    private Optional<Map<String, Object>> findRecord(String name) {
        // With a repository the ID goes straight to findById, and neither the directory check nor
        // the file-name scan below applies.
        if (repository != null) {
            return repository.findById(name);
        }
        // Fallback: local JSON file lookup
        Path file = auditDir.resolve(name + ".json");
        // Reject IDs that resolve outside the audit directory
        if (!file.toAbsolutePath().normalize().startsWith(auditDir.toAbsolutePath().normalize())) {
            return Optional.empty();
        }
        // An exact "<name>.json" match wins, and the prefix scan below runs only when that file is
        // missing.
        if (!Files.exists(file)) {
            // Characters outside letters, digits, '_' and '-' become '_', so "PROJ 42" matches
            // files named "PROJ_42-<yyyyMMdd>-<HHmmss>.json". Of several matches, the
            // lexicographically greatest path is used.
            String safeId = name.replaceAll("[^a-zA-Z0-9_-]", "_");
            // The stream from Files.list holds an open directory handle, which try-with-resources
            // closes; a listing error is reported as not found.
            try (Stream<Path> files = Files.list(auditDir)) {
                Optional<Path> match = files
                        .filter(p -> p.toString().endsWith(".json"))
                        .filter(p -> AuditLog.isRecordFileOf(p, safeId))
                        .max(Comparator.naturalOrder());
                if (match.isEmpty()) return Optional.empty();
                file = match.get();
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        // Malformed JSON makes Jackson throw an IOException, so an unreadable file also comes back
        // as not found.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> r = MAPPER.readValue(file.toFile(), Map.class);
            // The "_id" is the file name without ".json", the same form the list page puts in its
            // links, so following a link hits the exact-file branch above.
            r.put("_id", file.getFileName().toString().replace(".json", ""));
            return Optional.of(r);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // -------------------------------------------------------------------------
    // HTML builders
    // -------------------------------------------------------------------------

    String buildListPage(String outcomeFilter, String from, String to, String ticketFilter) {
        // Filtering happens in memory after every record is loaded, so building each page costs
        // time in line with the total record count.
        List<Map<String, Object>> all = loadRecords();

        // --- Compute summary stats from ALL records (not just filtered) ---
        int totalRuns = 0;
        int successCount = 0;
        // timedRuns counts only runs with a positive wallClockMs, so runs without timing do not
        // pull the average down.
        int timedRuns = 0;
        long totalWallMs = 0;
        double totalCost = 0.0;
        for (Map<String, Object> r : all) {
            totalRuns++;
            if ("SUCCESS".equals(r.get("outcome"))) successCount++;
            Object mObj = r.get("metrics");
            // Records without a metrics map still count toward totalRuns and the success rate, but
            // they add no duration or cost.
            if (mObj instanceof Map<?, ?> m) {
                Number wc = (Number) m.get("wallClockMs");
                if (wc != null && wc.longValue() > 0) { totalWallMs += wc.longValue(); timedRuns++; }
                Number c = (Number) m.get("estimatedCostUsd");
                if (c != null) totalCost += c.doubleValue();
            }
        }
        // Example: 3 SUCCESS out of 4 runs gives 75.0, formatted as "75%"; with no records each
        // card shows "—" instead.
        String successRate = totalRuns > 0 ? String.format("%.0f%%", successCount * 100.0 / totalRuns) : "—";
        // Example: timed runs of 1500 ms and 2500 ms give 4000 / 1000.0 / 2 = 2.0, shown as
        // "2.0s".
        String avgDuration = timedRuns > 0 ? String.format("%.1fs", totalWallMs / 1000.0 / timedRuns) : "—";
        // A total of zero, including when every recorded cost is zero, shows "—" rather than
        // "$0.0000".
        String totalCostStr = totalCost > 0 ? String.format("$%.4f", totalCost) : "—";

        String statsHtml = "<div class='stats'>"
                + statCard("Total Runs", String.valueOf(totalRuns))
                + statCard("Success Rate", successRate)
                + statCard("Avg Duration", avgDuration)
                + statCard("Total Cost", totalCostStr)
                + "</div>";

        StringBuilder rows = new StringBuilder();
        int shown = 0;
        // Rows keep the order of all, so the table follows loadRecords' ordering; shown counts
        // only the rows that pass every filter.
        for (Map<String, Object> r : all) {
            // A missing outcome becomes "", which fails any non-blank outcome filter.
            String outcome    = String.valueOf(r.getOrDefault("outcome", ""));
            // Filter by outcome
            if (outcomeFilter != null && !outcomeFilter.isBlank()
                    && !outcomeFilter.equalsIgnoreCase(outcome)) continue;
            // Filter by date range (completedAt is ISO-8601; compare date prefix)
            String datePrefix = String.valueOf(r.getOrDefault("completedAt", ""));
            // Timestamps shorter than ten characters are compared whole. A missing completedAt
            // becomes "", which sorts before any non-empty from, so it is dropped when from is set
            // and kept when only to is set.
            if (datePrefix.length() >= 10) datePrefix = datePrefix.substring(0, 10);
            // Plain string comparison works because yyyy-MM-dd strings sort in date order, and
            // both bounds are inclusive because equal prefixes compare to zero.
            if (from != null && !from.isBlank() && datePrefix.compareTo(from) < 0) continue;
            if (to   != null && !to.isBlank()   && datePrefix.compareTo(to)   > 0) continue;
            // Filter by ticket ID (case-insensitive substring)
            String rowTicketId = String.valueOf(r.getOrDefault("ticketId", ""));
            // Only the filter is stripped, and both sides are lowercased; for example, the filter
            // " abc-1 " matches row IDs "ABC-1" and "ABC-12".
            if (ticketFilter != null && !ticketFilter.isBlank()
                    && !rowTicketId.toLowerCase().contains(ticketFilter.toLowerCase().strip())) continue;

            String id        = String.valueOf(r.getOrDefault("_id", ""));
            String title     = String.valueOf(r.getOrDefault("ticketTitle", ""));
            // Turns an ISO-8601 timestamp into "date time" by replacing T with a space and
            // dropping everything from the first dot, so a time part "hh:mm:ss.123Z" keeps only
            // "hh:mm:ss".
            String completedAt = String.valueOf(r.getOrDefault("completedAt", ""))
                                    .replace("T", " ").replaceAll("\\..*", "");

            // Metrics summary columns
            String duration = "";
            String cost = "";
            Object mObj = r.get("metrics");
            if (mObj instanceof Map<?, ?> m) {
                Number wc = (Number) m.get("wallClockMs");
                // A zero or missing duration or cost leaves its cell empty; for example, 1234 ms
                // shows as "1.2s".
                if (wc != null && wc.longValue() > 0)
                    duration = String.format("%.1fs", wc.longValue() / 1000.0);
                Number c = (Number) m.get("estimatedCostUsd");
                if (c != null && c.doubleValue() > 0)
                    cost = String.format("$%.4f", c.doubleValue());
            }

            // Coverage summary
            String coverage = "";
            Object covObj = r.get("coverage");
            if (covObj instanceof Map<?, ?> cov) {
                Number pct = (Number) cov.get("percent");
                // intValue truncates, so a percent of 87.9 is shown as "87%".
                if (pct != null) coverage = pct.intValue() + "%";
            }

            // The badge class comes from badgeColor's fixed set of names and is inserted as is;
            // every text value in the row goes through esc.
            String outcomeBadge = badgeColor(outcome);
            // The link target is the record's _id, while the visible link text is its ticketId.
            rows.append(String.format(
                "<tr><td><a href='/audit/%s'>%s</a></td><td>%s</td><td><span class='badge %s'>%s</span></td>"
                + "<td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>\n",
                esc(id), esc(rowTicketId), esc(title), outcomeBadge, esc(outcome), esc(completedAt),
                esc(duration), esc(cost), esc(coverage)
            ));
            shown++;
        }

        String filterOptions = buildOutcomeFilterOptions(outcomeFilter);
        String fromVal  = from  != null ? from  : "";
        String toVal    = to    != null ? to    : "";
        String ticketFilterVal = ticketFilter != null ? ticketFilter : "";
        // The Clear link appears only when at least one filter is non-blank, and it reloads "/"
        // with no query.
        boolean hasFilter = (outcomeFilter != null && !outcomeFilter.isBlank())
                || !fromVal.isBlank() || !toVal.isBlank() || !ticketFilterVal.isBlank();
        // The form uses GET with no action, so submitting reloads the current path with the fields
        // as query parameters that ListHandler reads back; the outcome select also submits as soon
        // as it changes.
        return HTML_HEAD
            + "<h1>SDLC Audit Dashboard</h1>\n"
            + statsHtml
            + "<form method='get' class='filters'>\n"
            + "  <label>Ticket ID <input type='search' name='ticketId' value='" + esc(ticketFilterVal) + "'"
            + " placeholder='e.g. PROJ-42'></label>\n"
            + "                  <label>Outcome <select name='outcome' onchange='this.form.submit()'>\n"
            + "                    <option value=''>All</option>" + filterOptions + "</select></label>\n"
            + "<label>From <input type='date' name='from' value='" + esc(fromVal) + "'></label>\n"
            + "                  <label>To <input type='date' name='to' value='" + esc(toVal) + "'></label>\n"
            + "                  <button type='submit'>Apply</button>\n"
            + (hasFilter ? "<a href='/' class='clear-link'>Clear</a>" : "")
            + "</form>\n"
            + "<p>Showing " + shown + " audit record(s)</p>\n"
            + "<table>\n  <thead><tr>\n"
            + "    <th>Ticket</th><th>Title</th><th>Outcome</th>\n"
            + "    <th>Completed</th><th>Duration</th><th>Cost</th><th>Coverage</th>\n"
            + "  </tr></thead>\n"
            + "  <tbody>" + rows + "  </tbody>\n"
            + "</table>"
            + HTML_FOOT;
    }

    /**
     * Both the label and the value are escaped before insertion.
     */
    private static String statCard(String label, String value) {
        return "<div class='stat-card'><div class='stat-value'>" + esc(value)
                + "</div><div class='stat-label'>" + esc(label) + "</div></div>";
    }

    /**
     * Expects prUrl to be a string, metric and coverage values to be numbers, list fields to be
     * lists and generatedDiff to be a map; any other type fails its cast.
     */
    @SuppressWarnings("unchecked")
    String buildDetailPage(Map<String, Object> r) {
        String ticketId       = String.valueOf(r.getOrDefault("ticketId", ""));
        String title          = String.valueOf(r.getOrDefault("ticketTitle", ""));
        String outcome        = String.valueOf(r.getOrDefault("outcome", ""));
        String startedAt      = String.valueOf(r.getOrDefault("startedAt", ""));
        String completedAt    = String.valueOf(r.getOrDefault("completedAt", ""));
        // nvl turns null or blank into "—". The fields read with getOrDefault instead show a
        // missing key as "", and a key present with a JSON null as the text "null".
        String planApprover   = nvl(r.get("planApprover"));
        String codeApprover   = nvl(r.get("codeApprover"));
        String gitBranch      = nvl(r.get("gitBranch"));
        String gitCommit      = nvl(r.get("gitCommitSha"));
        // prUrl stays null when absent, which later selects the "—" placeholder instead of a link.
        String prUrl          = (String) r.get("prUrl");

        // Metrics rows
        StringBuilder metricsHtml = new StringBuilder();
        Object mObj = r.get("metrics");
        if (mObj instanceof Map<?, ?> m) {
            Number wc = (Number) m.get("wallClockMs");
            // Wall clock is shown with two decimals here, e.g. 1234 ms gives "1.23s", while the
            // list shows one decimal.
            if (wc != null) metricsHtml.append("<tr><td>Wall clock</td><td>")
                    .append(String.format("%.2fs", wc.longValue() / 1000.0)).append("</td></tr>");
            String model = (String) m.get("llmModel");
            if (model != null && !model.isBlank())
                metricsHtml.append("<tr><td>LLM model</td><td>").append(esc(model)).append("</td></tr>");
            Number pt = (Number) m.get("promptTokens");
            Number ct = (Number) m.get("completionTokens");
            // The token row needs promptTokens, and a missing completion count prints as 0. Counts
            // use the default locale's grouping separators, e.g. 1234 with no completion count
            // gives "1,234 in / 0 out".
            if (pt != null) metricsHtml.append(String.format("<tr><td>Tokens</td><td>%,d in / %,d out</td></tr>",
                    pt.longValue(), ct != null ? ct.longValue() : 0L));
            Number cost = (Number) m.get("estimatedCostUsd");
            if (cost != null && cost.doubleValue() > 0)
                metricsHtml.append(String.format("<tr><td>Est. cost</td><td>$%.4f USD</td></tr>", cost.doubleValue()));
        }

        // Coverage rows
        Object coverageObj = r.get("coverage");
        if (coverageObj instanceof Map<?, ?> cov) {
            Number pct     = (Number) cov.get("percent");
            Number covered = (Number) cov.get("covered");
            Number total   = (Number) cov.get("total");
            // The coverage row appears only when percent, covered and total are all present, e.g.
            // 87, 870 and 1000 give "87% (870 / 1,000 lines)".
            if (pct != null && covered != null && total != null) {
                metricsHtml.append(String.format(
                    "<tr><td>Coverage</td><td>%d%% (%,d / %,d lines)</td></tr>",
                    pct.intValue(), covered.longValue(), total.longValue()));
            }
        }

        // Executed ops
        List<?> ops = (List<?>) r.getOrDefault("executedOperations", List.of());
        StringBuilder opsHtml = new StringBuilder();
        for (Object op : ops) opsHtml.append("<li>").append(esc(op.toString())).append("</li>");

        // Plan operations — rich block display
        List<?> planOps = (List<?>) r.getOrDefault("planOperations", List.of());
        StringBuilder planHtml = new StringBuilder();
        if (!planOps.isEmpty()) {
            planHtml.append("<h3>Execution Plan</h3>");
            String planSummary = nvl(r.get("planSummary"));
            // nvl's placeholder is used as the "absent" signal, so a summary whose text is exactly
            // "—" is hidden as well.
            if (!planSummary.equals("—"))
                planHtml.append("<p><strong>").append(esc(planSummary)).append("</strong></p>");
            for (int i = 0; i < planOps.size(); i++) {
                // Entries that are not maps are skipped, but numbering uses the list index, so a
                // skipped second entry makes the numbers run 1, 3.
                if (!(planOps.get(i) instanceof Map<?, ?> op)) continue;
                String intent    = nvl(op.get("intent"));
                String rationale = nvl(op.get("rationale"));
                Object files     = op.get("affectedFiles");
                planHtml.append("<div class='plan-op'>");
                planHtml.append("<div class='op-num'>").append(i + 1).append("</div>");
                planHtml.append("<div class='op-body'>");
                planHtml.append("<div class='op-intent'>").append(esc(intent)).append("</div>");
                if (!rationale.equals("—"))
                    planHtml.append("<div class='op-rationale'>").append(esc(rationale)).append("</div>");
                // File tags are added only for a non-empty list; any other value of affectedFiles
                // adds nothing.
                if (files instanceof List<?> fl && !fl.isEmpty()) {
                    planHtml.append("<div class='op-files'>");
                    for (Object f : fl)
                        planHtml.append("<span class='file-tag'>").append(esc(f.toString())).append("</span>");
                    planHtml.append("</div>");
                }
                planHtml.append("</div></div>");
            }
        }

        // Generated code diff
        Map<String, Object> diffMap = (Map<String, Object>) r.get("generatedDiff");
        StringBuilder diffHtml = new StringBuilder();
        if (diffMap != null && !diffMap.isEmpty()) {
            diffHtml.append("<h3>Generated Code</h3>");
            for (Map.Entry<String, Object> entry : diffMap.entrySet()) {
                diffHtml.append("<div class='diff-file'>");
                diffHtml.append("<div class='diff-filename'>").append(esc(entry.getKey())).append("</div>");
                diffHtml.append("<pre class='diff-content'>").append(esc(String.valueOf(entry.getValue()))).append("</pre>");
                diffHtml.append("</div>");
            }
        }

        // The URL is escaped in both the href and the link text, and target='_blank' opens it in a
        // new tab.
        String prLink = prUrl != null
            ? "<a href='" + esc(prUrl) + "' target='_blank'>" + esc(prUrl) + "</a>"
            : "—";

        // Empty sections collapse: the executed-operations heading is left out when the list is
        // empty, and planHtml and diffHtml are empty strings when there is nothing to show.
        return HTML_HEAD
            + "<h1><a href='/'>&#8592; Dashboard</a></h1>"
            + "<h2>" + esc(ticketId) + " — " + esc(title) + "</h2>"
            + "<p><span class='badge " + badgeColor(outcome) + "'>" + esc(outcome) + "</span></p>"
            + "<table>"
            + "<tr><td>Started</td><td>" + esc(startedAt) + "</td></tr>"
            + "<tr><td>Completed</td><td>" + esc(completedAt) + "</td></tr>"
            + "<tr><td>Plan approved by</td><td>" + esc(planApprover) + "</td></tr>"
            + "<tr><td>Code approved by</td><td>" + esc(codeApprover) + "</td></tr>"
            + "<tr><td>Git branch</td><td>" + esc(gitBranch) + "</td></tr>"
            + "<tr><td>Git commit</td><td>" + esc(gitCommit) + "</td></tr>"
            + "<tr><td>PR URL</td><td>" + prLink + "</td></tr>"
            + metricsHtml
            + "</table>"
            + (ops.isEmpty() ? "" : "<h3>Executed Operations</h3><ul>" + opsHtml + "</ul>")
            + planHtml
            + diffHtml
            + HTML_FOOT;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadRecords() {
        // The repository's findAll order is used as is, and no _id is added here, so a record
        // without one links to "/audit/".
        if (repository != null) {
            return repository.findAll();
        }
        // Fallback: local JSON files, sorted by file name in descending order
        List<Map<String, Object>> result = new ArrayList<>();
        // All paths share the audit directory as their parent, so comparing whole paths orders
        // them by file name.
        for (Path f : auditFiles().stream()
                .sorted(Comparator.reverseOrder())
                .toList()) {
            try {
                // Copying into a LinkedHashMap gives a mutable map that keeps the JSON key order
                // before _id is added.
                Map<String, Object> r = new LinkedHashMap<>(MAPPER.readValue(f.toFile(), Map.class));
                r.put("_id", f.getFileName().toString().replace(".json", ""));
                result.add(r);
            } catch (IOException e) {
                // skip corrupt files
            }
        }
        return result;
    }

    /**
     * A missing directory gives an empty list, so the list page renders zero rows and zero-count
     * stats instead of an error.
     */
    private List<Path> auditFiles() {
        try {
            if (!Files.exists(auditDir)) return List.of();
            // The listing stream is closed by try-with-resources once the list is collected.
            try (Stream<Path> files = Files.list(auditDir)) {
                return files
                        .filter(p -> p.toString().endsWith(".json"))
                        .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * The dropdown offers a fixed set of outcomes, and ABORTED_AT_DIFF, which badgeColor handles,
     * is not among them. Matching is case-insensitive, so ?outcome=success still marks SUCCESS as
     * selected and filters rows the same way.
     */
    private String buildOutcomeFilterOptions(String selected) {
        String[] outcomes = {
            "SUCCESS", "EXECUTION_FAILED", "REJECTED_BY_HUMAN",
            "REJECTED_BY_VALIDATION", "REJECTED_BY_RBAC",
            "DRY_RUN", "PLAN_GENERATION_FAILED"
        };
        StringBuilder sb = new StringBuilder();
        for (String o : outcomes) {
            String sel = o.equalsIgnoreCase(selected) ? " selected" : "";
            sb.append("<option value='").append(o).append("'").append(sel).append(">")
              .append(o).append("</option>");
        }
        return sb.toString();
    }

    /**
     * Maps an outcome to a CSS class defined in HTML_HEAD, and any other value, including "" for a
     * missing outcome, is shown red. A null would make the switch throw, but both callers pass the
     * result of String.valueOf.
     */
    private static String badgeColor(String outcome) {
        return switch (outcome) {
            case "SUCCESS"              -> "green";
            case "DRY_RUN"             -> "blue";
            case "REJECTED_BY_HUMAN", "ABORTED_AT_DIFF" -> "gray";
            case "REJECTED_BY_RBAC"    -> "orange";
            default                     -> "red";
        };
    }

    /**
     * The & must be replaced first, or the & inside each later entity would be escaped again,
     * turning "<" into "&amp;lt;". Both quote kinds are escaped so the result also fits inside the
     * single-quoted attributes these pages use.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Returns the stripped text, or "—" for null or blank; callers compare against "—" to decide
     * whether to show a field.
     */
    private static String nvl(Object v) {
        if (v == null) return "—";
        String s = v.toString().strip();
        return s.isBlank() ? "—" : s;
    }

    /**
     * Returns the first value for the key, or null when the query is null, the key is absent or
     * the pair has no "=". Example: "a=1&outcome=SUCCESS&outcome=DRY_RUN" with key outcome gives
     * "SUCCESS", and "ticketId=A%20B" decodes to "A B"; URLDecoder also turns '+' into a space.
     */
    static String queryParam(String query, String key) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(HttpExchange ex, int code, String html) throws IOException {
        // The content length is the UTF-8 byte count, not the string length, so non-ASCII text
        // such as the "—" placeholder is counted correctly.
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // Headers must be sent before the body is written, and closing the body stream completes
        // the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Shared page prologue with all the CSS, including the badge color classes that badgeColor
     * returns and the classes the page builders emit.
     */
    private static final String HTML_HEAD = """
        <!doctype html>
        <html lang="en">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1">
          <title>SDLC Dashboard</title>
          <style>
            body{font-family:system-ui,sans-serif;margin:2rem;background:#f8f9fa;color:#212529}
            h1{font-size:1.4rem;margin-bottom:.5rem}
            h2{font-size:1.2rem;margin-top:1.5rem}
            a{color:#0d6efd}
            table{border-collapse:collapse;width:100%;background:#fff;border-radius:6px;overflow:hidden;box-shadow:0 1px 4px rgba(0,0,0,.1)}
            th,td{padding:.5rem .8rem;text-align:left;font-size:.9rem;border-bottom:1px solid #dee2e6}
            th{background:#343a40;color:#fff}
            tr:hover{background:#f1f3f5}
            .badge{padding:2px 8px;border-radius:4px;font-size:.8rem;font-weight:600;color:#fff}
            .green{background:#198754}.red{background:#dc3545}.gray{background:#6c757d}.blue{background:#0dcaf0;color:#000}.orange{background:#fd7e14}
            .filters{display:flex;align-items:center;gap:1rem;margin:.5rem 0 1rem;flex-wrap:wrap}
            .filters label{display:flex;align-items:center;gap:.35rem;font-size:.9rem}
            select,input[type=date],input[type=search]{padding:.3rem .5rem;border:1px solid #ced4da;border-radius:4px;font-size:.9rem}
            button[type=submit]{padding:.3rem .8rem;background:#343a40;color:#fff;border:none;border-radius:4px;cursor:pointer;font-size:.9rem}
            button[type=submit]:hover{background:#495057}
            .clear-link{font-size:.85rem;color:#6c757d}
            .stats{display:flex;gap:1rem;margin:1rem 0}
            .stat-card{flex:1;background:#fff;border-radius:6px;padding:.75rem 1rem;box-shadow:0 1px 4px rgba(0,0,0,.1);text-align:center}
            .stat-value{font-size:1.6rem;font-weight:700;color:#212529}
            .stat-label{font-size:.75rem;color:#6c757d;text-transform:uppercase;letter-spacing:.05em;margin-top:.2rem}
            .plan-op{display:flex;gap:.75rem;margin:.6rem 0;background:#fff;border:1px solid #dee2e6;border-radius:6px;padding:.75rem;box-shadow:0 1px 3px rgba(0,0,0,.06)}
            .op-num{min-width:1.6rem;height:1.6rem;background:#343a40;color:#fff;border-radius:50%;display:flex;align-items:center;justify-content:center;font-size:.75rem;font-weight:700;flex-shrink:0}
            .op-body{flex:1}
            .op-intent{font-weight:600;font-size:.9rem;margin-bottom:.25rem}
            .op-rationale{font-size:.85rem;color:#6c757d;margin-bottom:.35rem}
            .op-files{display:flex;flex-wrap:wrap;gap:.3rem}
            .file-tag{background:#e9ecef;border-radius:3px;padding:1px 6px;font-size:.78rem;font-family:monospace}
            .diff-file{margin:.75rem 0;border:1px solid #dee2e6;border-radius:6px;overflow:hidden}
            .diff-filename{background:#343a40;color:#fff;padding:.35rem .75rem;font-family:monospace;font-size:.85rem}
            .diff-content{margin:0;padding:.75rem;background:#f8f9fa;font-size:.8rem;overflow-x:auto;max-height:400px;overflow-y:auto;white-space:pre}
          </style>
        </head>
        <body>
        """;

    /**
     * Closes the body and html elements that HTML_HEAD leaves open.
     */
    private static final String HTML_FOOT = "</body></html>";
}
