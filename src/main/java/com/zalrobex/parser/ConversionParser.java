/*
 * Finds names of entity classes that an entry class is converted into, by two routes.
 * findConvertTargetsInClass looks inside the named class for convert methods whose return type
 * name ends with Entity. findBeanUtilsTargets walks every .java file under a root, and scanFile,
 * scanBeanUtilsInSource and argumentTypeName look for BeanUtils.copyProperties calls whose first
 * argument resolves to the entry class and whose second resolves to a name ending with Entity.
 * Results go into insertion-ordered sets, so repeats collapse.
 */
package com.zalrobex.parser;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * 入口类到实体类的转换识别：识别 convert 方法与 BeanUtils.copyProperties 调用。
 */
public class ConversionParser {

    /**
     * 识别入口类内 convert 方法返回的实体类名。
     */
    public Set<String> findConvertTargetsInClass(String source, String className) {
        Set<String> entities = new LinkedHashSet<>();
        if (source == null || source.isBlank()) return entities;

        // Invalid source is not caught here; the parse exception reaches the caller.
        CompilationUnit cu = StaticJavaParser.parse(source);
        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (!(type instanceof ClassOrInterfaceDeclaration cls)) continue;
            // Only top-level types are checked, by exact simple name; overloaded convert methods
            // are each examined.
            if (!cls.getNameAsString().equals(className)) continue;

            for (MethodDeclaration method : cls.getMethods()) {
                if (!"convert".equals(method.getNameAsString())) continue;
                String returnType = TypeNameUtils.simpleName(TypeNameUtils.typeToString(method.getType()));
                // Case-sensitive suffix test: OrderEntity passes, OrderEntities and orderentity do
                // not.
                if (returnType.endsWith("Entity")) {
                    entities.add(returnType);
                }
            }
        }
        return entities;
    }

    /**
     * 在工程中查找从入口类到实体类的 BeanUtils 复制关系。
     */
    public Set<String> findBeanUtilsTargets(Path rootDir, String sourceClassName) throws IOException {
        Set<String> entities = new LinkedHashSet<>();
        // A missing root gives an empty set rather than an exception.
        if (!Files.exists(rootDir)) {
            return entities;
        }

        try (Stream<Path> paths = Files.walk(rootDir)) {
            paths.filter(path -> path.toString().endsWith(".java"))
                    // 忽略单文件读取异常，保证整体扫描可继续。
                    .forEach(path -> scanFile(path, sourceClassName, entities));
        }
        return entities;
    }

    private void scanFile(Path file, String sourceClassName, Set<String> entities) {
        try {
            String source = Files.readString(file, StandardCharsets.UTF_8);
            // A file that cannot be read or parsed is skipped; the walk goes on.
            entities.addAll(scanBeanUtilsInSource(source, sourceClassName));
        } catch (IOException | ParseProblemException ignored) {
            // 聚合扫描中的单文件读取异常不拖垮整体流程。
        }
    }

    private Set<String> scanBeanUtilsInSource(String source, String sourceClassName) {
        Set<String> entities = new LinkedHashSet<>();
        CompilationUnit cu = StaticJavaParser.parse(source);

        cu.accept(new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(MethodCallExpr call, Void arg) {
                // Visiting children first means copyProperties calls nested inside other arguments
                // are found as well.
                super.visit(call, arg);
                if (!call.getNameAsString().equals("copyProperties")) return;
                if (call.getScope().isEmpty()) return;

                String scope = call.getScope().get().toString();
                // A suffix test on the scope text, so BeanUtils, a qualified BeanUtils and
                // MyBeanUtils all match.
                if (!scope.endsWith("BeanUtils")) return;
                // Arguments past the second, such as ignored property names, play no part.
                if (call.getArguments().size() < 2) return;

                // Each argument counts as the declared type of the variable it names, or the type
                // it creates; any other argument is compared as its source text.
                String firstArg = argumentTypeName(call.getArguments().get(0));
                String secondArg = argumentTypeName(call.getArguments().get(1));
                // Example: copyProperties(req, new OrderEntity()) inside a method with parameter
                // OrderReq req resolves the first argument through that parameter and the second
                // through the creation expression; the second name is added when it ends with
                // Entity and sourceClassName equals the resolved first name.
                if (sourceClassName.equals(firstArg) && secondArg.endsWith("Entity")) {
                    entities.add(secondArg);
                }
            }
        }, null);

        return entities;
    }

    // The nearest parameter or variable declared with the argument's name gives its type.
    private String argumentTypeName(Expression argument) {
        if (argument.isObjectCreationExpr()) {
            return TypeNameUtils.simpleName(argument.asObjectCreationExpr().getType().getNameAsString());
        }
        if (argument.isNameExpr()) {
            String name = argument.asNameExpr().getNameAsString();
            // Climbs from the argument to the root; at each ancestor findFirst searches that whole
            // subtree, so the first declaration of the name under the lowest ancestor holding one
            // is used, even if it sits in a sibling block. Parameters are tried before local or
            // field variables at each level.
            for (Node node = argument; node != null; node = node.getParentNode().orElse(null)) {
                Optional<Type> declared = node.findFirst(Parameter.class, p -> p.getNameAsString().equals(name))
                        .map(Parameter::getType);
                if (declared.isEmpty()) {
                    declared = node.findFirst(VariableDeclarator.class, v -> v.getNameAsString().equals(name))
                            .map(VariableDeclarator::getType);
                }
                if (declared.isPresent()) {
                    return TypeNameUtils.simpleName(declared.get().asString());
                }
            }
        }
        // Reached for anything else, such as this.req, a method call or a name with no matching
        // declaration: the expression text itself is compared.
        return TypeNameUtils.simpleName(argument.toString());
    }
}
