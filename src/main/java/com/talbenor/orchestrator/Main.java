/*
 * Runs one of five commands chosen by the first argument and turns its result into a process exit
 * code. Each command reads its remaining arguments through parseFlags, which refuses any option it
 * was not told about. The run command loads settings, works out the project type, scans the
 * project, builds either mock or LLM-backed planning and code generation, and then wires optional
 * Jira, GitHub, webhook and SQLite audit support into an OrchestratorPipeline. The command then
 * maps the audit outcome to 0 or 1. Argument and I/O errors are caught in run and become exit code
 * 1, with the usage text added only for UsageException.
 */
package com.talbenor.orchestrator;

import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.audit.AuditLogReader;
import com.talbenor.orchestrator.audit.AuditRepository;
import com.talbenor.orchestrator.audit.ComplianceReportWriter;
import com.talbenor.orchestrator.audit.SqliteAuditRepository;
import com.talbenor.orchestrator.dashboard.DashboardServer;
import com.talbenor.orchestrator.execution.GitHubPrCreator;
import com.talbenor.orchestrator.ingestion.JiraUpdater;
import com.talbenor.orchestrator.metrics.LlmMetricsListener;
import com.talbenor.orchestrator.notification.NotificationDispatcher;
import com.talbenor.orchestrator.scanner.CodebaseScanner;
import com.talbenor.orchestrator.scanner.ProjectType;
import com.talbenor.orchestrator.scanner.ProjectTypeDetector;
import com.talbenor.orchestrator.scanner.TypeScriptCodebaseScanner;
import com.talbenor.orchestrator.verification.CoverageConfig;
import com.talbenor.orchestrator.verification.VerifierFactory;
import com.talbenor.planning.clarification.TicketClarifier;
import com.talbenor.planning.clarification.TicketClarifierFactory;
import com.talbenor.planning.provider.LlmCodeGeneratorFactory;
import com.talbenor.planning.provider.MockCodeGenerator;
import com.talbenor.planning.provider.MockPlanProvider;
import com.talbenor.planning.provider.RagLlmPlanProviderFactory;
import com.talbenor.planning.rag.CodebaseIndexerFactory;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;
import com.talbenor.shared.provider.CodeGenerator;
import com.talbenor.shared.provider.PlanProvider;

import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Command-line start of the orchestrator: {@code run}, {@code audit}, {@code metrics},
 * {@code report} and {@code dashboard}. Settings come from {@code --config FILE}, else
 * {@code ~/.sdlc/config.properties} when it exists; API keys and tokens from the environment.
 */
public class Main {

    /**
     * Printed on stderr when no command is given and after every UsageException.
     */
    static final String USAGE = """
            Usage:
              java -jar target/sdlc.jar run <TICKET-ID> <TITLE> [--description TEXT] [--project DIR]
                      [--project-type TYPE] [--clarify] [--dry-run] [--no-git] [--non-interactive] [--config FILE]
              java -jar target/sdlc.jar audit [TICKET-ID]          list the last records, or show one
              java -jar target/sdlc.jar metrics                    totals over all records
              java -jar target/sdlc.jar report (<TICKET-ID> | --all [--since YYYY-MM-DD]) [--hipaa] [--pdf] [--out DIR]
              java -jar target/sdlc.jar dashboard [--port N] [--config FILE]
            """;

    /**
     * A low sampling temperature, shared by the OpenAI and Anthropic builders.
     */
    private static final double TEMPERATURE = 0.2;
    /** One model serves planning, code generation and clarification, so it gets the largest limit. */
    private static final int MAX_TOKENS = 8192;

    public static void main(String[] args) {
        // run never calls System.exit itself, so it can be invoked and its code inspected without
        // ending the JVM.
        int code = run(args);
        // The dashboard keeps serving on its own threads after start returns.
        if (code != 0 || args.length == 0 || !args[0].equals("dashboard")) {
            // Every command but a successful dashboard exits here; a dashboard whose start failed
            // returns 1 and exits too.
            System.exit(code);
        }
    }

