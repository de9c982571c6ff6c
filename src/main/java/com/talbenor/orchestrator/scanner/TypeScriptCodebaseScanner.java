/*
 * Builds a structural summary of a TypeScript project by walking its directory tree, reading each
 * qualifying `.ts` file and sorting it by regular-expression matches into a controller, a service
 * or a model. `scan` drives the process. `findTsFiles` gathers candidate paths, `scanFile`
 * classifies one file into a `FileScanResult`, and the extractors fill in its endpoints or
 * methods. `scan` then copies each result into one of three lists. The framework label is NestJS
 * when any file carried a NestJS controller or injectable decorator, and Express otherwise.
 * Per-file failures are logged and skipped, so one bad file does not stop the scan.
 */
package com.talbenor.orchestrator.scanner;

import com.talbenor.shared.model.TargetContextSummary;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans a TypeScript / Node.js project to extract structural information
 * (controllers, services, models, API endpoints) for the SDLC orchestrator.
 *
 * <p>Supports NestJS (decorators: @Controller, @Injectable, @Get, @Post, etc.)
 * and plain Express (router.get / app.get patterns). Files are parsed with
 * regular expressions.
 */
public class TypeScriptCodebaseScanner {

    private static final Logger log = LoggerFactory.getLogger(TypeScriptCodebaseScanner.class);

    // ── NestJS patterns ────────────────────────────────────────────────────────

    private static final Pattern NESTJS_CONTROLLER =
            Pattern.compile("@Controller\\s*\\(");
    private static final Pattern NESTJS_INJECTABLE  =
            Pattern.compile("@Injectable\\s*\\(\\s*\\)");
    /**
     * Group 1 is the HTTP verb and group 2 is the raw argument text up to the first closing
     * parenthesis, which may be empty.
     */
    private static final Pattern NESTJS_HTTP_METHOD =
            Pattern.compile("@(Get|Post|Put|Delete|Patch)\\s*\\(([^)]*)\\)");
    /**
     * Group 1 holds a single-quoted body and group 2 a double-quoted body; after a match exactly
     * one of them is non-null.
     */
    private static final Pattern QUOTED_PATH =
            Pattern.compile("'([^']*)'|\"([^\"]*)\"");

    // ── Express patterns ───────────────────────────────────────────────────────

    private static final Pattern EXPRESS_ROUTE =
            Pattern.compile("(?:router|app)\\.(get|post|put|delete|patch)\\s*\\(\\s*['\"]([^'\"]*)['\"]",
                    Pattern.CASE_INSENSITIVE);

    // ── Structural patterns ───────────────────────────────────────────────────

    private static final Pattern TS_CLASS     = Pattern.compile("(?:export\\s+)?(?:abstract\\s+)?class\\s+(\\w+)");
    /**
     * Requires `export` and also accepts type aliases, so a file exporting only `type Id = string`
     * counts as having an interface.
     */
    private static final Pattern TS_INTERFACE = Pattern.compile("export\\s+(?:interface|type)\\s+(\\w+)");
    /**
     * MULTILINE lets `^` anchor each line, and the parameter group cannot span nested parentheses.
     * For example, `  async findAll(limit: number): Promise<User[]> {` yields name `findAll`,
     * params `limit: number` and return type `Promise<User[]>` once trimmed.
     */
    private static final Pattern TS_METHOD    = Pattern.compile(
            "^\\s*(?:async\\s+)?(?:public\\s+|private\\s+|protected\\s+)?(?:static\\s+)?(\\w+)\\s*\\(([^)]*)\\)\\s*(?::\\s*([\\w<>|,\\s\\[\\]?]+))?",
            Pattern.MULTILINE);

    /**
     * Compared against a directory's last name component only, so a `dist` folder is pruned at any
     * depth.
     */
    private static final Set<String> SKIP_DIRS = Set.of(
            "node_modules", ".git", "dist", "build", ".next",
            "coverage", "target", ".turbo", "out", "__pycache__");

    // ── Public API ─────────────────────────────────────────────────────────────

    private final Path projectRoot;

    public TypeScriptCodebaseScanner(Path projectRoot) {
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
    }

