/*
 * Carries an execution plan, file contents keyed by string, and a target context summary together;
 * plan and context are stored unchecked and may be null, while the map is wrapped read-only and
 * must not be null.
 */
package com.talbenor.shared.model;

import java.util.Collections;
import java.util.Map;

public class CodeGenRequest {

    private final ExecutionPlan plan;
    private final Map<String, String> fileContents;

    private final TargetContextSummary context;

    public CodeGenRequest(ExecutionPlan plan, Map<String, String> fileContents, TargetContextSummary context) {
        this.plan         = plan;
        this.fileContents = Collections.unmodifiableMap(fileContents);
        this.context      = context;
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public Map<String, String> getFileContents() {
        return fileContents;
    }

    public TargetContextSummary getContext() {
        return context;
    }
    
}
