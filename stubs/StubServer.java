/*
 * STAND-IN SERVER — not part of the product.
 *
 * Stands in for the outside services that sdlc talks to and that cannot be reached here: the
 * OpenAI and Anthropic chat APIs, Ollama's embedding API, Jira's REST API v2, GitHub's pull
 * request API and a notification webhook receiver. It reads and writes JSON with the Jackson in
 * the built jar; start it with
 *
 *     java -cp target/sdlc.jar stubs/StubServer.java [port]        (default port 8089)
 *
 * and point the settings at it (stubs/sdlc.properties does). Every answer is computed from the
 * request in the shape the real API gives; each request is printed as it arrives.
 */

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern JIRA = Pattern.compile("/rest/api/2/issue/([^/]+)/(comment|transitions)");
    private static final Pattern PULLS = Pattern.compile("/repos/([^/]+)/([^/]+)/pulls");
    private static final Map<String, String> TRANSITIONS = Map.of("21", "In Progress", "31", "In Review");
    private static final int EMBEDDING_DIMENSIONS = 64;

    private static final AtomicInteger counter = new AtomicInteger();
    private static final AtomicInteger pullNumbers = new AtomicInteger();
    private static final Map<String, String> issueStatus = new ConcurrentHashMap<>();
    private static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in server for LLM APIs, Ollama, Jira, GitHub and webhooks on http://localhost:" + port);
    }

    /**
     * No Authorization header is ever read, so every request is served, whereas GitHub's API
     * rejects a pull request created without credentials.
     */
    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String shortBody = body.replaceAll("\\s+", " ");
        System.out.println(method + " " + path + "  " + (shortBody.length() > 160 ? shortBody.substring(0, 160) + "…" : shortBody));
        try {
            Matcher jira = JIRA.matcher(path);
            Matcher pulls = PULLS.matcher(path);
            if (method.equals("POST") && path.endsWith("/chat/completions")) {
                send(ex, 200, openAi(asMap(Json.parse(body))));
            } else if (method.equals("POST") && path.endsWith("/messages")) {
                send(ex, 200, anthropic(asMap(Json.parse(body))));
            } else if (method.equals("POST") && path.equals("/api/embed")) {
                send(ex, 200, embed(asMap(Json.parse(body))));
            } else if (jira.matches()) {
                jira(ex, method, jira.group(1), jira.group(2), body);
            } else if (method.equals("POST") && pulls.matches()) {
                pullRequest(ex, pulls.group(1) + "/" + pulls.group(2), asMap(Json.parse(body)));
            } else if (method.equals("POST") && path.startsWith("/hooks/")) {
                send(ex, 200, "ok");
            } else {
                send(ex, 404, Json.write(Map.of("message", "Not Found: " + method + " " + path)));
            }
        } catch (RuntimeException e) {
            send(ex, 400, Json.write(Map.of("message", "Bad request: " + e.getMessage())));
        }
    }

    // ── LLM APIs ──────────────────────────────────────────────────────────────

    private static String openAi(Map<String, Object> request) {
        // Only the last user message is read, and the system messages, options and earlier turns
        // are ignored, whereas the OpenAI API answers from the whole conversation.
        String prompt = lastUserText(request);
        String reply = LlmReply.answer(prompt);
        // Usage counts whitespace-separated words of that one message and of the reply, where the
        // OpenAI API counts tokens across all messages.
        int in = words(prompt), out = words(reply);
        Map<String, Object> message = Map.of("role", "assistant", "content", reply);
        Map<String, Object> choice = Map.of("index", 0, "message", message, "finish_reason", "stop");
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", "chatcmpl-" + counter.incrementAndGet());
        response.put("object", "chat.completion");
        response.put("created", System.currentTimeMillis() / 1000);
        // The requested model name is echoed unchanged, while the OpenAI API can answer with a
        // dated snapshot name instead.
        response.put("model", request.get("model"));
        response.put("choices", List.of(choice));
        response.put("usage", Map.of("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out));
        return Json.write(response);
    }

    private static String anthropic(Map<String, Object> request) {
        String prompt = lastUserText(request);
        String reply = LlmReply.answer(prompt);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", "msg_" + counter.incrementAndGet());
        response.put("type", "message");
        response.put("role", "assistant");
        response.put("model", request.get("model"));
        response.put("content", List.of(Map.of("type", "text", "text", reply)));
        response.put("stop_reason", "end_turn");
        response.put("stop_sequence", null);
        // input_tokens is the word count of the last user message, not the tokens that Anthropic's
        // API counts over the system prompt and every message.
        response.put("usage", Map.of("input_tokens", words(prompt), "output_tokens", words(reply)));
        return Json.write(response);
    }

    /** The text of the last user message; content may be a string or a list of text parts. */
    private static String lastUserText(Map<String, Object> request) {
        String text = "";
        for (Object m : (List<?>) request.get("messages")) {
            Map<String, Object> message = asMap(m);
            if (!"user".equals(message.get("role"))) continue;
            Object content = message.get("content");
            if (content instanceof String s) {
                text = s;
            } else {
                StringBuilder sb = new StringBuilder();
                for (Object part : (List<?>) content) {
                    Object t = asMap(part).get("text");
                    if (t != null) sb.append(t);
                }
                text = sb.toString();
            }
        }
        return text;
    }

    /** One vector per input: each word adds to the dimension its hash picks; the vector is unit length. */
    private static String embed(Map<String, Object> request) {
        // Every vector has 64 entries built from word hashes, whatever model is named, while an
        // Ollama embedding's length and values depend on the model.
        Object input = request.get("input");
        List<?> inputs = input instanceof List<?> l ? l : List.of(String.valueOf(input));
        List<List<Double>> embeddings = new ArrayList<>();
        for (Object text : inputs) {
            double[] v = new double[EMBEDDING_DIMENSIONS];
            for (String w : String.valueOf(text).toLowerCase().split("[^a-z0-9]+")) {
                if (!w.isEmpty()) v[Math.floorMod(w.hashCode(), EMBEDDING_DIMENSIONS)] += 1;
            }
            double norm = 0;
            for (double d : v) norm += d * d;
            norm = norm == 0 ? 1 : Math.sqrt(norm);
            List<Double> vector = new ArrayList<>();
            for (double d : v) vector.add(d / norm);
            embeddings.add(vector);
        }
        return Json.write(Map.of("model", String.valueOf(request.get("model")), "embeddings", embeddings));
    }

    private static int words(String text) {
        String t = text.strip();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    // ── Jira, GitHub ──────────────────────────────────────────────────────────

    private static void jira(HttpExchange ex, String method, String key, String kind, String body) throws IOException {
        // Any issue key is accepted here, whereas Jira answers 404 for an issue that does not
        // exist.
        if (kind.equals("comment") && method.equals("POST")) {
            Object text = asMap(Json.parse(body)).get("body");
            if (text == null) throw new IllegalArgumentException("comment body is missing");
            send(ex, 201, Json.write(Map.of("id", String.valueOf(counter.incrementAndGet()), "body", text)));
        } else if (kind.equals("transitions") && method.equals("GET")) {
            List<Map<String, Object>> list = new ArrayList<>();
            // The same two transitions are listed for every issue, whatever its status, while Jira
            // lists only the transitions open from the issue's current status.
            TRANSITIONS.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(t ->
                    list.add(Map.of("id", t.getKey(), "name", t.getValue(), "to", Map.of("name", t.getValue()))));
            send(ex, 200, Json.write(Map.of("transitions", list)));
        } else if (kind.equals("transitions") && method.equals("POST")) {
            String id = String.valueOf(asMap(asMap(Json.parse(body)).get("transition")).get("id"));
            if (!TRANSITIONS.containsKey(id)) throw new IllegalArgumentException("no transition " + id);
            issueStatus.put(key, TRANSITIONS.get(id));
            System.out.println("  " + key + " is now " + issueStatus.get(key));
            send(ex, 204, "");
        } else {
            send(ex, 405, "");
        }
    }

    private static void pullRequest(HttpExchange ex, String repo, Map<String, Object> request) throws IOException {
        for (String field : List.of("title", "head", "base")) {
            if (request.get(field) == null) {
                send(ex, 422, Json.write(Map.of("message", "Validation Failed: " + field + " is missing")));
                return;
            }
        }
        // One counter numbers pull requests for all repositories, and the head branch is never
        // checked, while GitHub numbers per repository and rejects a head branch that does not
        // exist.
        int number = pullNumbers.incrementAndGet();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("number", number);
        response.put("html_url", "http://localhost:" + port + "/" + repo + "/pull/" + number);
        response.put("state", "open");
        response.put("title", request.get("title"));
        response.put("head", Map.of("ref", request.get("head")));
        response.put("base", Map.of("ref", request.get("base")));
        send(ex, 201, Json.write(response));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) ex.getResponseBody().write(bytes);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    // ── Replies computed from the prompt ──────────────────────────────────────

    static final class LlmReply {

        /**
         * The replies are fixed templates picked by marker phrases in the prompt, not text
         * generated by a model.
         */
        static String answer(String prompt) {
            if (prompt.contains("interpreting a Jira ticket")) return clarification(prompt);
            if (prompt.contains("generate a structured execution plan")) return plan(prompt);
            if (prompt.contains("## Operations to Implement")) return code(prompt);
            return "This stand-in answers clarification, planning and code-generation prompts; this prompt was none of them ("
                    + words(prompt) + " words).";
        }

        private static String clarification(String prompt) {
            String title = line(prompt, "Title: ");
            List<String> components = new ArrayList<>();
            for (String l : section(prompt, "Controllers:")) {
                if (l.startsWith("  - ")) components.add(l.substring(4).replaceAll(" \\[.*", ""));
            }
            String ticket = prompt.substring(0, Math.max(0, prompt.indexOf("\n\n", prompt.indexOf("## Ticket"))));
            boolean described = ticket.contains("\nDescription:");
            return "INTERPRETATION\n"
                    + "Implement \"" + title + "\" in the existing codebase"
                    + (components.isEmpty() ? "." : ", starting from " + components.get(0) + ".") + "\n\n"
                    + "AFFECTED COMPONENTS\n"
                    + (components.isEmpty() ? "- None identified\n" : "- " + String.join("\n- ", components) + "\n") + "\n"
                    + "PROPOSED APPROACH\n"
                    + "1. Add the change described by \"" + title + "\"\n"
                    + "2. Cover it with a test\n\n"
                    + "OUT OF SCOPE\n"
                    + "- Nothing excluded\n\n"
                    + "OPEN QUESTIONS\n"
                    + (described ? "- None\n" : "- The ticket has no description: what exactly should \"" + title + "\" return?\n");
        }

        private static String plan(String prompt) {
            String id = line(prompt, "ID: ");
            String title = line(prompt, "Title: ");
            String lower = title.toLowerCase();
            Map<String, Object> response = new LinkedHashMap<>();
            if (lower.contains("investigate") || lower.contains("analyse") || lower.contains("analyze")) {
                response.put("intentType", "INVESTIGATION");
                response.put("confidence", 0.8);
                response.put("analysisProposal", "Investigate \"" + title + "\": read the code named in the ticket, "
                        + "reproduce the behaviour and report findings before any change is planned.");
                return Json.write(response);
            }
            String file = null;
            for (String l : section(prompt, "## Relevant Codebase Classes")) {
                Matcher m = Pattern.compile("\\[([^\\]]+)\\]").matcher(l);
                if (m.find()) {
                    file = m.group(1);
                    break;
                }
            }
            if (file == null) {
                response.put("intentType", "ANALYSIS_REQUEST");
                response.put("confidence", 0.5);
                response.put("analysisProposal", "No relevant class was found for \"" + title + "\"; more context is needed.");
                return Json.write(response);
            }
            List<String> notes = section(prompt, "## Developer Notes");
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("intent", "Implement \"" + title + "\" in " + file);
            operation.put("affectedFiles", List.of(file));
            operation.put("rationale", file + " is the most relevant class for the ticket"
                    + (notes.isEmpty() ? "" : "; developer notes: " + String.join(" ", notes)));
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("summary", "[" + id + "] " + title);
            plan.put("operations", List.of(operation));
            plan.put("constraints", List.of());
            plan.put("validationRequirements", List.of("Project must compile after change"));
            plan.put("targetProjectPath", "");
            response.put("intentType", "EXECUTION_REQUEST");
            response.put("confidence", 0.9);
            response.put("executionPlan", plan);
            return Json.write(response);
        }

        /** Each listed file's current content plus a comment line naming its operation. */
        private static String code(String prompt) {
            Map<String, String> intents = new LinkedHashMap<>();
            String intent = "";
            for (String l : section(prompt, "## Operations to Implement")) {
                if (l.matches("\\d+\\. .*")) intent = l.substring(l.indexOf(". ") + 2);
                if (l.startsWith("   Files: ")) {
                    for (String f : l.substring(10).split(", ")) intents.putIfAbsent(f, intent);
                }
            }
            Map<String, String> files = currentContents(prompt);
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : files.entrySet()) {
                String comment = e.getKey().endsWith(".py") ? "# " : "// ";
                String current = e.getValue();
                result.put(e.getKey(), current + (current.isEmpty() || current.endsWith("\n") ? "" : "\n")
                        + comment + intents.getOrDefault(e.getKey(), "Change requested by the plan") + "\n");
            }
            return Json.write(result);
        }

        /** The "### path" blocks under "## Current File Contents": fenced content, or "" for a new file. */
        private static Map<String, String> currentContents(String prompt) {
            Map<String, String> files = new LinkedHashMap<>();
            int start = prompt.indexOf("## Current File Contents");
            int end = prompt.indexOf("\n## Instructions");
            if (start < 0 || end < start) return files;
            String[] lines = prompt.substring(start, end).split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].startsWith("### ")) continue;
                String path = lines[i].substring(4).strip();
                StringBuilder content = new StringBuilder();
                if (i + 1 < lines.length && lines[i + 1].startsWith("```")) {
                    int j = i + 2;
                    // The fence closes at the last ``` before the next file heading.
                    int close = j;
                    for (int k = j; k < lines.length && !lines[k].startsWith("### "); k++) {
                        if (lines[k].equals("```")) close = k;
                    }
                    for (int k = j; k < close; k++) content.append(lines[k]).append("\n");
                    i = close;
                }
                files.put(path, content.toString());
            }
            return files;
        }

        private static String line(String prompt, String prefix) {
            for (String l : prompt.split("\n")) {
                if (l.startsWith(prefix)) return l.substring(prefix.length()).strip();
            }
            return "";
        }

        /** The non-blank lines after a heading, up to the next "## " heading or blank line. */
        private static List<String> section(String prompt, String heading) {
            List<String> lines = new ArrayList<>();
            boolean in = false;
            for (String l : prompt.split("\n")) {
                if (in && (l.isBlank() || l.startsWith("## "))) break;
                if (in) lines.add(l);
                if (l.strip().equals(heading)) in = true;
            }
            return lines;
        }
    }

    // ── JSON ──────────────────────────────────────────────────────────────────

    /** JSON through Jackson, which target/sdlc.jar carries. */
    static final class Json {
        private static final ObjectMapper MAPPER = new ObjectMapper();

        static Object parse(String text) {
            try {
                return MAPPER.readValue(text, Object.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e.getOriginalMessage());
            }
        }

        static String write(Object o) {
            try {
                return MAPPER.writeValueAsString(o);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