    /** Runs one command and returns the process exit code. */
    static int run(String[] args) {
        if (args.length == 0) {
            System.err.print(USAGE);
            return 1;
        }
        // The command name is dropped, so each handler sees only its own arguments; for a lone
        // command the copy is an empty array.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        try {
            return switch (args[0]) {
                case "run" -> runTicket(rest);
                case "audit" -> audit(rest);
                case "metrics" -> metrics(rest);
                case "report" -> report(rest);
                case "dashboard" -> dashboard(rest);
                default -> throw new UsageException("Unknown command: " + args[0]);
            };
        } catch (UsageException e) {
            // This clause must precede the broader IllegalArgumentException one, since
            // UsageException is a subclass; only these errors reprint the usage.
            System.err.println("  ✗ " + e.getMessage());
            System.err.print(USAGE);
            return 1;
        } catch (IllegalArgumentException | IOException | UncheckedIOException e) {
            // Covers errors such as a missing API key, an unknown provider or embedding strategy,
            // and a non-numeric coverage minimum (NumberFormatException is an
            // IllegalArgumentException); the usage is not shown.
            System.err.println("  ✗ " + e.getMessage());
            return 1;
        }
    }

    // ── run ───────────────────────────────────────────────────────────────────

    private static int runTicket(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        Map<String, String> flags = parseFlags(args, positional,
                Set.of("--description", "--project", "--project-type", "--config"),
                Set.of("--clarify", "--dry-run", "--no-git", "--non-interactive"));
        // Exactly two positionals, so a title with spaces must be quoted as one argument; for
        // example, run T-1 Fix login works, but it yields three positionals and fails.
        if (positional.size() != 2) {
            throw new UsageException("run needs a ticket id and a title");
        }
        Properties settings = loadSettings(flags.get("--config"));

        // Without --project the current directory is used; normalizing removes segments such as
        // "..".
        Path root = Path.of(flags.getOrDefault("--project", ".")).toAbsolutePath().normalize();
        // An explicit --project-type wins over detection from the files under root.
        ProjectType type = flags.containsKey("--project-type")
                ? ProjectType.fromString(flags.get("--project-type"))
                : ProjectTypeDetector.detect(root);
        // The ticket's last two fields are the same fixed values for every ticket started from the
        // command line.
        TicketDetails ticket = new TicketDetails(positional.get(0), positional.get(1),
                flags.get("--description"), "Task", "Medium");

        // Stripped and lowercased, so " OpenAI " selects openai; an unset provider means mock.
        String providerName = settings.getProperty("sdlc.llm.provider", "mock").strip().toLowerCase();
        // Checked before scanning so this mistake fails at once, without the cost of a scan.
        if (providerName.equals("mock") && flags.containsKey("--clarify")) {
            System.err.println("  ✗ --clarify needs an LLM provider: set sdlc.llm.provider to openai or anthropic.");
            return 1;
        }
        System.out.println("  Project: " + root + " (" + type.label() + ")");
        // The scan runs before any provider is built, so an unknown provider name is only reported
        // after it.
        TargetContextSummary context = scan(root, type);

        PlanProvider provider;
        CodeGenerator generator;
        TicketClarifier clarifier = null;
        LlmMetricsListener metrics = null;
        if (providerName.equals("mock")) {
            provider = new MockPlanProvider();
            generator = new MockCodeGenerator();
        } else {
            // The listener exists only for a real model; in mock mode metrics stays null and is
            // passed to the pipeline as null.
            metrics = new LlmMetricsListener();
            ChatModel model = chatModel(providerName, settings, metrics);
            // The value is uppercased before valueOf, so "hash_local" works; an unknown name
            // throws IllegalArgumentException and ends the run with exit code 1.
            CodebaseIndexerFactory.EmbeddingStrategy strategy = CodebaseIndexerFactory.EmbeddingStrategy.valueOf(
                    settings.getProperty("sdlc.embedding.strategy", "HASH_LOCAL").strip().toUpperCase());
            provider = RagLlmPlanProviderFactory.create(root, model, strategy,
                    settings.getProperty("sdlc.ollama.url", CodebaseIndexerFactory.OLLAMA_DEFAULT_URL));
            generator = LlmCodeGeneratorFactory.create(model);
            if (flags.containsKey("--clarify")) {
                clarifier = TicketClarifierFactory.create(model);
            }
        }

        JiraUpdater jira = jiraUpdater(settings);
        // Consumer cannot throw checked exceptions, so an IOException from Jira is rewrapped as
        // UncheckedIOException, which run also catches; without Jira settings the poster is null.
        Consumer<String> jiraCommentPoster = jira == null ? null : text -> {
            try {
                jira.addComment(ticket.getId(), text);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        OrchestratorPipeline pipeline = new OrchestratorPipeline(provider, generator, root, clarifier, jiraCommentPoster);
        // A blank or unset minimum disables coverage; for example, "80" becomes
        // CoverageConfig.atLeast(80.0).
        String minimum = setting(settings, "sdlc.coverage.minimum");
        CoverageConfig coverage = minimum == null
                ? CoverageConfig.disabled()
                : CoverageConfig.atLeast(Double.parseDouble(minimum));
        // The verifier is built once here and handed over as a method reference.
        pipeline.setVerifier(VerifierFactory.create(root, type, coverage)::verify);
        pipeline.setNoGit(flags.containsKey("--no-git"));
        pipeline.setDryRun(flags.containsKey("--dry-run"));
        pipeline.setNonInteractive(flags.containsKey("--non-interactive"));
        pipeline.setApprover(settings.getProperty("sdlc.approver.name"));
        // The approver role may be null when unset; the per-intent requirements come from the
        // sdlc.rbac.* keys.
        pipeline.setRoleGate(new RoleGate(settings.getProperty("sdlc.approver.role"), rbacRequirements(settings)));
        pipeline.setMetricsListener(metrics);
        pipeline.setJiraUpdater(jira);
        String repo = setting(settings, "sdlc.github.repo");
        if (repo != null) {
            // The API URL and base branch have defaults; the PR creator is attached only when a
            // repository is configured.
            pipeline.setGitHubPrCreator(new GitHubPrCreator(root,
                    settings.getProperty("sdlc.github.apiUrl", "https://api.github.com"), repo,
                    System.getenv("GITHUB_TOKEN"), settings.getProperty("sdlc.github.baseBranch", "main")));
        }
        String webhook = setting(settings, "sdlc.notify.webhookUrl");
        if (webhook != null) {
            pipeline.setNotificationDispatcher(new NotificationDispatcher(webhook));
        }
        Optional<AuditRepository> repository = auditRepository(settings);
        // The repository is set statically before execute, so audit records written during the run
        // can reach it.
        repository.ifPresent(AuditLog::setSharedRepository);

        AuditLog audit = pipeline.execute(ticket, context);
        // Only these three outcomes count as success; any other outcome exits with 1.
        return switch (audit.getOutcome()) {
            case SUCCESS, DRY_RUN, NON_EXECUTABLE_INTENT -> 0;
            default -> 1;
        };
    }

    private static TargetContextSummary scan(Path root, ProjectType type) {
        // TypeScript projects use their own scanner; every other type goes through
        // CodebaseScanner.
        if (type == ProjectType.NODE_TYPESCRIPT) {
            return new TypeScriptCodebaseScanner(root).scan();
        }
        // CodebaseScanner is closed by try-with-resources as soon as the scan returns.
        try (CodebaseScanner scanner = new CodebaseScanner(root)) {
            return scanner.scan();
        }
    }

    /** Builds the one chat model that planning, code generation and clarification share. */
    private static ChatModel chatModel(String providerName, Properties settings, LlmMetricsListener metrics) {
        // Null when the key is unset or blank, and handed to the builder as it is.
        String baseUrl = setting(settings, "sdlc.llm.baseUrl");
        switch (providerName) {
            case "openai" -> {
                // Only called outside mock mode, so metrics is non-null here and List.of accepts
                // it.
                return OpenAiChatModel.builder()
                        .apiKey(requireEnv("OPENAI_API_KEY"))
                        .baseUrl(baseUrl)
                        .modelName(settings.getProperty("sdlc.llm.model", "gpt-4o"))
                        .temperature(TEMPERATURE)
                        .maxTokens(MAX_TOKENS)
                        .listeners(List.of(metrics))
                        .build();
            }
            case "anthropic" -> {
                return AnthropicChatModel.builder()
                        .apiKey(requireEnv("ANTHROPIC_API_KEY"))
                        .baseUrl(baseUrl)
                        .modelName(settings.getProperty("sdlc.llm.model", "claude-sonnet-4-6"))
                        .temperature(TEMPERATURE)
                        .maxTokens(MAX_TOKENS)
                        .listeners(List.of(metrics))
                        .build();
            }
            // Reached for any name other than openai or anthropic; mock never gets here because
            // runTicket handles it first.
            default -> throw new IllegalArgumentException("Unknown sdlc.llm.provider: \"" + providerName
                    + "\". Valid values: mock, openai, anthropic");
        }
    }

    private static String requireEnv(String name) {
        String value = System.getenv(name);
        // A blank value counts as missing, just like an absent variable.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is not set in the environment");
        }
        return value;
    }

    /** {@code sdlc.rbac.<INTENT_TYPE>=<role>} entries, keyed by intent type name. */
    private static Map<String, String> rbacRequirements(Properties settings) {
        // For example, sdlc.rbac.X= reviewer yields the entry X→"reviewer"; keys without the
        // prefix are ignored.
        Map<String, String> requirements = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("sdlc.rbac.")) {
                requirements.put(key.substring("sdlc.rbac.".length()), settings.getProperty(key).strip());
            }
        }
        return requirements;
    }

    private static JiraUpdater jiraUpdater(Properties settings) {
        String url = setting(settings, "sdlc.jira.url");
        String user = setting(settings, "sdlc.jira.user");
        // Jira needs both a URL and a user; a missing JIRA_API_TOKEN becomes an empty string
        // instead of stopping the run.
        if (url == null || user == null) {
            return null;
        }
        String token = System.getenv("JIRA_API_TOKEN");
        return new JiraUpdater(url, user, token != null ? token : "");
    }

    private static Optional<AuditRepository> auditRepository(Properties settings) {
        String db = setting(settings, "sdlc.audit.db");
        // The SQLite repository exists only when sdlc.audit.db is set; otherwise the result is
        // empty.
        return db == null ? Optional.empty() : Optional.of(new SqliteAuditRepository(db));
    }

    /** The stripped value of {@code key}, or null when it is unset or blank. */
    private static String setting(Properties settings, String key) {
        String value = settings.getProperty(key);
        return value == null || value.isBlank() ? null : value.strip();
    }

    // ── audit, metrics ────────────────────────────────────────────────────────

    private static int audit(String[] args) {
        List<String> positional = new ArrayList<>();
        // Empty flag sets mean any argument starting with "--" is refused.
        parseFlags(args, positional, Set.of(), Set.of());
        if (positional.size() > 1) throw new UsageException("audit takes at most one ticket id");
        if (positional.isEmpty()) {
            // With no id, the last records are listed; with one id, that record is shown.
            AuditLogReader.listAudits();
        } else {
            AuditLogReader.showAudit(positional.get(0));
        }
        return 0;
    }

    private static int metrics(String[] args) {
        List<String> positional = new ArrayList<>();
        parseFlags(args, positional, Set.of(), Set.of());
        // Any positional argument here is a usage error.
        if (!positional.isEmpty()) throw new UsageException("metrics takes no arguments");
        AuditLogReader.showMetrics();
        return 0;
    }

    // ── report ────────────────────────────────────────────────────────────────

    private static int report(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        Map<String, String> flags = parseFlags(args, positional,
                Set.of("--since", "--out"), Set.of("--all", "--hipaa", "--pdf"));
        boolean all = flags.containsKey("--all");
        // Worked cases: "--all T-1" gives true == true and fails; no id and no --all gives false
        // == false and fails; "T-1 --since 2020-01-01" fails because --since needs --all.
        if (all == (positional.size() == 1) || positional.size() > 1 || (!all && flags.containsKey("--since"))) {
            throw new UsageException("report needs one ticket id, or --all");
        }
        boolean hipaa = flags.containsKey("--hipaa");
        boolean pdf = flags.containsKey("--pdf");
        Path auditDir = AuditLog.auditDir();
        // Without --out, reports go to ~/.sdlc/reports.
        Path out = flags.containsKey("--out")
                ? Path.of(flags.get("--out"))
                : Path.of(System.getProperty("user.home"), ".sdlc", "reports");

        List<Path> written;
        if (all) {
            LocalDate since;
            try {
                // since is null when --since is absent; a malformed date becomes a usage error,
                // not an exit without usage.
                since = flags.containsKey("--since") ? LocalDate.parse(flags.get("--since")) : null;
            } catch (DateTimeParseException e) {
                throw new UsageException("--since must be a date as YYYY-MM-DD: " + flags.get("--since"));
            }
            // --pdf and --hipaa together pick one of four writers, for both the all-records and
            // the single-ticket path.
            written = pdf
                    ? (hipaa ? ComplianceReportWriter.exportAllHipaaPdf(auditDir, out, since)
                             : ComplianceReportWriter.exportAllPdf(auditDir, out, since))
                    : (hipaa ? ComplianceReportWriter.exportAllHipaa(auditDir, out, since)
                             : ComplianceReportWriter.exportAll(auditDir, out, since));
        } else {
            String id = positional.get(0);
            Optional<Path> one = pdf
                    ? (hipaa ? ComplianceReportWriter.exportHipaaPdfReport(id, auditDir, out)
                             : ComplianceReportWriter.exportPdfReport(id, auditDir, out))
                    : (hipaa ? ComplianceReportWriter.exportHipaaReport(id, auditDir, out)
                             : ComplianceReportWriter.exportReport(id, auditDir, out));
            // The single result is turned into a list so both paths share the emptiness check and
            // the print loop below.
            written = one.map(List::of).orElse(List.of());
        }

        // Nothing written means no matching record, which exits with 1.
        if (written.isEmpty()) {
            System.out.println("  No audit record found in " + auditDir);
            return 1;
        }
        written.forEach(p -> System.out.println("  ✓ Report written: " + p));
        return 0;
    }

    // ── dashboard ─────────────────────────────────────────────────────────────

    private static int dashboard(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        Map<String, String> flags = parseFlags(args, positional, Set.of("--port", "--config"), Set.of());
        if (!positional.isEmpty()) throw new UsageException("dashboard takes no positional arguments");
        int port;
        try {
            // Without --port the server's default port is used; a non-numeric value becomes a
            // usage error.
            port = Integer.parseInt(flags.getOrDefault("--port", String.valueOf(DashboardServer.DEFAULT_PORT)));
        } catch (NumberFormatException e) {
            throw new UsageException("--port must be a number: " + flags.get("--port"));
        }
        // Settings are read here only to find the optional audit database; without one, the server
        // gets null.
        Properties settings = loadSettings(flags.get("--config"));
        // start returns while the server keeps running, which is why main skips System.exit for
        // this command.
        new DashboardServer(AuditLog.auditDir(), auditRepository(settings).orElse(null), port).start();
        return 0;
    }

    // ── arguments and settings ────────────────────────────────────────────────

    /**
     * Splits {@code args} into positional arguments and flags. Flags in {@code valued} take the
     * next argument as their value; flags in {@code bool} stand alone; any other flag is refused.
     */
    private static Map<String, String> parseFlags(String[] args, List<String> positional,
                                                  Set<String> valued, Set<String> bool) {
        Map<String, String> flags = new HashMap<>();
        // Flags may come in any order among positionals; for example,
        // ["T-1","--project","app","Fix"] gives positionals [T-1, Fix] and {--project=app}. A
        // repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (valued.contains(arg)) {
                // A valued flag consumes the next argument even when that argument starts with
                // "--".
                if (i + 1 >= args.length) throw new UsageException(arg + " needs a value");
                flags.put(arg, args[++i]);
            } else if (bool.contains(arg)) {
                // Boolean flags are stored as "true"; callers only test for presence with
                // containsKey.
                flags.put(arg, "true");
            } else if (arg.startsWith("--")) {
                throw new UsageException("Unknown option: " + arg);
            } else {
                positional.add(arg);
            }
        }
        return flags;
    }

    /** Reads {@code --config FILE}, else {@code ~/.sdlc/config.properties} when it exists. */
    private static Properties loadSettings(String configFile) throws IOException {
        Properties settings = new Properties();
        Path file = configFile != null
                ? Path.of(configFile)
                : Path.of(System.getProperty("user.home"), ".sdlc", "config.properties");
        // Only an explicitly named file must exist; a missing default file gives empty settings,
        // so the provider falls back to mock.
        if (configFile != null && !Files.exists(file)) {
            throw new IOException("Config file not found: " + file);
        }
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /** A wrong command or option: the usage is printed and the exit code is 1. */
    private static final class UsageException extends IllegalArgumentException {
        UsageException(String message) {
            super(message);
        }
    }
}
