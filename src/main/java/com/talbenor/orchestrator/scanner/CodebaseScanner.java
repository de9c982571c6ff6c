package com.talbenor.orchestrator.scanner;

import com.talbenor.shared.model.TargetContextSummary;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans a project tree for .java files using regex heuristics, sorts each file into controller,
 * service or model, and can watch the tree to rescan and notify listeners after changes.
 */
public class CodebaseScanner implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CodebaseScanner.class);

    // ── Regex patterns ────────────────────────────────────────────────────────
    private static final Pattern PACKAGE_PATTERN          = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    private static final Pattern CLASS_PATTERN            = Pattern.compile("(?:public|protected|private)?\\s*(?:abstract\\s+)?class\\s+(\\w+)");
    private static final Pattern CONTROLLER_PATTERN       = Pattern.compile("@(?:Rest)?Controller\\b");
    private static final Pattern SERVICE_PATTERN          = Pattern.compile("@Service\\b");
    private static final Pattern ENTITY_PATTERN           = Pattern.compile("@Entity\\b");
    // The first @RequestMapping in the file provides the URL prefix
    private static final Pattern CLASS_MAPPING_PATTERN    = Pattern.compile("@RequestMapping\\(\\s*(?:value\\s*=\\s*)?\"([^\"]*?)\"", Pattern.DOTALL);
    // Endpoint annotations: @GetMapping, @PostMapping, etc. — optional value
    private static final Pattern ENDPOINT_ANNOTATION_PATTERN = Pattern.compile("@(Get|Post|Put|Delete|Patch)Mapping(?:\\(([^)]*)?\\))?");
    // Path extracted from inside annotation args, e.g. @GetMapping("/path")
    private static final Pattern PATH_IN_ANNOTATION = Pattern.compile("\"([^\"]*)\"");
    // Java method signature: captures return type (group 1) and method name (group 2)
    private static final Pattern METHOD_SIGNATURE_PATTERN = Pattern.compile(
            "(?:public|protected|private)\\s+(?:(?:static|final|synchronized)\\s+)*([\\w<>\\[\\]?,\\s]+?)\\s+(\\w+)\\s*\\("
    );

    // Public service methods: requires "public" modifier at line start (after leading whitespace)
    private static final Pattern PUBLIC_METHOD_PATTERN = Pattern.compile(
            "^\\s*public\\s+(?:(?:static|final|synchronized)\\s+)*([\\w<>\\[\\]?,\\s]+?)\\s+(\\w+)\\s*\\(([^)]*)\\)",
            Pattern.MULTILINE
    );

    // Directories that are never descended into during walk or watch
    private static final Set<String> SKIP_DIRS = Set.of(
            "target", ".git", "node_modules", "build", ".mvn", ".idea", ".gradle", "out"
    );

    // ── Instance state ────────────────────────────────────────────────────────
    private final Path projectRoot;
    /**
     * Copy-on-write, so listeners may be added or removed while the debouncer thread iterates over
     * them during a notification.
     */
    private final List<CodebaseChangeListener> listeners = new CopyOnWriteArrayList<>();

    private WatchService watchService;
    private Thread watchThread;
    /**
     * Written by stopWatching and read by the watch thread. Because poll times out, the loop
     * rechecks this flag at least once a second.
     */
    private volatile boolean running = false;

    /**
     * Written by callers of scan and forceRescan and by the debouncer thread, and read from any
     * thread through getLastSummary.
     */
    private volatile TargetContextSummary lastSummary;

    /**
     * With a single thread, debounced rescans never overlap each other. The daemon flag keeps the
     * thread from holding the JVM open. stopWatching shuts it down and startWatching makes a new one.
     */
    private ScheduledExecutorService debouncer = newDebouncer();

    private static ScheduledExecutorService newDebouncer() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "codebase-debouncer");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Holds only the most recent scheduled rescan, which is replaced on every relevant event.
     */
    private ScheduledFuture<?> pendingRescan;

    // ── Constructor ───────────────────────────────────────────────────────────
    public CodebaseScanner(Path projectRoot) {
        // Resolved once against the working directory, so later paths from the walk and from watch
        // keys share this absolute form.
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Performs a full synchronous scan of the project root.
     * Classifies every {@code .java} file and extracts structural metadata.
     *
     * @return the newly built {@link TargetContextSummary}
     */
    public TargetContextSummary scan() {
        // Unlike forceRescan, this updates the cache without notifying listeners.
        lastSummary = doScan();
        return lastSummary;
    }

    /**
     * Forces an immediate rescan and notifies all registered listeners synchronously.
     *
     * @return the freshly built {@link TargetContextSummary}
     */
    public TargetContextSummary forceRescan() {
        log.info("Force rescan triggered");
        // cancel(false) drops a rescan that has not started yet; one already running is left to
        // finish.
        if (pendingRescan != null && !pendingRescan.isDone()) {
            pendingRescan.cancel(false);
        }
        // This runs on the caller's thread, so it can overlap a debounced rescan already running
        // on the debouncer.
        TargetContextSummary updated = doScan();
        notifyListeners(updated);
        return updated;
    }

    /**
     * Starts a {@link WatchService} that monitors the project root recursively for
     * file-system changes. A 500 ms debounce coalesces rapid bursts of events
     * into a single rescan.
     * Calling this when already watching is a no-op.
     */
    public void startWatching() {
        if (running) {
            log.warn("Watcher is already running");
            return;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Registration happens before running is set. If it throws, running stays false and a
            // later startWatching call can try again.
            registerAll(projectRoot);
            running = true;
            if (debouncer.isShutdown()) debouncer = newDebouncer();
            watchThread = new Thread(this::watchLoop, "codebase-watcher");
            watchThread.setDaemon(true);
            watchThread.start();
            log.info("File watcher started for: {}", projectRoot);
        } catch (IOException e) {
            log.error("Failed to start file watcher", e);
            // The service opened above is closed, so a retry does not leave another one open.
            if (watchService != null) {
                try {
                    watchService.close();
                } catch (IOException closeError) {
                    log.warn("Error closing WatchService", closeError);
                }
                watchService = null;
            }
        }
    }

    public void stopWatching() {
        // Cleared first so the loop exits at its next check even if the interrupt is not seen.
        running = false;

        if (watchThread != null) {
            // The interrupt wakes poll with InterruptedException, and closing the service makes a
            // pending poll throw ClosedWatchServiceException. watchLoop treats both as a normal
            // exit.
            watchThread.interrupt();
            watchThread = null;
        }

        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                log.warn("Error closing WatchService", e);
            }
            watchService = null;
        }

        if (!debouncer.isShutdown()) {
            // Under the default ScheduledThreadPoolExecutor policy, a rescan already scheduled
            // still runs after shutdown, while any new schedule call is rejected.
            debouncer.shutdown();
        }

        log.info("File watcher stopped");
    }

    public void registerListener(CodebaseChangeListener listener) {
        listeners.add(listener);
        log.debug("Registered listener: {}", listener.getClass().getSimpleName());
    }

    public void removeListener(CodebaseChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the most recently computed summary without triggering a new scan.
     *
     * @return the last summary, or {@code null} if no scan has run yet
     */
    public TargetContextSummary getLastSummary() {
        return lastSummary;
    }

    @Override
    public void close() {
        stopWatching();
    }

    // ── Private scan logic ────────────────────────────────────────────────────

    private TargetContextSummary doScan() {
        // Builds a new summary and never throws for I/O. A failed walk or an unreadable file
        // yields a partial or empty summary.
        log.info("Scanning project: {}", projectRoot);
        long start = System.currentTimeMillis();

        List<TargetContextSummary.ControllerSummary> controllers  = new ArrayList<>();
        List<TargetContextSummary.ServiceSummary>    serviceSummaries  = new ArrayList<>();
        List<String>                                 modelClasses     = new ArrayList<>();
        List<String>                                 allPackages      = new ArrayList<>();

        try {
            // If the walk fails, no file list is returned, so the summary comes back empty rather
            // than holding the files found so far.
            List<Path> javaFiles = findJavaFiles(projectRoot);
            log.info("Found {} Java source files", javaFiles.size());

            for (Path file : javaFiles) {
                try {
                    FileScanResult result = scanFile(file);
                    // Null means the file matched no category and adds nothing, not even its
                    // package.
                    if (result == null) continue;

                    if (!result.packageName.isEmpty()) {
                        allPackages.add(result.packageName);
                    }

                    // Each file lands in at most one list. Controller takes precedence over
                    // service, and service over model.
                    if (result.isController) {
                        controllers.add(new TargetContextSummary.ControllerSummary(
                                result.className, result.basePath, result.endpoints));
                        log.debug("Controller: {} @ {}", result.className, result.basePath);
                    } else if (result.isService) {
                        serviceSummaries.add(new TargetContextSummary.ServiceSummary(
                                result.className, result.methods));
                        log.debug("Service:    {}", result.className);
                    } else if (result.isModel) {
                        modelClasses.add(result.className);
                        log.debug("Model:      {}", result.className);
                    }

                } catch (Exception e) {
                    // Per-file errors must never abort the whole scan
                    log.warn("Skipping file due to scan error: {}", file, e);
                }
            }

        } catch (IOException e) {
            log.error("Failed to walk project directory: {}", projectRoot, e);
        }

        // Only packages of classified files feed the base-package calculation.
        String basePackage = detectBasePackage(allPackages);
        long elapsed = System.currentTimeMillis() - start;
        log.info("Scan complete in {}ms — {} controller(s), {} service(s), {} model(s)",
                elapsed, controllers.size(), serviceSummaries.size(), modelClasses.size());

        // The framework label is always "Spring Boot", and the last field is always an empty
        // string.
        return new TargetContextSummary(
                "Spring Boot",
                basePackage,
                controllers,
                serviceSummaries,
                modelClasses,
                ""
        );
    }

    private List<Path> findJavaFiles(Path root) throws IOException {
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // getFileName is null for a filesystem root. If projectRoot itself is named e.g.
                // "target", the whole walk is skipped.
                String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                if (SKIP_DIRS.contains(name)) return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (file.toString().endsWith(".java")) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                // An unreadable entry is skipped, so the rest of the tree is still scanned.
                log.warn("Skipping unreadable path: {}", file, e);
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    private FileScanResult scanFile(Path file) throws IOException {
        // Decodes as UTF-8 and throws on malformed input. doScan logs that error and skips the
        // file.
        String content = Files.readString(file);
        FileScanResult result = new FileScanResult();

        // Package name
        Matcher pkgMatcher = PACKAGE_PATTERN.matcher(content);
        // Only the first package declaration is used. MULTILINE lets ^ match at any line start.
        if (pkgMatcher.find()) {
            result.packageName = pkgMatcher.group(1);
        }

        // Primary class name — prefer the declared class name, fall back to filename
        result.className = file.getFileName().toString().replace(".java", "");
        Matcher classMatcher = CLASS_PATTERN.matcher(content);
        // The pattern is not anchored, so the earliest "class X" text anywhere in the file
        // supplies the name.
        if (classMatcher.find()) {
            result.className = classMatcher.group(1);
        }

        // Classification
        result.isController = CONTROLLER_PATTERN.matcher(content).find();
        result.isService    = SERVICE_PATTERN.matcher(content).find();
        // Plain substring checks on the package, so both "com.a.models" and "com.a.entity.dto"
        // count as models.
        result.isModel      = ENTITY_PATTERN.matcher(content).find()
                || result.packageName.contains("model")
                || result.packageName.contains("entity");

        // Only populate heavy fields for the category that was actually detected
        if (!result.isController && !result.isService && !result.isModel) {
            return null;
        }

        if (result.isController) {
            Matcher classMappingMatcher = CLASS_MAPPING_PATTERN.matcher(content);
            if (classMappingMatcher.find()) {
                // basePath stays "" when no class-level @RequestMapping with a string literal is
                // found.
                result.basePath = classMappingMatcher.group(1);
            }
            // Endpoints are paired line by line, annotation first and method signature after, so
            // the content is split into lines.
            result.endpoints = extractEndpoints(content.split("\\r?\\n"));
        }

        if (result.isService) {
            result.methods = extractMethods(content);
        }

        return result;
    }

    private List<TargetContextSummary.MethodSummary> extractMethods(String content) {
        List<TargetContextSummary.MethodSummary> methods = new ArrayList<>();
        Matcher m = PUBLIC_METHOD_PATTERN.matcher(content);
        while (m.find()) {
            // Because group 1 is lazy, "public List<String> find(String id)" yields return type
            // "List<String>", name "find" and parameters "String id". Parameters end at the first
            // ')'.
            String returnType = m.group(1).trim();
            String methodName = m.group(2);
            String parameters = m.group(3).trim();

            // Skip matches whose "return type" is really a "class"/"interface" keyword
            if (returnType.equals("class") || returnType.equals("interface")) continue;

            methods.add(new TargetContextSummary.MethodSummary(returnType, methodName, parameters));
        }
        return methods;
    }

    private List<TargetContextSummary.EndpointSummary> extractEndpoints(String[] lines) {
        List<TargetContextSummary.EndpointSummary> endpoints = new ArrayList<>();

        // Set by a mapping annotation and consumed by the next code line, which is treated as the
        // method signature.
        String pendingHttpMethod = null;
        String pendingPath       = null;

        for (String rawLine : lines) {
            String line = rawLine.trim();

            // Detect endpoint annotation
            Matcher annotationMatcher = ENDPOINT_ANNOTATION_PATTERN.matcher(line);
            if (annotationMatcher.find()) {
                // For example, "Get" becomes "GET".
                pendingHttpMethod = annotationMatcher.group(1).toUpperCase();

                // Extract path from inside the annotation parentheses (if present)
                String annotationArgs = annotationMatcher.group(2);
                if (annotationArgs != null && !annotationArgs.isBlank()) {
                    Matcher pathMatcher = PATH_IN_ANNOTATION.matcher(annotationArgs);
                    pendingPath = pathMatcher.find() ? pathMatcher.group(1) : "";
                } else {
                    pendingPath = "";
                }
                // If several mapping annotations are stacked, each one overwrites the pending
                // values, so the last one wins.
                continue;
            }

            // Detect method signature right after the annotation
            if (pendingHttpMethod != null && !line.isEmpty() && !line.startsWith("@") && !line.startsWith("//") && !line.startsWith("*") && !line.startsWith("/*")) {
                Matcher methodMatcher = METHOD_SIGNATURE_PATTERN.matcher(line);
                if (methodMatcher.find()) {
                    String returnType = methodMatcher.group(1).trim();
                    String methodName = methodMatcher.group(2);
                    endpoints.add(new TargetContextSummary.EndpointSummary(
                            pendingHttpMethod, pendingPath, methodName, returnType));
                    log.trace("  Endpoint: {} {} -> {}(): {}", pendingHttpMethod, pendingPath, methodName, returnType);
                }
                // Reset regardless of whether signature matched — avoids cross-annotation contamination
                pendingHttpMethod = null;
                pendingPath       = null;
            }
        }

        return endpoints;
    }

    private String detectBasePackage(List<String> packages) {
        // With no classified packages the base package is "". A single package is returned
        // unchanged.
        if (packages.isEmpty()) return "";
        if (packages.size() == 1) return packages.get(0);

        // Find longest common dot-separated prefix
        String[] parts = packages.get(0).split("\\.");
        for (String pkg : packages) {
            String[] pkgParts = pkg.split("\\.");
            int common = 0;
            int limit = Math.min(parts.length, pkgParts.length);
            while (common < limit && parts[common].equals(pkgParts[common])) {
                common++;
            }
            // The prefix only ever shrinks. The first package is compared with itself, which
            // leaves it whole.
            parts = Arrays.copyOf(parts, common);
        }
        return String.join(".", parts);
    }

    // ── Watch service ─────────────────────────────────────────────────────────

    private void registerAll(Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                if (SKIP_DIRS.contains(name)) return FileVisitResult.SKIP_SUBTREE;

                // A WatchService is not recursive, so every directory needs its own registration
                // and key.
                dir.register(watchService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_DELETE
                );
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void watchLoop() {
        log.debug("Watch loop started");
        try {
            while (running) {
                // A timed poll is used instead of take so the running flag is rechecked at least
                // every second.
                WatchKey key = watchService.poll(1, TimeUnit.SECONDS);
                if (key == null) continue;

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // OVERFLOW means events were lost, so a rescan is scheduled in their place.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        scheduleRescan();
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                    Path eventPath = pathEvent.context();
                    // context() is relative to the watched directory, so it is resolved against
                    // the key's directory to get a full path.
                    Path fullPath  = ((Path) key.watchable()).resolve(eventPath);

                    // Create, modify and delete events all count for names ending in .java. Any
                    // delete counts too, since a removed package directory can no longer be told
                    // apart from a file.
                    if (eventPath.toString().endsWith(".java")
                            || kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        log.debug("Java file changed: {} [{}]", fullPath, kind.name());
                        scheduleRescan();
                    }

                    // Register newly created directories so we keep watching them, and rescan for
                    // the files they arrived with
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(fullPath)) {
                        scheduleRescan();
                        try {
                            registerAll(fullPath);
                        } catch (IOException e) {
                            log.warn("Failed to register new directory with watcher: {}", fullPath);
                        }
                    }
                }

                // Without reset, the key is never queued again and that directory would report no
                // further events.
                if (!key.reset()) {
                    log.debug("WatchKey invalidated — directory may have been removed");
                    // Keep going; other keys may still be valid.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug("Watch loop interrupted");
        } catch (ClosedWatchServiceException e) {
            // Expected on shutdown — ignore
            log.debug("WatchService closed — exiting watch loop");
        } catch (Exception e) {
            log.error("Unexpected error in watch loop", e);
        }
        log.debug("Watch loop ended");
    }

    /**
     * Cancels any pending debounced rescan and schedules a new one 500 ms from now.
     * This collapses bursts of file-system events into a single rescan.
     */
    private void scheduleRescan() {
        if (pendingRescan != null && !pendingRescan.isDone()) {
            pendingRescan.cancel(false);
        }
        // Events at 0, 200 and 400 ms produce one rescan at about 900 ms.
        pendingRescan = debouncer.schedule(() -> {
            log.info("Triggered automatic rescan due to file-system change");
            TargetContextSummary updated = doScan();
            notifyListeners(updated);
        }, 500, TimeUnit.MILLISECONDS);
    }

    private void notifyListeners(TargetContextSummary updated) {
        // The cache is updated before the callbacks run, so a listener calling getLastSummary sees
        // this summary.
        lastSummary = updated; // always keep cache fresh
        for (CodebaseChangeListener listener : listeners) {
            try {
                listener.onCodebaseChanged(updated);
            } catch (Exception e) {
                log.warn("Listener threw exception during onCodebaseChanged notification", e);
            }
        }
    }

    // ── Internal scan result DTO ──────────────────────────────────────────────

    private static final class FileScanResult {
        /**
         * Defaults keep every field non-null. A file without a package still supports the contains
         * checks in scanFile.
         */
        String packageName  = "";
        String className    = "";
        String basePath     = "";
        boolean isController = false;
        boolean isService    = false;
        boolean isModel      = false;
        List<TargetContextSummary.EndpointSummary> endpoints = new ArrayList<>();
        List<TargetContextSummary.MethodSummary>   methods   = new ArrayList<>();
    }
}