    /**
     * Walks the project tree and returns a structured summary of the TS source.
     * Detects NestJS (primary) or plain Express (fallback).
     */
    public TargetContextSummary scan() {
        log.info("Scanning TypeScript project: {}", projectRoot);
        long start = System.currentTimeMillis();

        List<TargetContextSummary.ControllerSummary> controllers = new ArrayList<>();
        List<TargetContextSummary.ServiceSummary>    services    = new ArrayList<>();
        List<String>                                 models      = new ArrayList<>();
        // Set by any file, so a single NestJS controller or service switches the whole project's
        // label.
        boolean hasNestJs = false;

        try {
            List<Path> tsFiles = findTsFiles(projectRoot);
            log.info("Found {} TypeScript source files", tsFiles.size());

            for (Path file : tsFiles) {
                try {
                    FileScanResult result = scanFile(file);
                    // A null result means the file matched none of the four categories.
                    if (result == null) continue;

                    // Each file is added to at most one list. Controllers and Express routers take
                    // priority over services, and services take priority over models.
                    if (result.isNestController || result.hasExpressRoutes) {
                        controllers.add(new TargetContextSummary.ControllerSummary(
                                result.className, result.basePath, result.endpoints));
                        log.debug("Controller: {} @ {}", result.className, result.basePath);
                    } else if (result.isNestService) {
                        services.add(new TargetContextSummary.ServiceSummary(
                                result.className, result.methods));
                        log.debug("Service:    {}", result.className);
                    } else if (result.isModel) {
                        models.add(result.className);
                        log.debug("Model:      {}", result.className);
                    }

                    if (result.isNestController || result.isNestService) hasNestJs = true;

                } catch (Exception e) {
                    // `Files.readString` throws for content that is not valid UTF-8; such a file
                    // is logged and skipped here rather than ending the scan.
                    log.warn("Skipping file due to scan error: {}", file, e);
                }
            }

        } catch (IOException e) {
            // The lists keep whatever was collected before the walk failed, so a partial summary
            // is still returned.
            log.error("Failed to walk project directory: {}", projectRoot, e);
        }

        String framework = hasNestJs ? "Node.js/NestJS" : "Node.js/Express";
        long elapsed = System.currentTimeMillis() - start;
        log.info("Scan complete in {}ms — {} controller(s), {} service(s), {} model(s)",
                elapsed, controllers.size(), services.size(), models.size());

        return new TargetContextSummary(framework, "", controllers, services, models, "");
    }

    // ── File discovery ─────────────────────────────────────────────────────────

