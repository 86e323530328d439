/*
 * Collects the endpoints declared in the configured controller directories and then the Feign
 * directories into one insertion-ordered map keyed by `endpointKey`. Because controllers are
 * scanned first and insertion uses `putIfAbsent`, a controller endpoint wins over a Feign endpoint
 * with the same key.
 */
package com.zalrobex.analyzer;

import com.zalrobex.config.AppConfig;
import com.zalrobex.model.ApiEndpoint;
import com.zalrobex.parser.EndpointParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EndpointIndexBuilder {

    private final EndpointParser endpointParser = new EndpointParser();

    public Map<String, ApiEndpoint> buildIndex(Path repoRoot, AppConfig config) throws IOException {
        Map<String, ApiEndpoint> index = new LinkedHashMap<>();

        // Each configured directory is resolved against the repository root, and the raw directory
        // string is passed along to the parser as well.
        for (String dir : config.getControllerScanDirs()) {
            addEndpoints(index, endpointParser.scanControllerDirectory(repoRoot.resolve(dir), dir));
        }
        for (String dir : config.getFeignScanDirs()) {
            addEndpoints(index, endpointParser.scanFeignDirectory(repoRoot.resolve(dir), dir));
        }
        return index;
    }

    private void addEndpoints(Map<String, ApiEndpoint> index, List<ApiEndpoint> endpoints) {
        for (ApiEndpoint endpoint : endpoints) {
            // When two endpoints share a key, the first one seen is kept and later ones are
            // ignored.
            index.putIfAbsent(endpoint.endpointKey(), endpoint);
        }
    }
}
