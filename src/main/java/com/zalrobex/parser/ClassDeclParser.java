/*
 * Resolves the simple and package-qualified name of a class from its Java source, falling back to
 * names taken from the file path when the source is blank, cannot be parsed or has no usable
 * declaration. resolveQualifiedClassName first gets the simple name through resolveClassName, then
 * prefers the parsed package declaration and otherwise calls inferQualifiedFromPath, which reads
 * the package from the directories after src/main/java/. Each method parses the source on its own,
 * so a qualified lookup parses it twice.
 */
package com.zalrobex.parser;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

/**
 * 解析入口类/实体类的类声明信息。
 * 默认类名来源于文件名，必要时可通过类声明覆盖。
 */
public class ClassDeclParser {

    /**
     * 从类声明中解析类名（优先使用声明，其次回退到文件名）。
     */
    public String resolveClassName(String source, String fallbackFromPath) {
        if (source == null || source.isBlank()) return fallbackFromPath;

        try {
            CompilationUnit cu = StaticJavaParser.parse(source);
            for (TypeDeclaration<?> type : cu.getTypes()) {
                if (type instanceof ClassOrInterfaceDeclaration cls) {
                    // The first top-level class or interface wins and its name is not checked
                    // against the fallback; enums, records and annotation types are passed over.
                    return cls.getNameAsString();
                }
            }
        } catch (Exception ignored) {
            // 解析异常时回退到文件名
        }
        return fallbackFromPath;
    }

    /**
     * 从类相对路径中提取类名（取文件名去掉 .java）。
     */
    public static String classNameFromPath(String path) {
        // With no slash lastIndexOf gives -1, so the whole string is kept; for a/b/Foo.java the
        // result is Foo.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        return fileName.endsWith(".java") ? fileName.substring(0, fileName.length() - 5) : fileName;
    }

    /**
     * 解析包含包名的完全限定类名。
     * 优先级：源码 package 声明 > 根据文件相对路径推断（src/main/java 下）。
     */
    public String resolveQualifiedClassName(String source, String relativePath, String fallbackClassName) {
        String simpleName = resolveClassName(source, fallbackClassName);
        if (source != null && !source.isBlank()) {
            try {
                CompilationUnit cu = StaticJavaParser.parse(source);
                String packageName = cu.getPackageDeclaration()
                        .map(p -> p.getNameAsString())
                        .orElse("");
                if (!packageName.isBlank()) {
                    return packageName + "." + simpleName;
                }
            } catch (Exception ignored) {
                // 忽略解析异常，走路径推断
            }
        }
        return inferQualifiedFromPath(relativePath, simpleName);
    }

    /**
     * 根据相对路径推断包名。约定：src/main/java 下的文件能推断 package。
     */
    public static String inferQualifiedFromPath(String relativePath, String className) {
        if (relativePath == null || relativePath.isBlank()) {
            return className;
        }
        String normalized = relativePath.replace('\\', '/');
        String marker = "src/main/java/";
        int idx = normalized.indexOf(marker);
        if (idx < 0) {
            return className;
        }
        String subPath = normalized.substring(idx + marker.length());
        int lastSlash = subPath.lastIndexOf('/');
        // Zero or -1 means there is no package directory, as for a file directly under
        // src/main/java/. For mod/src/main/java/com/a/Foo.java the sub-path is com/a/Foo.java, the
        // last slash is at 5 and the result is com.a.Foo; the class name passed in is used, not
        // the file name.
        if (lastSlash <= 0) {
            return className;
        }
        String packageName = subPath.substring(0, lastSlash).replace('/', '.');
        return packageName + "." + className;
    }
}
