/*
 * Immutable record of one field difference, built only through three factory methods that take
 * name, description and type from FieldInfo. The kind decides which slots are filled: an added
 * field has only a new type, a removed field only an old type, and a modified field both, plus a
 * free-text detail.
 */
package com.zalrobex.model;

public class FieldChange {

    public enum ChangeKind {
        ADDED,
        REMOVED,
        MODIFIED
    }

    private final ChangeKind kind;
    private final String fieldName;
    private final String description;
    private final String oldType;
    private final String newType;
    private final String oldDescription;
    private final String detail;

    private FieldChange(ChangeKind kind, String fieldName, String description,
                        String oldType, String newType, String oldDescription, String detail) {
        this.kind = kind;
        this.fieldName = fieldName;
        this.description = description;
        this.oldType = oldType;
        this.newType = newType;
        this.oldDescription = oldDescription;
        this.detail = detail;
    }

    public static FieldChange added(FieldInfo field) {
        return new FieldChange(ChangeKind.ADDED, field.getName(), field.getDescription(),
                null, field.getType(), null, null);
    }

    public static FieldChange removed(FieldInfo field) {
        // The removed field's description fills both description and oldDescription, so a reader
        // that shows description still has text for removals.
        return new FieldChange(ChangeKind.REMOVED, field.getName(), field.getDescription(),
                field.getType(), null, field.getDescription(), null);
    }

    public static FieldChange modified(FieldInfo oldField, FieldInfo newField, String detail) {
        // The name and current description come from the new field. The detail is stored as given;
        // the notifier splits it on an arrow to colour the old and new types.
        return new FieldChange(ChangeKind.MODIFIED, newField.getName(), newField.getDescription(),
                oldField.getType(), newField.getType(), oldField.getDescription(), detail);
    }

    public ChangeKind getKind() {
        return kind;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDescription() {
        return description;
    }

    public String getOldType() {
        return oldType;
    }

    public String getNewType() {
        return newType;
    }

    public String getOldDescription() {
        return oldDescription;
    }

    public String getDetail() {
        return detail;
    }
}
