/*
 * Collects what is known about one changed class for a notification: its identity, its change
 * kind, its field changes, and the endpoints and entity names it affects. The add methods fill the
 * three impact lists without duplicates and keep first-insertion order. The notifier reads these
 * lists through the getters to render its sections.
 */
package com.zalrobex.model;

import java.util.ArrayList;
import java.util.List;

public class ClassChangeReport {

    private final String className;
    private final String oldClassName;
    private final ClassType classType;
    private final ClassChangeKind changeKind;
    private final String sourceFile;
    private final List<FieldChange> fieldChanges = new ArrayList<>();
    private final List<ApiEndpoint> inputImpactEndpoints = new ArrayList<>();
    private final List<String> conversionEntities = new ArrayList<>();
    private final List<ApiEndpoint> frontendImpactEndpoints = new ArrayList<>();
    /**
     * Lets the notifier tell "not checked" apart from "no conversion impact".
     */
    private final boolean conversionCheckEnabled;

    public ClassChangeReport(String className, String oldClassName, ClassType classType,
                             ClassChangeKind changeKind, String sourceFile,
                             boolean conversionCheckEnabled) {
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
        this.changeKind = changeKind;
        this.sourceFile = sourceFile;
        this.conversionCheckEnabled = conversionCheckEnabled;
    }

    public String getClassName() {
        return className;
    }

    public String getOldClassName() {
        return oldClassName;
    }

    /**
     * An old name equal to the current name does not count as a rename, whatever the change kind
     * is.
     */
    public boolean isRenamed() {
        return oldClassName != null && !oldClassName.equals(className);
    }

    public boolean isRenameOnly() {
        return changeKind == ClassChangeKind.RENAME_ONLY;
    }

    public ClassType getClassType() {
        return classType;
    }

    public ClassChangeKind getChangeKind() {
        return changeKind;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public boolean isDeleted() {
        return changeKind == ClassChangeKind.DELETED;
    }

    public List<FieldChange> getFieldChanges() {
        return fieldChanges;
    }

    public List<ApiEndpoint> getInputImpactEndpoints() {
        return inputImpactEndpoints;
    }

    public List<String> getConversionEntities() {
        return conversionEntities;
    }

    public List<ApiEndpoint> getFrontendImpactEndpoints() {
        return frontendImpactEndpoints;
    }

    public boolean isConversionCheckEnabled() {
        return conversionCheckEnabled;
    }

    public void addFieldChange(FieldChange change) {
        fieldChanges.add(change);
    }

    public void addInputImpact(ApiEndpoint endpoint) {
        // Endpoints are unique by method plus URI. A later endpoint with the same key but
        // different type sets is dropped, and the first one is kept. The scan is linear in the
        // size of the list.
        if (inputImpactEndpoints.stream().noneMatch(e -> e.endpointKey().equals(endpoint.endpointKey()))) {
            inputImpactEndpoints.add(endpoint);
        }
    }

    public void addConversionEntity(String entityName) {
        // Exact string match; a repeated name is ignored.
        if (!conversionEntities.contains(entityName)) {
            conversionEntities.add(entityName);
        }
    }

    public void addFrontendImpact(ApiEndpoint endpoint) {
        // Same key-based deduplication as the request list, but kept separate, so one endpoint may
        // appear in both lists.
        if (frontendImpactEndpoints.stream().noneMatch(e -> e.endpointKey().equals(endpoint.endpointKey()))) {
            frontendImpactEndpoints.add(endpoint);
        }
    }
}
