/*
 * Maps a class name to one of four categories by its suffix. Each category carries a short label
 * that the notification header shows.
 */
package com.zalrobex.model;

public enum ClassType {
    DTO("Dto"),
    VO("Vo"),
    ENTITY("Entity"),
    MODEL("Model");

    private final String label;

    ClassType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Suffixes are checked in order and are case-sensitive: "UserVO" and "UserVo" both give VO,
     * while "UserDTO" matches nothing and returns null.
     */
    public static ClassType fromClassName(String className) {
        if (className.endsWith("Dto")) {
            return DTO;
        }
        if (className.endsWith("VO")) {
            return VO;
        }
        if (className.endsWith("Vo")) {
            return VO;
        }
        if (className.endsWith("Entity")) {
            return ENTITY;
        }
        if (className.endsWith("Model")) {
            return MODEL;
        }
        return null;
    }

    public boolean isTargetSuffix(String className) {
        return fromClassName(className) == this;
    }
}
