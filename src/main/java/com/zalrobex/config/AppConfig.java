/*
 * Loads the checker's settings from a YAML file: load parses the document, walks the class_check,
 * wecom and notify sections through small helpers that turn a missing or wrongly typed value into
 * a default, and the getters expose the results. Every switch defaults to true and every list to
 * empty, so an empty or partial file still yields a usable config.
 */
package com.zalrobex.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * 从 YAML 配置文件读取类检查与通知配置。
 */
public class AppConfig {

    private boolean enabled = true;
    private boolean dtoEntityConversionEnabled = true;
    private List<String> modelDirs = new ArrayList<>();
    private List<String> controllerScanDirs = new ArrayList<>();
    private List<String> feignScanDirs = new ArrayList<>();
    private List<String> conversionScanDirs = new ArrayList<>();
    private String wecomWebhookUrl = "";
    private boolean wecomEnabled = true;
    private boolean onlyOnChange = true;

    /**
     * An empty file makes SnakeYAML return null, which becomes an empty map so that every lookup
     * below falls back to its default.
     */
    public static AppConfig load(Path configPath) throws IOException {
        Yaml yaml = new Yaml();
        Map<String, Object> root;
        try (InputStream in = Files.newInputStream(configPath)) {
            root = yaml.load(in);
        }
        if (root == null) {
            root = Map.of();
        }

        AppConfig config = new AppConfig();
        Map<String, Object> classCheck = mapOrEmpty(root.get("class_check"));
        config.enabled = boolOrDefault(classCheck.get("enabled"), true);

        // The conversion switch is nested at class_check.dto_entity_conversion.enabled and stays
        // true even when class_check is absent.
        Map<String, Object> conversion = mapOrEmpty(classCheck.get("dto_entity_conversion"));
        config.dtoEntityConversionEnabled = boolOrDefault(conversion.get("enabled"), true);

        config.modelDirs = stringList(classCheck.get("model_dirs"));

        // Controller and Feign directories sit under class_check.endpoint_scan, while
        // conversion_scan is a plain list directly under class_check.
        Map<String, Object> endpointScan = mapOrEmpty(classCheck.get("endpoint_scan"));
        config.controllerScanDirs = stringList(endpointScan.get("controllers"));
        config.feignScanDirs = stringList(endpointScan.get("feign_apis"));

        config.conversionScanDirs = stringList(classCheck.get("conversion_scan"));

        Map<String, Object> wecom = mapOrEmpty(root.get("wecom"));
        config.wecomWebhookUrl = stringOrEmpty(wecom.get("webhook_url"));
        config.wecomEnabled = boolOrDefault(wecom.get("enabled"), true);

        Map<String, Object> notify = mapOrEmpty(root.get("notify"));
        config.onlyOnChange = boolOrDefault(notify.get("only_on_change"), true);

        return config;
    }

    /**
     * Any non-map value, including null or a scalar, yields an empty map; the cast assumes mapping
     * keys are strings.
     */
    private static Map<String, Object> mapOrEmpty(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return Map.of();
    }

    /**
     * A non-list value gives an empty list, null entries are dropped and other entries are
     * stringified, so an item 42 becomes "42".
     */
    private static List<String> stringList(Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Only a real Boolean counts, so enabled: "false" (quoted, hence a String) still reads as the
     * default true.
     */
    private static boolean boolOrDefault(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    private static String stringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDtoEntityConversionEnabled() {
        return dtoEntityConversionEnabled;
    }

    public List<String> getModelDirs() {
        return modelDirs;
    }

    public List<String> getControllerScanDirs() {
        return controllerScanDirs;
    }

    public List<String> getFeignScanDirs() {
        return feignScanDirs;
    }

    public List<String> getConversionScanDirs() {
        return conversionScanDirs;
    }

    public String getWecomWebhookUrl() {
        return wecomWebhookUrl;
    }

    public boolean isWecomEnabled() {
        return wecomEnabled;
    }

    public boolean isOnlyOnChange() {
        return onlyOnChange;
    }
}
