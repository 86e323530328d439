/*
 * Classifies how a changed class differs: deleted, fields changed, renamed, or both.
 */
package com.zalrobex.model;

public enum ClassChangeKind {
    DELETED,
    FIELDS_ONLY,
    RENAME_ONLY,
    RENAME_AND_FIELDS
}
