/*
 * Wraps a map of file contents as a read-only view; a null map makes the constructor throw
 * NullPointerException.
 */
package com.talbenor.shared.model;

import java.util.Collections;
import java.util.Map;

public class GeneratedDiff {

    private final Map<String, String> fileContents;

    public GeneratedDiff(Map<String, String> fileContents) {
        this.fileContents = Collections.unmodifiableMap(fileContents);
    }
    
    public Map<String, String> getFileContents() { 
        return fileContents; 
    }
}
