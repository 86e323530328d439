/*
 * Turns the list of changed class files between two commits into change reports. For each file it
 * reads the old and new source through the shared `GitChangeScanner`, resolves both class names,
 * parses and diffs the fields, and classifies the change. A deleted file always yields a report
 * without a field diff. A file whose name and fields are unchanged yields nothing. Every report
 * that is produced is handed to `ImpactAnalyzer` to attach the affected endpoints and conversion
 * targets. The parser and engine instances are created once per analyzer and reused for every
 * file.
 */
package com.zalrobex.analyzer;

import com.zalrobex.config.AppConfig;
import com.zalrobex.git.GitChangeScanner;
import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.model.ChangedClassFile;
import com.zalrobex.model.ClassChangeKind;
import com.zalrobex.model.ClassChangeReport;
import com.zalrobex.model.FieldChange;
import com.zalrobex.model.FieldInfo;
import com.zalrobex.parser.ClassDeclParser;
import com.zalrobex.parser.ClassFieldParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassChangeAnalyzer {

    private final GitChangeScanner gitScanner;
    private final ClassFieldParser classFieldParser = new ClassFieldParser();
    private final FieldDiffEngine fieldDiffEngine = new FieldDiffEngine();
    private final ImpactAnalyzer impactAnalyzer = new ImpactAnalyzer();
    private final ClassDeclParser classDeclParser = new ClassDeclParser();

    public ClassChangeAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    public List<ClassChangeReport> analyze(Path repoRoot, AppConfig config,
            String oldSha, String newSha, Map<String, ApiEndpoint> endpointIndex)
            throws IOException {
        // Reports keep the order in which the scanner returns the changed files.
        List<ChangedClassFile> changedFiles = gitScanner.scanChangedClasses(oldSha, newSha);
        List<ClassChangeReport> reports = new ArrayList<>();

        for (ChangedClassFile changedFile : changedFiles) {
            // Deleted files skip the field diff, because no new source exists to compare against.
            if (changedFile.getStatus() == ChangedClassFile.ChangeStatus.DELETED) {
                reports.add(analyzeDeleted(changedFile, config, repoRoot, oldSha, endpointIndex));
                continue;
            }

            ClassChangeReport report = analyzeModifiedOrRenamed(changedFile, config, repoRoot,
                    oldSha, newSha, endpointIndex);
            if (report != null) {
                reports.add(report);
            }
        }
        return reports;
    }

    private ClassChangeReport analyzeDeleted(ChangedClassFile changedFile, AppConfig config,
            Path repoRoot, String oldSha, Map<String, ApiEndpoint> endpointIndex) throws IOException {
        String path = changedFile.getRelativePath();
        // Only the old commit is read. The old source is passed as both the new and the old
        // source, so `ImpactAnalyzer`'s equality check scans it only once.
        String oldSource = gitScanner.readFileAtCommit(oldSha, path);
        ClassChangeReport report = new ClassChangeReport(
                changedFile.getClassName(),
                null,
                changedFile.getClassType(),
                ClassChangeKind.DELETED,
                path,
                config.isDtoEntityConversionEnabled());

        impactAnalyzer.analyze(report, endpointIndex, config, repoRoot, oldSource, oldSource);
        return report;
    }

    private ClassChangeReport analyzeModifiedOrRenamed(ChangedClassFile changedFile, AppConfig config,
            Path repoRoot, String oldSha, String newSha, Map<String, ApiEndpoint> endpointIndex)
            throws IOException {
        // Renamed files are read from their previous path at the old commit and from their current
        // path at the new commit.
        String oldPath = changedFile.pathForOldCommit();
        String newPath = changedFile.getRelativePath();
        String oldSource = gitScanner.readFileAtCommit(oldSha, oldPath);
        String newSource = gitScanner.readFileAtCommit(newSha, newPath);
        // If reading at the new commit yields null or blank text, the working copy at HEAD is read
        // instead.
        if (newSource == null || newSource.isBlank()) {
            newSource = gitScanner.readFileAtHead(newPath);
        }

        // Names derived from the file paths are the fallback that `resolveClassName` gets when it
        // cannot take a name from the source.
        String oldFallback = ClassDeclParser.classNameFromPath(oldPath);
        String newFallback = ClassDeclParser.classNameFromPath(newPath);
        // An old class name that the scanner already supplies wins over parsing the old source.
        String oldClassName = changedFile.getOldClassName() != null
                ? changedFile.getOldClassName()
                : classDeclParser.resolveClassName(oldSource, oldFallback);
        String newClassName = classDeclParser.resolveClassName(newSource, newFallback);

        List<FieldInfo> oldFields = classFieldParser.parseFields(oldSource, oldClassName);
        List<FieldInfo> newFields = classFieldParser.parseFields(newSource, newClassName);
        List<FieldChange> fieldChanges = fieldDiffEngine.diff(oldFields, newFields);

        // Example: OrderVo renamed to OrderDto with no field edits gives RENAME_ONLY; the same
        // rename with an added field gives RENAME_AND_FIELDS; an unchanged name with no field
        // changes returns null and the file is dropped; an unchanged name with field changes gives
        // FIELDS_ONLY.
        boolean renamed = !oldClassName.equals(newClassName);
        ClassChangeKind changeKind;
        if (renamed && fieldChanges.isEmpty()) {
            changeKind = ClassChangeKind.RENAME_ONLY;
        } else if (renamed) {
            changeKind = ClassChangeKind.RENAME_AND_FIELDS;
        } else if (fieldChanges.isEmpty()) {
            return null;
        } else {
            changeKind = ClassChangeKind.FIELDS_ONLY;
        }

        // The report is keyed by the new name and path. The old name is stored only when a rename
        // happened, and `ImpactAnalyzer` uses it as a second name to match.
        ClassChangeReport report = new ClassChangeReport(
                newClassName,
                renamed ? oldClassName : null,
                changedFile.getClassType(),
                changeKind,
                newPath,
                config.isDtoEntityConversionEnabled());

        // Field changes are added before impact analysis. Rename-only reports have none, and the
        // impact analyzer returns immediately for them.
        fieldChanges.forEach(report::addFieldChange);
        impactAnalyzer.analyze(report, endpointIndex, config, repoRoot, newSource, oldSource);
        return report;
    }
}
