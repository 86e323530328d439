/*
 * Attaches impact information to a class change report. It builds the set of names to match: the
 * class's current name plus its old name after a rename. Reports for classes other than Entity and
 * Model are matched against the endpoint index by parameter and return types. When DTO/Entity
 * conversion is enabled, the new and old sources and the configured directories are also scanned
 * for conversion targets. Rename-only reports are left without impacts.
 */
package com.zalrobex.analyzer;

import com.zalrobex.config.AppConfig;
import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.model.ClassChangeReport;
import com.zalrobex.model.ClassType;
import com.zalrobex.parser.ConversionParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImpactAnalyzer {

    private final ConversionParser conversionParser = new ConversionParser();

    public void analyze(ClassChangeReport report, Map<String, ApiEndpoint> endpointIndex,
            AppConfig config, Path repoRoot, String newSource, String oldSource) throws IOException {
        if (report.isRenameOnly()) {
            return;
        }

        // A LinkedHashSet keeps the current name first and drops the old name if it is identical
        // or blank.
        Set<String> matchNames = namesForMatching(report);
        // Entity and Model classes are never matched against endpoints; they can still receive
        // conversion targets below.
        if (report.getClassType() != ClassType.ENTITY && report.getClassType() != ClassType.MODEL) {
            matchEndpoints(report, endpointIndex, matchNames);
        }

        if (!config.isDtoEntityConversionEnabled()) {
            return;
        }
        analyzeConversion(report, config, repoRoot, newSource, oldSource, matchNames);
    }

    private Set<String> namesForMatching(ClassChangeReport report) {
        Set<String> names = new LinkedHashSet<>();
        names.add(report.getClassName());
        if (report.getOldClassName() != null && !report.getOldClassName().isBlank()) {
            names.add(report.getOldClassName());
        }
        return names;
    }

    private void matchEndpoints(ClassChangeReport report, Map<String, ApiEndpoint> endpointIndex,
            Set<String> matchNames) {
        List<ApiEndpoint> inputImpacts = new ArrayList<>();
        List<ApiEndpoint> frontendImpacts = new ArrayList<>();

        for (ApiEndpoint endpoint : endpointIndex.values()) {
            // Matching is exact string membership. An endpoint can land in both the input list and
            // the frontend list when the class appears as a parameter type and as a return type.
            if (matchesAnyType(endpoint.getParamTypes(), matchNames)) {
                inputImpacts.add(endpoint);
            }
            if (matchesAnyType(endpoint.getReturnTypes(), matchNames)) {
                frontendImpacts.add(endpoint);
            }
        }

        // Impacts are added to the report only after the full scan, inputs first and then frontend
        // impacts.
        inputImpacts.forEach(report::addInputImpact);
        frontendImpacts.forEach(report::addFrontendImpact);
    }

    private void analyzeConversion(ClassChangeReport report, AppConfig config, Path repoRoot,
            String newSource, String oldSource, Set<String> matchNames) throws IOException {
        // Each name is looked up in the new source, the old source and each configured scan
        // directory, so the directories are walked once per name.
        for (String name : matchNames) {
            if (newSource != null && !newSource.isBlank()) {
                conversionParser.findConvertTargetsInClass(newSource, name)
                        .forEach(report::addConversionEntity);
            }
            // The old source is skipped when it equals the new one. This avoids a duplicate scan
            // in the deleted case, where both arguments hold the same text.
            if (oldSource != null && !oldSource.isBlank() && !oldSource.equals(newSource)) {
                conversionParser.findConvertTargetsInClass(oldSource, name)
                        .forEach(report::addConversionEntity);
            }
            for (String scanDir : config.getConversionScanDirs()) {
                conversionParser.findBeanUtilsTargets(repoRoot.resolve(scanDir), name)
                        .forEach(report::addConversionEntity);
            }
        }
    }

    private boolean matchesAnyType(Collection<String> types, Set<String> classNames) {
        // A null type collection counts as no match rather than an error.
        if (types == null) {
            return false;
        }
        for (String type : types) {
            if (classNames.contains(type)) {
                return true;
            }
        }
        return false;
    }
}
