package com.talbenor.planning.provider;

import com.talbenor.planning.llm.LlmPlanGenerator;
import com.talbenor.planning.rag.CodebaseIndexer;
import com.talbenor.planning.rag.RagRetriever;
import com.talbenor.shared.model.PlanProviderResult;
import com.talbenor.shared.model.PlanRequest;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;
import com.talbenor.shared.provider.PlanProvider;
import com.talbenor.shared.provider.PlanProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full RAG + LLM implementation of {@link PlanProvider}.
 *
 * <p>On first call, indexes the target codebase using {@link CodebaseIndexer}.
 * On every call, retrieves semantically relevant context for the ticket using
 * {@link RagRetriever} and passes it to {@link LlmPlanGenerator} for analysis.
 *
 * <p>Pipeline:
 * <pre>
 *   constructor(indexer, generator, maxRagResults)
 *        ↓
 *   generatePlan(PlanRequest)
 *        ↓
 *   First call: CodebaseIndexer.index() → RagRetriever created
 *   Every call:
 *     RagRetriever.retrieveAsString(ticket title + description)
 *          ↓
 *     ragContext injected into TargetContextSummary
 *          ↓
 *     LlmPlanGenerator.generate(enrichedRequest)
 *          ↓
 *     PlanProviderResult
 * </pre>
 *
 * <p>Usage:
 * <pre>
 * ChatModel model = OpenAiChatModel.builder()
 *     .apiKey(apiKey)
 *     .modelName("gpt-4o")
 *     .build();
 *
 * RagLlmPlanProvider provider = RagLlmPlanProviderFactory.create(projectPath, model);
 * PlanProviderResult result = provider.generatePlan(request);
 * </pre>
 */
public class RagLlmPlanProvider implements PlanProvider {

    private static final Logger log = LoggerFactory.getLogger(RagLlmPlanProvider.class);

    private final CodebaseIndexer indexer;
    private final LlmPlanGenerator generator;
    private final int maxRagResults;

    // RAG state — populated on first generatePlan() call
    private boolean indexed = false;
    /**
     * This is null until the first generatePlan call, and is only read after ensureIndexed has set
     * it.
     */
    private RagRetriever retriever;

    /**
     * Creates a RagLlmPlanProvider.
     *
     * <p>Codebase indexing is NOT performed here — it is deferred to the first
     * {@link #generatePlan(PlanRequest)} call so construction is fast.
     *
     * @param indexer pre-configured CodebaseIndexer — project path and embedding
     *                strategy already set
     * @param generator LlmPlanGenerator — LangChain4j chat model already configured
     * @param maxRagResults number of most similar code chunks to retrieve (typically 5)
     */
    public RagLlmPlanProvider(final CodebaseIndexer indexer,
                               final LlmPlanGenerator generator,
                               final int maxRagResults) {
        this.indexer = indexer;
        this.generator = generator;
        this.maxRagResults = maxRagResults;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Indexes codebase on first call, retrieves RAG context for every call,
     * then delegates to LlmPlanGenerator.
     */
    @Override
    public PlanProviderResult generatePlan(final PlanRequest request) throws PlanProviderException {

        // Step 1 — index codebase (once)
        ensureIndexed();

        // Step 2 — build query from ticket title + description
        final String query = buildQuery(request.getTicketDetails());

        // Step 3 — retrieve relevant code context
        final String ragContext = retriever.retrieveAsString(query);
        // Only the length is logged, keeping the retrieved code out of the log.
        log.debug("RAG context ({} chars) for ticket: {}",
                ragContext.length(), request.getTicketDetails().getId());

        // Step 4 — enrich request with RAG context
        final PlanRequest enrichedRequest = enrichWithRagContext(request, ragContext);

        // Step 5 — generate plan
        return generator.generate(enrichedRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderName() {
        return "RagLlmPlanProvider";
    }

    // ──────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Indexes the codebase on first call, does nothing on subsequent calls.
     */
    private void ensureIndexed() {
        // Indexing happens once per instance. Codebase changes after the first call are not seen
        // by later retrievals.
        if (!indexed) {
            log.info("Indexing codebase on first call...");
            indexer.index();
            // The retriever is created only after index() returns, and it uses the result limit
            // given at construction.
            retriever = indexer.createRetriever(maxRagResults);
            // The flag is set last, so if index() or createRetriever throws, the next call
            // attempts indexing again.
            indexed = true;
        }
    }

    /**
     * Builds the RAG query from the ticket — uses title as primary search term
     * and description as supporting context.
     *
     * @param ticket the ticket details
     * @return query string for semantic search
     */
    private String buildQuery(final TicketDetails ticket) {
        // Title and description are joined with one space, e.g. "Add login" and "Use JWT" give
        // "Add login Use JWT". A blank description leaves the title alone.
        String query = ticket.getTitle();
        if (!ticket.getDescription().isBlank()) {
            query = query + " " + ticket.getDescription();
        }
        return query;
    }

    /**
     * Enriches the original request with the retrieved RAG context.
     * Creates a new TargetContextSummary copy with ragContext populated.
     *
     * @param original original plan request
     * @param ragContext retrieved relevant class documents
     * @return new PlanRequest with ragContext set
     */
    private PlanRequest enrichWithRagContext(final PlanRequest original, final String ragContext) {
        final TargetContextSummary originalContext = original.getTargetContextSummary();

        // All other context fields are passed through, and any ragContext already in the original
        // is replaced.
        final TargetContextSummary enrichedContext = new TargetContextSummary(
                originalContext.getFramework(),
                originalContext.getBasePackage(),
                originalContext.getControllers(),
                originalContext.getServiceSummaries(),
                originalContext.getModelClasses(),
                ragContext  // inject retrieved context
        );

        // Only ticket details, context and developer notes are set on the new request.
        return PlanRequest.builder()
                .ticketDetails(original.getTicketDetails())
                .targetContextSummary(enrichedContext)
                .developerNotes(original.getDeveloperNotes())
                .build();
    }
}
