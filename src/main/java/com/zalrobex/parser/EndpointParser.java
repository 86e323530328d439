/*
 * Scans a directory tree for Spring MVC controller classes or Feign client interfaces and turns
 * each mapping-annotated method into ApiEndpoint records of HTTP method, URI, source file,
 * parameter type names and return type names. Both public scans go through scanDirectory, whose
 * scanFile reads each file, builds its relative path and appends the endpoints from
 * parseCompilationUnit to one shared list. parseCompilationUnit keeps the types that fit the mode
 * and builds the base path; parseMethod expands each mapping annotation into one endpoint per HTTP
 * method and path. Annotation values are read from the syntax tree by AnnotationValueReader,
 * without resolving constants.
 */
package com.zalrobex.parser;

import com.zalrobex.model.ApiEndpoint;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.type.Type;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * 接口扫描解析器：识别 Controller 与 Feign 接口的映射信息。
 */
public class EndpointParser {
    /**
     * Compared with the annotation name as written, so a fully qualified mapping annotation does
     * not match.
     */
    private static final Set<String> MAPPING_ANNOTATIONS = Set.of(
            "GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping", "RequestMapping");

    /**
     * RequestMapping has no entry; its verbs come from its method attribute in extractHttpMethods.
     */
    private static final Map<String, String> MAPPING_DEFAULT_METHOD = Map.of(
            "GetMapping", "GET",
            "PostMapping", "POST",
            "PutMapping", "PUT",
            "DeleteMapping", "DELETE",
            "PatchMapping", "PATCH");

    /**
     * 扫描控制器目录。
     */
    public List<ApiEndpoint> scanControllerDirectory(Path rootDir, String relativePrefix) throws IOException {
        return scanDirectory(rootDir, relativePrefix, ScanMode.CONTROLLER);
    }

    /**
     * 扫描 Feign 接口目录。
     */
    public List<ApiEndpoint> scanFeignDirectory(Path rootDir, String relativePrefix) throws IOException {
        return scanDirectory(rootDir, relativePrefix, ScanMode.FEIGN);
    }

