/*
 * Reduces Java type references, given as JavaParser Type nodes or as type-name strings, to sets of
 * simple class names. Generic containers named in WRAPPER_TYPES are unwrapped recursively, so
 * List<Optional<com.x.Foo>> yields Foo, while any other generic type yields only its outer name.
 * Bounded wildcards are replaced by their bound. The LinkedHashSet results keep first-seen order
 * and drop duplicates.
 */
package com.zalrobex.parser;

import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.ReferenceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.WildcardType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class TypeNameUtils {

    // Container types whose generic arguments are unwrapped instead of the container itself
    private static final Set<String> WRAPPER_TYPES = Set.of(
            "ActionResult",
            "List",
            "PageListVO",
            "Set",
            "Collection",
            "Iterable",
            "Optional"
    );

    private TypeNameUtils() {
    }

    /**
     * A null type gives "Object". Otherwise the printed form is returned with all whitespace
     * removed, so "Map<String, Integer>" becomes "Map<String,Integer>".
     */
    public static String typeToString(Type type) {
        if (type == null) {
            return "Object";
        }
        return type.toString().replaceAll("\\s+", "");
    }

    /**
     * Drops whitespace, generic arguments and any package prefix, so "java.util.Map<K, V>" gives
     * "Map". Null or blank input gives an empty string.
     */
    public static String simpleName(String typeName) {
        if (typeName == null || typeName.isBlank()) {
            return "";
        }
        String cleaned = typeName.replaceAll("\\s+", "");
        int genericStart = cleaned.indexOf('<');
        String base = genericStart >= 0 ? cleaned.substring(0, genericStart) : cleaned;
        int dot = base.lastIndexOf('.');
        return dot >= 0 ? base.substring(dot + 1) : base;
    }

    public static Set<String> peelDirectTypeNames(Type type) {
        Set<String> result = new LinkedHashSet<>();
        collectPeelTargets(type, result);
        return result;
    }

    public static Set<String> peelDirectTypeNames(String typeName) {
        Set<String> result = new LinkedHashSet<>();
        collectPeelTargets(typeName, result);
        return result;
    }

    private static void collectPeelTargets(Type type, Set<String> result) {
        if (type == null) {
            return;
        }
        if (type.isClassOrInterfaceType()) {
            ClassOrInterfaceType classType = type.asClassOrInterfaceType();
            String name = simpleName(classType.getNameAsString());
            // A wrapper without type arguments, such as a raw List, skips this branch and is added
            // under its own name.
            if (WRAPPER_TYPES.contains(name) && classType.getTypeArguments().isPresent()) {
                for (Type arg : classType.getTypeArguments().get()) {
                    collectPeelTargets(arg, result);
                }
                return;
            }
            result.add(name);
            return;
        }
        // A bounded wildcard such as "? extends Foo" gives its bound.
        if (type.isWildcardType()) {
            WildcardType wildcard = type.asWildcardType();
            // An extends bound wins over a super bound. A bare "?" has neither and falls through
            // to the fallback below, which adds "?".
            Optional<ReferenceType> bound = wildcard.getExtendedType().or(wildcard::getSuperType);
            if (bound.isPresent()) {
                collectPeelTargets(bound.get(), result);
                return;
            }
        }

        // Any other type, such as a primitive or an array, goes by its printed text, so "String[]"
        // stays "String[]".
        result.add(simpleName(typeToString(type)));
    }

    private static void collectPeelTargets(String typeName, Set<String> result) {
        // A bounded wildcard such as "? extends Foo" gives its bound.
        String cleaned = typeName.replaceAll("\\s+", "").replaceFirst("^\\?(extends|super)", "");
        int genericStart = cleaned.indexOf('<');
        if (genericStart < 0) {
            result.add(simpleName(cleaned));
            return;
        }

        String outer = simpleName(cleaned.substring(0, genericStart));
        // Takes the text between the first '<' and the last '>', so "List<Map<A,B>>" gives
        // "Map<A,B>".
        String inner = cleaned.substring(genericStart + 1, cleaned.lastIndexOf('>'));
        if (WRAPPER_TYPES.contains(outer)) {
            for (String part : splitGenericArgs(inner)) {
                collectPeelTargets(part, result);
            }
            return;
        }

        // The arguments of a non-wrapper generic are not visited, so "Map<String,Foo>" adds only
        // "Map".
        result.add(outer);
    }

    // Splits generic arguments on commas that are not nested inside angle brackets
    private static List<String> splitGenericArgs(String inner) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        // Brackets change the depth and are still appended. "A<B,C>,D" therefore splits into
        // "A<B,C>" and "D".
        for (char ch : inner.toCharArray()) {
            if (ch == '<') {
                depth++;
            } else if (ch == '>') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parts.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        // Empty input yields an empty list.
        if (current.length() > 0) {
            parts.add(current.toString().trim());
        }
        return parts;
    }
}
