package com.zalrobex.model;

/**
 * One parsed field of a class: its name, its type as written, and its description.
 */
public class FieldInfo {

    private final String name;
    /**
     * Kept as the source spells it, so a retyped field, such as Integer to Long, reads as a
     * different string.
     */
    private final String type;
    private final String description;

    public FieldInfo(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