    private List<ApiEndpoint> scanDirectory(Path rootDir, String relativePrefix, ScanMode mode) throws IOException {
        // A missing root gives an empty list rather than an exception.
        if (!Files.exists(rootDir)) {
            return List.of();
        }

        List<ApiEndpoint> endpoints = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(rootDir)) {
            // A file that cannot be read or parsed is skipped in scanFile; the scan goes on.
            paths.filter(path -> path.toString().endsWith(".java"))
                    // 忽略单文件读取异常，保证整体扫描可继续。
                    .forEach(path -> scanFile(path, rootDir, relativePrefix, mode, endpoints));
        }
        return endpoints;
    }

    private void scanFile(Path file,
                          Path rootDir,
                          String relativePrefix,
                          ScanMode mode,
                          List<ApiEndpoint> endpoints) {
        try {
            String source = Files.readString(file, StandardCharsets.UTF_8);
            String relativePath = toRelativePath(relativePrefix, rootDir, file);
            endpoints.addAll(parseCompilationUnit(source, relativePath, mode));
        } catch (IOException | ParseProblemException ignored) {
            // 聚合扫描中的单文件读取异常不拖垮整体流程。
        }
    }

    private List<ApiEndpoint> parseCompilationUnit(String source, String relativePath, ScanMode mode) {
        CompilationUnit cu = StaticJavaParser.parse(source);
        List<ApiEndpoint> endpoints = new ArrayList<>();

        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (!(type instanceof ClassOrInterfaceDeclaration declaration)) continue;
            // A controller is any class annotated RestController or Controller; a Feign client
            // must be an interface annotated FeignClient. Only top-level types are examined.
            if (mode == ScanMode.CONTROLLER && !isController(declaration)) continue;
            if (mode == ScanMode.FEIGN && !isFeignClient(declaration)) continue;

            // For Feign the client path comes before the type-level RequestMapping:
            // @FeignClient(path = "/svc") with @RequestMapping("/v1") gives /svc/v1. Controllers
            // use the RequestMapping path alone.
            String basePath = mode == ScanMode.FEIGN
                    ? joinPaths(extractFeignBasePath(declaration), extractTypeLevelPath(declaration))
                    : extractTypeLevelPath(declaration);

            for (MethodDeclaration method : declaration.getMethods()) {
                // Methods are read only from interfaces in Feign mode and only from non-interfaces
                // in controller mode, so an interface carrying RestController yields nothing.
                if (mode == ScanMode.FEIGN && declaration.isInterface()) {
                    endpoints.addAll(parseMethod(method, basePath, relativePath));
                } else if (mode == ScanMode.CONTROLLER && !declaration.isInterface()) {
                    endpoints.addAll(parseMethod(method, basePath, relativePath));
                }
            }
        }

        return endpoints;
    }

    /**
     * 解析单个方法上的映射注解，生成接口描述。
     */
    private List<ApiEndpoint> parseMethod(MethodDeclaration method, String basePath, String sourceFile) {
        List<ApiEndpoint> endpoints = new ArrayList<>();

        for (AnnotationExpr annotation : method.getAnnotations()) {
            String annName = annotation.getNameAsString();
            if (!MAPPING_ANNOTATIONS.contains(annName)) continue;

            // Never empty: with no path given it holds one empty string, so the method still maps
            // to the base path.
            List<String> subPaths = extractPaths(annotation);
            List<String> httpMethods = extractHttpMethods(annotation, annName);

            // Every verb is paired with every path: @RequestMapping(value = {"/a", "/b"}, method =
            // {RequestMethod.GET, RequestMethod.POST}) under base /api gives four endpoints, GET
            // and POST for /api/a and /api/b. Parameter and return types are rebuilt for each pair
            // with the same result.
            for (String httpMethod : httpMethods) {
                for (String subPath : subPaths) {
                    String uri = joinPaths(basePath, subPath);
                    Set<String> paramTypes = extractParamTypes(method);
                    Set<String> returnTypes = TypeNameUtils.peelDirectTypeNames(method.getType());
                    endpoints.add(new ApiEndpoint(httpMethod, uri, sourceFile, paramTypes, returnTypes));
                }
            }
        }

        return endpoints;
    }

    private Set<String> extractParamTypes(MethodDeclaration method) {
        Set<String> paramTypes = new LinkedHashSet<>();
        for (Parameter parameter : method.getParameters()) {
            Type type = parameter.getType();
            // Both the whole parameter type and the names peeled from it are recorded; the ordered
            // set drops repeats across parameters.
            paramTypes.add(TypeNameUtils.simpleName(TypeNameUtils.typeToString(type)));
            paramTypes.addAll(TypeNameUtils.peelDirectTypeNames(type));
        }
        return paramTypes;
    }

    private boolean isController(ClassOrInterfaceDeclaration declaration) {
        return declaration.getAnnotations().stream()
                .anyMatch(ann -> {
                    String name = ann.getNameAsString();
                    return "RestController".equals(name) || "Controller".equals(name);
                });
    }

    private boolean isFeignClient(ClassOrInterfaceDeclaration declaration) {
        return declaration.isInterface() && declaration.getAnnotations().stream()
                .anyMatch(ann -> "FeignClient".equals(ann.getNameAsString()));
    }

    private String extractTypeLevelPath(ClassOrInterfaceDeclaration declaration) {
        for (AnnotationExpr annotation : declaration.getAnnotations()) {
            if ("RequestMapping".equals(annotation.getNameAsString())) {
                List<String> paths = extractPaths(annotation);
                // readStringArray always returns at least one element, so the first RequestMapping
                // alone decides the result, which is empty when it has no path.
                if (!paths.isEmpty()) return paths.get(0);
            }
        }
        return "";
    }

    private String extractFeignBasePath(ClassOrInterfaceDeclaration declaration) {
        for (AnnotationExpr annotation : declaration.getAnnotations()) {
            if (!"FeignClient".equals(annotation.getNameAsString())) continue;
            // A single-member @FeignClient("x") sets value, not path, so it gives no base path;
            // here too the first FeignClient annotation decides.
            List<String> paths = AnnotationValueReader.readStringArray(annotation, "path");
            if (!paths.isEmpty()) return paths.get(0);
        }
        return "";
    }

    private List<String> extractPaths(AnnotationExpr annotation) {
        // Whichever of value or path appears first among the annotation's pairs is used.
        return AnnotationValueReader.readStringArray(annotation, "value", "path");
    }

    private List<String> extractHttpMethods(AnnotationExpr annotation, String annName) {
        if (!"RequestMapping".equals(annName)) {
            // Shortcut annotations map to their fixed verb; a RequestMapping without a method
            // attribute defaults to GET.
            return List.of(MAPPING_DEFAULT_METHOD.getOrDefault(annName, "GET"));
        }
        List<String> methods = AnnotationValueReader.readEnumArray(annotation, "method");
        if (methods.isEmpty()) {
            return List.of("GET");
        }
        return methods;
    }

    private String joinPaths(String base, String sub) {
        String normalizedBase = normalizePath(base);
        String normalizedSub = normalizePath(sub);
        // Both parts empty gives the root path /.
        if (normalizedBase.isEmpty()) return normalizedSub.isEmpty() ? "/" : normalizedSub;
        if (normalizedSub.isEmpty()) return normalizedBase;
        // Example: base api/ and sub /users normalize to /api/ and /users, join to /api//users and
        // collapse to /api/users. A trailing slash on the sub-path is kept: /api with list/ gives
        // /api/list/.
        String joined = normalizedBase + "/" + normalizedSub.substring(1);
        return joined.replaceAll("/+", "/");
    }

    private String normalizePath(String path) {
        // Null or blank becomes empty so joinPaths can tell a missing part; otherwise the path is
        // trimmed, given a leading slash and cleared of repeated slashes.
        if (path == null || path.isBlank()) return "";
        String trimmed = path.trim();
        if (!trimmed.startsWith("/")) trimmed = "/" + trimmed;
        return trimmed.replaceAll("/+", "/");
    }

    private String toRelativePath(String relativePrefix, Path rootDir, Path file) {
        // Backslashes become forward slashes so the result reads the same on Windows. With prefix
        // mod/ and file com/a/X.java under the root the result is mod/com/a/X.java.
        String relative = rootDir.relativize(file).toString().replace("\\", "/");
        if (relativePrefix == null || relativePrefix.isBlank()) return relative;
        String prefix = relativePrefix.endsWith("/") ? relativePrefix.substring(0, relativePrefix.length() - 1) : relativePrefix;
        return prefix + "/" + relative;
    }

    private enum ScanMode {
        CONTROLLER,
        FEIGN
    }

    /**
     * Reads attribute values of mapping annotations as written in source; nothing is evaluated, so
     * constants and concatenations come back as their text.
     */
    static final class AnnotationValueReader {
        private AnnotationValueReader() {
        }

        static List<String> readStringArray(AnnotationExpr annotation, String... keys) {
            NodeList<?> values = readArrayValues(annotation, keys);

            List<String> result = new ArrayList<>();
            for (Object value : values) {
                // Every double quote is removed from the expression text: "/users" becomes /users,
                // a constant BASE stays BASE, and "a" + "b" becomes a + b. Blank entries are
                // dropped.
                String text = value.toString().replace("\"", "").trim();
                if (!text.isBlank()) result.add(text);
            }

            if (result.isEmpty()) {
                result.add("");
            }
            return result;
        }

        static List<String> readEnumArray(AnnotationExpr annotation, String key) {
            NodeList<?> values = readArrayValues(annotation, key);
            List<String> result = new ArrayList<>();
            for (Object value : values) {
                String text = value.toString().trim();
                // RequestMethod.POST and a statically imported POST both become POST; the value is
                // uppercased with the root locale. An absent attribute gives an empty list.
                if (text.contains(".")) {
                    text = text.substring(text.lastIndexOf('.') + 1);
                }
                result.add(text.toUpperCase(Locale.ROOT));
            }
            return result;
        }

        private static NodeList<?> readArrayValues(AnnotationExpr annotation, String... keys) {
            // 单值注解只对应 value 属性
            if (annotation.isSingleMemberAnnotationExpr()) {
                // The single-member form @X("/a") only answers a lookup that includes value; a
                // path-only lookup gets nothing.
                if (!List.of(keys).contains("value")) {
                    return new NodeList<>();
                }
                Expression value = annotation.asSingleMemberAnnotationExpr().getMemberValue();
                // {"/a", "/b"} yields both entries; a lone expression is wrapped as a one-element
                // list.
                if (value.isArrayInitializerExpr()) {
                    return value.asArrayInitializerExpr().getValues();
                }
                return new NodeList<>(value);
            }

            if (annotation.isNormalAnnotationExpr()) {
                NodeList<MemberValuePair> pairs = annotation.asNormalAnnotationExpr().getPairs();
                // Pairs are scanned in annotation order and the first one matching any key wins. A
                // marker annotation with no attributes falls through to an empty list.
                for (MemberValuePair pair : pairs) {
                    for (String key : keys) {
                        if (pair.getNameAsString().equals(key)) {
                            if (pair.getValue().isArrayInitializerExpr()) {
                                return pair.getValue().asArrayInitializerExpr().getValues();
                            }
                            return new NodeList<>(pair.getValue());
                        }
                    }
                }
            }

            return new NodeList<>();
        }
    }
}
