package com.talbenor.orchestrator.scanner;

import com.talbenor.shared.model.TargetContextSummary;

/**
 * Notified by {@link CodebaseScanner} with the new summary after a rescan.
 */
public interface CodebaseChangeListener {

    void onCodebaseChanged(TargetContextSummary summary);
}
