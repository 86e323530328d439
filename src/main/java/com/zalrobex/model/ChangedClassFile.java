/*
 * Describes one changed class source file: its current path, its status, its class name and its
 * detected type, plus the previous path and name when these are set. pathForOldCommit chooses the
 * path from which the pre-change content is read.
 */
package com.zalrobex.model;

public class ChangedClassFile {

    public enum ChangeStatus {
        MODIFIED,
        DELETED,
        RENAMED
    }

    /** 变更后的相对路径（新路径）。 */
    private final String relativePath;

    /** 变更前的相对路径（仅 RENAMED 时有值）。 */
    private final String oldRelativePath;

    private final ChangeStatus status;
    /** 变更后的类名（新类名）。 */
    private final String className;

    /** 变更前的类名（仅 RENAMED 时有值）。 */
    private final String oldClassName;

    private final ClassType classType;

    /**
     * Short form for files that keep their path and name: the old path and old class name stay
     * null, so pathForOldCommit falls back to relativePath.
     */
    public ChangedClassFile(String relativePath, ChangeStatus status, String className, ClassType classType) {
        this(relativePath, null, status, className, null, classType);
    }

    public ChangedClassFile(String relativePath, String oldRelativePath, ChangeStatus status,
                            String className, String oldClassName, ClassType classType) {
        this.relativePath = relativePath;
        this.oldRelativePath = oldRelativePath;
        this.status = status;
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getOldRelativePath() {
        return oldRelativePath;
    }

    /** 获取用于读取旧内容的路径（RENAMED 用旧路径，其他用当前路径）。 */
    public String pathForOldCommit() {
        // Any non-null old path wins, whatever the status. For example, old "a/FooDto.java" and
        // new "b/FooDto.java" return "a/FooDto.java".
        return oldRelativePath != null ? oldRelativePath : relativePath;
    }

    public ChangeStatus getStatus() {
        return status;
    }

    public String getClassName() {
        return className;
    }

    public String getOldClassName() {
        return oldClassName;
    }

    public ClassType getClassType() {
        return classType;
    }
}
