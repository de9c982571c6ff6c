/*
 * Holds a plan that Jackson builds from JSON through the annotated constructor: a required
 * summary, a required non-empty list of operations, and optional constraints, validation
 * requirements and target path. The constructor validates first, then stores the lists as
 * read-only views and replaces each missing optional value with an empty one, so no getter returns
 * null.
 */
package com.talbenor.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ExecutionPlan {
    
    private final String summary;
    private final List<PlanOperation> operations;
    private final List<String> constraints;
    private final List<String> validationRequirements;
    private final String targetProjectPath;
    
    @JsonCreator
    public ExecutionPlan(
            @JsonProperty("summary") String summary,
            @JsonProperty("operations") List<PlanOperation> operations,
            @JsonProperty("constraints") List<String> constraints,
            @JsonProperty("validationRequirements") List<String> validationRequirements,
            @JsonProperty("targetProjectPath") String targetProjectPath) {

        // Blank means empty or whitespace only, so a summary of "  " is rejected just like null.
        if (summary == null || summary.isBlank()) {
            throw new IllegalArgumentException("Plan summary is required");
        }
        if (operations == null || operations.isEmpty()) {
            throw new IllegalArgumentException("Plan must contain at least one operation");
        }
        
        this.summary = summary;
        // Operations is known to be non-null and non-empty here, so unlike the optional lists
        // below it needs no empty fallback.
        this.operations = Collections.unmodifiableList(operations);
        this.constraints = constraints != null ? Collections.unmodifiableList(constraints) : Collections.emptyList();
        this.validationRequirements = validationRequirements != null ? Collections.unmodifiableList(validationRequirements) : Collections.emptyList();
        this.targetProjectPath = targetProjectPath != null ? targetProjectPath : "";
    }
    
    public String getSummary() { 
        return summary; 
    }
    
    public List<PlanOperation> getOperations() { 
        return operations; 
    }
    
    public List<String> getConstraints() { 
        return constraints; 
    }
    
    public List<String> getValidationRequirements() { 
        return validationRequirements; 
    }
    
    public String getTargetProjectPath() { 
        return targetProjectPath; 
    }
    
    public int getOperationCount() {
        return operations.size();
    }
    
    @Override
    public String toString() {
        // With two operations and summary "Add endpoint" this gives ExecutionPlan[2 operations]:
        // Add endpoint.
        return String.format("ExecutionPlan[%d operations]: %s", 
            operations.size(), summary);
    }
}
