/*
 * Lists the fields of one class in a Java source as FieldInfo records of name, type text and
 * description. parseFields parses the source, findClass picks the target class, parseClassFields
 * walks its field declarations, and extractFieldLabel chooses each description from Schema, then
 * ApiModelProperty, then the Javadoc text.
 */
package com.zalrobex.parser;

import com.zalrobex.model.FieldInfo;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 上送/返回实体的字段解析：按目标类解析字段并提取字段描述。
 */
public class ClassFieldParser {

    /**
     * 解析指定实体类的字段列表。
     *
     * @param source            解析入口类源码
     * @param expectedClassName 期望的目标类名（可为空，为空或未匹配时取第一个类）
     */
    public List<FieldInfo> parseFields(String source, String expectedClassName) {
        if (source == null || source.isBlank()) return List.of();

        // Invalid source is not caught here; the parse exception reaches the caller.
        CompilationUnit cu = StaticJavaParser.parse(source);
        ClassOrInterfaceDeclaration classDecl = findClass(cu, expectedClassName);
        if (classDecl == null) return List.of();

        return parseClassFields(classDecl);
    }

    /**
     * Two passes over the top-level types: an exact name match first, then the first class or
     * interface. The second pass also runs when a name was given but not found, so fields of a
     * different class can be returned.
     */
    private ClassOrInterfaceDeclaration findClass(CompilationUnit cu, String expectedClassName) {
        if (expectedClassName != null && !expectedClassName.isBlank()) {
            for (TypeDeclaration<?> type : cu.getTypes()) {
                if (type instanceof ClassOrInterfaceDeclaration cls) {
                    if (cls.getNameAsString().equals(expectedClassName)) {
                        return cls;
                    }
                }
            }
        }

        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (type instanceof ClassOrInterfaceDeclaration cls) {
                return cls;
            }
        }
        return null;
    }

    private List<FieldInfo> parseClassFields(ClassOrInterfaceDeclaration classDecl) {
        // Keyed by field name and kept in declaration order; a repeated name would replace the
        // value but keep its first position.
        Map<String, FieldInfo> fields = new LinkedHashMap<>();

        for (FieldDeclaration fieldDecl : classDecl.getFields()) {
            // Only fields that are both static and final are dropped; static non-final fields and
            // instance final fields stay.
            if (fieldDecl.isStatic() && fieldDecl.isFinal()) continue;
            // Type and description are worked out once per declaration and shared by every
            // variable in it, so private String a, b; gives two entries with the same type and
            // label.
            String type = TypeNameUtils.typeToString(fieldDecl.getElementType());
            String description = extractFieldLabel(fieldDecl);

            for (VariableDeclarator variable : fieldDecl.getVariables()) {
                fields.put(variable.getNameAsString(), new FieldInfo(
                        variable.getNameAsString(),
                        type,
                        description));
            }
        }

        return new ArrayList<>(fields.values());
    }

    /**
     * 从注解和 Javadoc 中提取字段描述。
     * 优先级：@Schema(description) > @ApiModelProperty(value) > Javadoc。
     */
    String extractFieldLabel(FieldDeclaration fieldDecl) {
        // A non-empty Schema description wins in any annotation order; the first non-empty
        // ApiModelProperty value is kept until the loop ends. Names are compared unqualified.
        String apiModelValue = "";
        for (AnnotationExpr annotation : fieldDecl.getAnnotations()) {
            String annName = annotation.getNameAsString();
            if ("Schema".equals(annName)) {
                String description = readAnnotationStringValue(annotation, "description");
                if (!description.isEmpty()) {
                    return description;
                }
            }
            if ("ApiModelProperty".equals(annName) && apiModelValue.isEmpty()) {
                apiModelValue = readAnnotationStringValue(annotation, "value");
            }
        }
        return apiModelValue.isEmpty() ? extractJavadoc(fieldDecl) : apiModelValue;
    }

    private String readAnnotationStringValue(AnnotationExpr annotation, String attributeName) {
        if (annotation.isNormalAnnotationExpr()) {
            NormalAnnotationExpr normal = annotation.asNormalAnnotationExpr();
            for (MemberValuePair pair : normal.getPairs()) {
                if (pair.getNameAsString().equals(attributeName)) {
                    return literalString(pair.getValue());
                }
            }
        } else if (annotation.isSingleMemberAnnotationExpr()) {
            SingleMemberAnnotationExpr single = annotation.asSingleMemberAnnotationExpr();
            if ("value".equals(attributeName) || "description".equals(attributeName)) {
                return literalString(single.getMemberValue());
            }
        }
        return "";
    }

    private String literalString(Expression expression) {
        // Only a plain string literal counts; a constant, a concatenation or any other expression
        // gives an empty string, which lets the next source of the label be tried.
        if (expression.isStringLiteralExpr()) {
            return expression.asStringLiteralExpr().getValue().trim();
        }
        return "";
    }

    private String extractJavadoc(FieldDeclaration fieldDecl) {
        Optional<JavadocComment> javadoc = fieldDecl.getJavadocComment();
        if (javadoc.isEmpty()) {
            return "";
        }
        // Only the main description is used, so block tags such as @param are left out; line
        // breaks and runs of whitespace collapse to single spaces.
        String text = javadoc.get().parse().getDescription().toText();
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
