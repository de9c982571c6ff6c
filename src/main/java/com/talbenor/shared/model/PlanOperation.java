/*
 * Describes one plan step, built by Jackson from JSON: a required intent, the files it affects and
 * a rationale, with a missing file list or rationale replaced by an empty value.
 */
package com.talbenor.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class PlanOperation {
    
    private final String intent;
    private final List<String> affectedFiles;
    private final String rationale;
    
    @JsonCreator
    public PlanOperation(
            @JsonProperty("intent") String intent,
            @JsonProperty("affectedFiles") List<String> affectedFiles,
            @JsonProperty("rationale") String rationale) {
        // Null and whitespace-only intents are both rejected, so getIntent always returns visible
        // text.
        if (intent == null || intent.isBlank()) {
            throw new IllegalArgumentException("Operation intent is required");
        }
        this.intent = intent;
        this.affectedFiles = affectedFiles != null ? Collections.unmodifiableList(affectedFiles) : Collections.emptyList();
        this.rationale = rationale != null ? rationale : "";
    }
    
    public String getIntent() { 
        return intent; 
    }
    
    public List<String> getAffectedFiles() { 
        return affectedFiles; 
    }
    
    public String getRationale() { 
        return rationale; 
    }
    
    @Override
    public String toString() {
        // With intent "Add field" and affected files [A.java] this gives Add field (affects:
        // [A.java]).
        return String.format("%s (affects: %s)", intent, affectedFiles);
    }
}
