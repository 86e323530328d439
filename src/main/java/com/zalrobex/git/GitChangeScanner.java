/*
 * Lists the Java classes that changed between two commits by running git diff --name-status in the
 * repository and classifying each line. Git-reported renames and in-place modifications are built
 * at once, while additions are queued per parent directory and class type and deletions are
 * collected. pairDeleteAndAdd then turns a deletion plus an addition of the same type in the same
 * directory into a rename. Class names come from the source at the relevant commit, read through
 * git show, with the path-derived name as fallback.
 */
package com.zalrobex.git;

import com.zalrobex.model.ChangedClassFile;
import com.zalrobex.model.ClassType;
import com.zalrobex.parser.ClassDeclParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 扫描 Git 提交区间内变更的类文件。
 */
public class GitChangeScanner {

    private final Path repoRoot;
    private final ClassDeclParser classDeclParser = new ClassDeclParser();

    public GitChangeScanner(Path repoRoot) {
        this.repoRoot = repoRoot;
    }

    /**
     * The result holds git renames and modifications in diff order, then paired renames, then
     * unpaired deletions. Lines look like "M\tsrc/a/Foo.java" or "R087\told.java\tnew.java", and
     * lines with fewer than two columns are skipped.
     */
    public List<ChangedClassFile> scanChangedClasses(String oldSha, String newSha) throws IOException {
        List<String> lines = runGit("diff", "--name-status", oldSha, newSha);
        List<ChangedClassFile> deletions = new ArrayList<>();
        Map<String, PendingAdd> additionsByParent = new LinkedHashMap<>();
        List<ChangedClassFile> result = new ArrayList<>();

        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.split("\t");
            if (parts.length < 2) {
                continue;
            }
            String status = parts[0].trim();

            // The rename status carries a similarity score such as R087, hence startsWith; the old
            // path is the second column and the new path is the third.
            if (status.startsWith("R") && parts.length >= 3) {
                ChangedClassFile renamed = buildRenamed(parts[1], parts[2], oldSha, newSha);
                if (renamed != null) {
                    result.add(renamed);
                }
                continue;
            }

            // For other lines the path is the last column, and files whose path-derived name maps
            // to no ClassType are ignored.
            String path = normalizePath(parts[parts.length - 1]);
            if (!path.endsWith(".java")) {
                continue;
            }
            String fallbackName = ClassDeclParser.classNameFromPath(path);
            ClassType classType = ClassType.fromClassName(fallbackName);
            if (classType == null) {
                continue;
            }

            // Additions are not reported here; they wait, keyed by parent directory, until every
            // deletion in the diff has been seen.
            if (status.equals("A")) {
                String newSource = readFileAtCommit(newSha, path);
                String className = classDeclParser.resolveClassName(newSource, fallbackName);
                additionsByParent
                        .computeIfAbsent(parentDir(path), k -> new PendingAdd())
                        .add(path, className, classType, newSource);
            } else if (status.equals("D")) {
                String oldSource = readFileAtCommit(oldSha, path);
                String className = classDeclParser.resolveClassName(oldSource, fallbackName);
                deletions.add(new ChangedClassFile(path, ChangedClassFile.ChangeStatus.DELETED,
                        className, classType));
            } else if (status.startsWith("M")) {
                ChangedClassFile modified = buildModified(path, oldSha, newSha, fallbackName, classType);
                if (modified != null) {
                    result.add(modified);
                }
            }
        }