    private List<Path> findTsFiles(Path root) throws IOException {
        List<Path> files = new ArrayList<>();
        // One unreadable entry is logged and skipped, not rethrown, so the rest of the walk goes on.
        // Symbolic links are not followed.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // `getFileName` is null for a filesystem root; the empty string never matches a
                // skip name.
                String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                if (SKIP_DIRS.contains(name)) return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.toString();
                // `.tsx` files and `.test.ts` files pass through this check unchanged in their own
                // way: `.tsx` does not end in `.ts`, so it is left out, while `.test.ts` is kept,
                // because only `.d.ts` and `.spec.ts` are excluded.
                if (name.endsWith(".ts") && !name.endsWith(".d.ts") && !name.endsWith(".spec.ts")) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                log.warn("Skipping unreadable path: {}", file, e);
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    // ── Per-file scanning ──────────────────────────────────────────────────────

    private FileScanResult scanFile(Path file) throws IOException {
        String content = Files.readString(file);
        FileScanResult result = new FileScanResult();

        // Class or interface name
        Matcher classMatcher = TS_CLASS.matcher(content);
        // The first class declaration in the file wins. Failing that, the first exported interface
        // or type is used, and failing both, the file name minus `.ts`, e.g. `user.service.ts`
        // becomes `user.service`.
        if (classMatcher.find()) {
            result.className = classMatcher.group(1);
        } else {
            Matcher ifaceMatcher = TS_INTERFACE.matcher(content);
            result.className = ifaceMatcher.find()
                    ? ifaceMatcher.group(1)
                    : file.getFileName().toString().replaceAll("\\.ts$", "");
        }

        // Decorators / patterns
        result.isNestController = NESTJS_CONTROLLER.matcher(content).find();
        // Being a controller suppresses every other flag, but a file can be both an injectable and
        // an Express router. `scan` then files it as a controller, and both extractions below run.
        result.isNestService    = !result.isNestController && NESTJS_INJECTABLE.matcher(content).find();
        result.hasExpressRoutes = !result.isNestController && EXPRESS_ROUTE.matcher(content).find();
        result.isModel          = !result.isNestController && !result.isNestService
                && !result.hasExpressRoutes && TS_INTERFACE.matcher(content).find();

        boolean interesting = result.isNestController || result.isNestService
                || result.hasExpressRoutes || result.isModel;
        if (!interesting) return null;

        if (result.isNestController) {
            result.basePath  = extractNestBasePath(content);
            result.endpoints = extractNestEndpoints(content);
        }
        if (result.hasExpressRoutes) {
            result.endpoints = extractExpressRoutes(content);
        }
        if (result.isNestService) {
            result.methods = extractMethods(content);
        }

        return result;
    }

    // ── NestJS extraction ──────────────────────────────────────────────────────

    /** Extracts the base path from @Controller('path') or @Controller(). */
    private String extractNestBasePath(String content) {
        // The controller match ends with `(`, so `indexOf` finds that parenthesis.
        // `@Controller('users')` gives args `'users'` and returns `users`, while `@Controller({
        // path: 'admin' })` returns the first quoted string, `admin`.
        Matcher m = NESTJS_CONTROLLER.matcher(content);
        if (!m.find()) return "";

        int parenStart = content.indexOf('(', m.start());
        if (parenStart < 0) return "";
        int parenEnd = content.indexOf(')', parenStart);
        if (parenEnd <= parenStart) return "";

        String args = content.substring(parenStart + 1, parenEnd);
        Matcher pathMatcher = QUOTED_PATH.matcher(args);
        if (!pathMatcher.find()) return "";
        return pathMatcher.group(1) != null ? pathMatcher.group(1) : pathMatcher.group(2);
    }

    /**
     * Extracts @Get / @Post / @Put / @Delete / @Patch decorator + the method name
     * that follows on the next non-blank, non-decorator, non-comment line.
     */
    private List<TargetContextSummary.EndpointSummary> extractNestEndpoints(String content) {
        List<TargetContextSummary.EndpointSummary> endpoints = new ArrayList<>();
        // Splitting on an optional carriage return handles both LF and CRLF files.
        String[] lines = content.split("\\r?\\n");

        String pendingMethod = null;
        String pendingPath   = null;

        for (String raw : lines) {
            String line = raw.trim();
            Matcher m = NESTJS_HTTP_METHOD.matcher(line);

            // A later HTTP decorator before the signature replaces the pending verb and path, so
            // only the last one is recorded.
            if (m.find()) {
                pendingMethod = m.group(1).toUpperCase();
                String args = m.group(2);
                // `@Get()` yields an empty path, meaning the route sits at the controller's base
                // path.
                if (args == null || args.isBlank()) {
                    pendingPath = "";
                } else {
                    Matcher pm = QUOTED_PATH.matcher(args);
                    pendingPath = pm.find() ? (pm.group(1) != null ? pm.group(1) : pm.group(2)) : "";
                }

            } else if (pendingMethod != null && !line.isEmpty()
                    && !line.startsWith("@") && !line.startsWith("//") && !line.startsWith("*")) {

                // This line is the method signature that follows the decorator
                Matcher fn = Pattern.compile("(?:async\\s+)?(\\w+)\\s*\\(").matcher(line);
                if (fn.find()) {
                    endpoints.add(new TargetContextSummary.EndpointSummary(
                            pendingMethod, pendingPath, fn.group(1), "Promise<any>"));
                }
                // The pending state is cleared even when no method name is found, so a decorator
                // is never paired with a later, unrelated line.
                pendingMethod = null;
                pendingPath   = null;
            }
        }
        return endpoints;
    }

    // ── Express extraction ─────────────────────────────────────────────────────

    private List<TargetContextSummary.EndpointSummary> extractExpressRoutes(String content) {
        // Every matching call becomes an endpoint with an empty handler name and return type
        // `void`. Matching ignores case, and the verb is upper-cased for output.
        List<TargetContextSummary.EndpointSummary> endpoints = new ArrayList<>();
        Matcher m = EXPRESS_ROUTE.matcher(content);
        while (m.find()) {
            endpoints.add(new TargetContextSummary.EndpointSummary(
                    m.group(1).toUpperCase(), m.group(2), "", "void"));
        }
        return endpoints;
    }

    // ── Method extraction (services) ───────────────────────────────────────────

    private List<TargetContextSummary.MethodSummary> extractMethods(String content) {
        List<TargetContextSummary.MethodSummary> methods = new ArrayList<>();
        Matcher m = TS_METHOD.matcher(content);
        // Matches are taken line by line across the whole file, so top-level functions in the same
        // file are collected along with class methods.
        while (m.find()) {
            String name       = m.group(1);
            String params     = m.group(2) != null ? m.group(2).trim() : "";
            String returnType = m.group(3) != null ? m.group(3).trim() : "void";
            // Skip constructor, common keywords accidentally matched
            if (!name.equals("constructor") && !name.equals("if")
                    && !name.equals("for") && !name.equals("while") && !name.equals("switch")) {
                methods.add(new TargetContextSummary.MethodSummary(returnType, name, params));
            }
        }
        return methods;
    }

    // ── Internal result holder ─────────────────────────────────────────────────

    private static final class FileScanResult {
        /**
         * Defaults ensure unused fields reach the summary as empty strings or empty lists; a
         * NestJS service, for example, carries an empty endpoint list.
         */
        String className       = "";
        String basePath        = "";
        boolean isNestController = false;
        boolean isNestService    = false;
        boolean hasExpressRoutes = false;
        boolean isModel          = false;
        List<TargetContextSummary.EndpointSummary> endpoints = new ArrayList<>();
        List<TargetContextSummary.MethodSummary>   methods   = new ArrayList<>();
    }
}
