/*
 * Builds small projects under a temporary folder and checks what the scanners report.
 * CodebaseScanner is tested on a Spring controller, TypeScriptCodebaseScanner on a NestJS
 * controller beside an Express router file, and CodebaseScanner's watcher on controllers added
 * after a scan. Copies under target and node_modules are written too, and the expected controller
 * counts show they are left out. Endpoints are compared through their toString form, "METHOD path
 * -> name(): type".
 */
package com.talbenor.orchestrator.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.talbenor.shared.model.TargetContextSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodebaseScannerTest {

    /**
     * JUnit gives each test a fresh, empty folder.
     */
    @TempDir
    Path root;

    /**
     * Creates any missing parent folders first, since each file sits several folders deep.
     */
    private void write(String file, String content) throws Exception {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), content);
    }

    private static List<String> endpoints(TargetContextSummary.ControllerSummary controller) {
        return controller.getEndpoints().stream().map(TargetContextSummary.EndpointSummary::toString).toList();
    }

    @Test
    void springControllerGivesItsBasePathAndEndpoints() throws Exception {
        write("src/main/java/com/example/web/StatusController.java", """
                package com.example.web;

                @RestController
                @RequestMapping("/api/status")
                public class StatusController {
                    @GetMapping("/{id}")
                    public ResponseEntity<String> status(@PathVariable String id) { return null; }

                    @PostMapping
                    public void reset() {}
                }
                """);
        // This is a second annotated class under target/classes; the expected count of one shows
        // that build output is not scanned.
        write("target/classes/Copy.java", "@RestController class Copy {}");

        try (CodebaseScanner scanner = new CodebaseScanner(root)) {
            TargetContextSummary summary = scanner.scan();

            assertEquals("com.example.web", summary.getBasePackage());
            assertEquals(1, summary.getControllers().size());
            TargetContextSummary.ControllerSummary controller = summary.getControllers().get(0);
            assertEquals("StatusController", controller.getClassName());
            assertEquals("/api/status", controller.getBasePath());
            // Parameters do not appear in the form. A @PostMapping with no path gives an empty
            // path, hence the two spaces after POST.
            assertEquals(List.of("GET /{id} -> status(): ResponseEntity<String>", "POST  -> reset(): void"),
                    endpoints(controller));
        }
    }

    @Test
    void nestControllerAndExpressRouterAreBothControllers() throws Exception {
        write("src/users/users.controller.ts", """
                @Controller('users')
                export class UsersController {
                  @Get(':id')
                  async findOne(@Param('id') id: string) {
                    return this.users.find(id);
                  }
                }
                """);
        write("src/routes.ts", "router.get('/health', (req, res) => res.send('ok'));\n");
        // This file is under node_modules, so the expected count of two controllers leaves it out.
        write("node_modules/lib/index.ts", "router.post('/ignored', handler);\n");

        TargetContextSummary summary = new TypeScriptCodebaseScanner(root).scan();

        assertEquals("Node.js/NestJS", summary.getFramework());
        assertEquals(2, summary.getControllers().size());
        TargetContextSummary.ControllerSummary nest = summary.getControllers().stream()
                .filter(c -> c.getClassName().equals("UsersController")).findFirst().orElseThrow();
        assertEquals("users", nest.getBasePath());
        // The Nest path ':id' and the base 'users' are kept as written. An async method with no
        // declared return type is shown as Promise<any>.
        assertEquals(List.of("GET :id -> findOne(): Promise<any>"), endpoints(nest));
        TargetContextSummary.ControllerSummary express = summary.getControllers().stream()
                .filter(c -> c.getClassName().equals("routes")).findFirst().orElseThrow();
        // The router file has no class, so its controller takes the file name without its
        // extension. The inline arrow handler gives an empty name and void.
        assertEquals(List.of("GET /health -> (): void"), endpoints(express));
    }

    @Test
    void watcherReportsANewControllerToItsListener() throws Exception {
        write("src/main/java/com/example/App.java", "package com.example;\nclass App {}\n");
        BlockingQueue<TargetContextSummary> changes = new LinkedBlockingQueue<>();

        try (CodebaseScanner scanner = new CodebaseScanner(root)) {
            scanner.scan();
            // The listener is registered after the first scan, so only the watcher's reports reach
            // the queue.
            scanner.registerListener(changes::add);
            scanner.startWatching();
            write("src/main/java/com/example/HealthController.java",
                    "package com.example;\n@RestController\nclass HealthController {}\n");

            // The five-second limit makes a missed event fail the test instead of hanging it.
            TargetContextSummary changed = changes.poll(5, TimeUnit.SECONDS);
            assertNotNull(changed, "no change reported within 5 s");
            // App has no controller annotation, which is why the first controller listed is
            // expected to be the new one.
            assertEquals("HealthController", changed.getControllers().get(0).getClassName());

            // Stopping and starting again checks that the watcher still reports after a restart.
            scanner.stopWatching();
            scanner.startWatching();
            write("src/main/java/com/example/AdminController.java",
                    "package com.example;\n@RestController\nclass AdminController {}\n");
            // Several summaries can arrive for one written file, so polling goes on until one
            // lists both controllers; each wait still fails after five seconds.
            do {
                changed = changes.poll(5, TimeUnit.SECONDS);
                assertNotNull(changed, "no change reported within 5 s after a restart");
            } while (changed.getControllers().size() < 2);
        }
    }
}