        // This runs after the loop because a deletion can come before or after its matching
        // addition; it strips paired entries from deletions, so only the rest are appended.
        pairDeleteAndAdd(deletions, additionsByParent, oldSha, result);
        result.addAll(deletions);
        return result;
    }

    /**
     * The type comes from the new name, or from the old one if the new name maps to none. The
     * method returns null when neither maps or either path is not Java, and the caller then skips
     * the line.
     */
    private ChangedClassFile buildRenamed(String oldPathRaw, String newPathRaw,
                                          String oldSha, String newSha) throws IOException {
        String oldPath = normalizePath(oldPathRaw);
        String newPath = normalizePath(newPathRaw);
        if (!oldPath.endsWith(".java") || !newPath.endsWith(".java")) {
            return null;
        }
        String oldFallback = ClassDeclParser.classNameFromPath(oldPath);
        String newFallback = ClassDeclParser.classNameFromPath(newPath);
        ClassType classType = ClassType.fromClassName(newFallback);
        if (classType == null) {
            classType = ClassType.fromClassName(oldFallback);
        }
        if (classType == null) {
            return null;
        }

        String oldSource = readFileAtCommit(oldSha, oldPath);
        String newSource = readFileAtCommit(newSha, newPath);
        String oldClassName = classDeclParser.resolveClassName(oldSource, oldFallback);
        String newClassName = classDeclParser.resolveClassName(newSource, newFallback);
        return new ChangedClassFile(newPath, oldPath, ChangedClassFile.ChangeStatus.RENAMED,
                newClassName, oldClassName, classType);
    }

    /**
     * An empty copy at the commit falls back to the working-tree file. If the resolved class name
     * changed inside the same file, the entry is RENAMED with equal old and new paths.
     */
    private ChangedClassFile buildModified(String path, String oldSha, String newSha,
                                           String fallbackName, ClassType classType) throws IOException {
        String oldSource = readFileAtCommit(oldSha, path);
        String newSource = readFileAtCommit(newSha, path);
        if (newSource == null || newSource.isBlank()) {
            newSource = readFileAtHead(path);
        }
        String oldClassName = classDeclParser.resolveClassName(oldSource, fallbackName);
        String newClassName = classDeclParser.resolveClassName(newSource, fallbackName);
        if (oldClassName.equals(newClassName)) {
            return new ChangedClassFile(path, ChangedClassFile.ChangeStatus.MODIFIED, newClassName, classType);
        }
        return new ChangedClassFile(path, path, ChangedClassFile.ChangeStatus.RENAMED,
                newClassName, oldClassName, classType);
    }

    /**
     * Each deletion takes the earliest queued addition of its own type in its directory, so
     * deleting src/a/OldX.java and adding src/a/NewX.java of the same type gives one RENAMED entry
     * from the old path to the new. The deletions list is rewritten in place to hold only the
     * unmatched entries.
     */
    private void pairDeleteAndAdd(List<ChangedClassFile> deletions,
                                  Map<String, PendingAdd> additionsByParent,
                                  String oldSha,
                                  List<ChangedClassFile> result) throws IOException {
        List<ChangedClassFile> unpaired = new ArrayList<>();
        for (ChangedClassFile deleted : deletions) {
            String parent = parentDir(deleted.getRelativePath());
            PendingAdd pending = additionsByParent.get(parent);
            if (pending == null || pending.isEmpty()) {
                unpaired.add(deleted);
                continue;
            }
            PendingAdd.Candidate candidate = pending.poll(deleted.getClassType());
            if (candidate == null) {
                unpaired.add(deleted);
                continue;
            }
            String oldSource = readFileAtCommit(oldSha, deleted.getRelativePath());
            String oldClassName = classDeclParser.resolveClassName(oldSource, deleted.getClassName());
            result.add(new ChangedClassFile(candidate.path(), deleted.getRelativePath(),
                    ChangedClassFile.ChangeStatus.RENAMED, candidate.className(), oldClassName,
                    deleted.getClassType()));
        }
        deletions.clear();
        deletions.addAll(unpaired);
    }

    /**
     * "src/a/Foo.java" gives "src/a", and a top-level file gives ""; paths must already use
     * forward slashes.
     */
    private static String parentDir(String path) {
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(0, idx) : "";
    }

    /**
     * Because stderr is merged into the output, a file absent at the commit can return git's error
     * text; a lone fatal: line, like empty output, becomes "". Lines are rejoined with \n,
     * dropping the trailing newline.
     */
    public String readFileAtCommit(String commitSha, String relativePath) throws IOException {
        List<String> lines = runGit("show", commitSha + ":" + relativePath);
        if (lines.isEmpty()) {
            return "";
        }
        if (lines.size() == 1 && lines.get(0).startsWith("fatal:")) {
            return "";
        }
        return String.join("\n", lines);
    }

    /**
     * Reads the file in the working tree under repoRoot rather than any commit, and returns null
     * if the file does not exist.
     */
    public String readFileAtHead(String relativePath) throws IOException {
        Path file = repoRoot.resolve(relativePath);
        if (!Files.exists(file)) {
            return null;
        }
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Stderr is merged and the output is read to the end before waitFor, so the child cannot stall
     * on an unread pipe and the error text is kept for the exception message.
     */
    private List<String> runGit(String... args) throws IOException {
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = repoRoot.toString();
        System.arraycopy(args, 0, command, 3, args.length);

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        List<String> output = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        }
        try {
            int exitCode = process.waitFor();
            // A failing git show whose text is recognised as benign returns its output instead of
            // throwing.
            if (exitCode != 0 && !isBenignGitShowFailure(args, output)) {
                throw new IOException("git 命令失败: " + String.join(" ", command) + "\n"
                        + String.join("\n", output));
            }
            return output;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("git 命令被中断", e);
        }
    }

    /**
     * Applies only to show: the lowercased output is matched against messages for a missing path
     * or an unknown object.
     */
    private boolean isBenignGitShowFailure(String[] args, List<String> output) {
        if (args.length == 0 || !"show".equals(args[0])) {
            return false;
        }
        String joined = String.join("\n", output).toLowerCase(Locale.ROOT);
        return joined.contains("exists on disk")
                || joined.contains("bad object")
                || (joined.contains("path") && joined.contains("does not exist"));
    }

    /**
     * Backslashes become forward slashes, so the .java check and parentDir treat every path the
     * same way.
     */
    private String normalizePath(String path) {
        return path.replace("\\", "/");
    }

    /**
     * 待配对的新增文件（按父目录 + 类型暂存）。
     */
    private static final class PendingAdd {

        private final Map<ClassType, List<Candidate>> byType = new HashMap<>();

        void add(String path, String className, ClassType classType, String source) {
            byType.computeIfAbsent(classType, k -> new ArrayList<>())
                    .add(new Candidate(path, className));
        }

        boolean isEmpty() {
            return byType.values().stream().allMatch(List::isEmpty);
        }

        /**
         * Removes the oldest candidate of the type, in diff order, so each addition pairs with at
         * most one deletion; returns null if none is left.
         */
        Candidate poll(ClassType classType) {
            List<Candidate> list = byType.get(classType);
            if (list == null || list.isEmpty()) {
                return null;
            }
            return list.remove(0);
        }

        /**
         * Holds the path and resolved class name of an added file, used as the new side of a
         * paired rename.
         */
        private static final class Candidate {
            private final String path;
            private final String className;

            private Candidate(String path, String className) {
                this.path = path;
                this.className = className;
            }

            private String path() {
                return path;
            }

            private String className() {
                return className;
            }
        }
    }
}
