package com.talbenor.orchestrator.audit;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Optional backend for persisting audit records beyond the local filesystem.
 */
public interface AuditRepository {
    /**
     * recordId is the audit file name without its .json extension.
     */
    void save(String recordId, Map<String, Object> record);
    List<Map<String, Object>> findAll();
    Optional<Map<String, Object>> findById(String recordId);
}
