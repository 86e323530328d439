/*
 * Immutable description of one HTTP endpoint: its method, its URI, the file it was found in, and
 * the parameter and return type names it uses. Reports treat two endpoints as the same when their
 * endpointKey matches. The notifier splits displayLine at its first space to colour the method
 * apart from the path.
 */
package com.zalrobex.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApiEndpoint {

    private final String httpMethod;
    private final String uri;
    private final String sourceFile;
    private final Set<String> paramTypes;
    private final Set<String> returnTypes;

    public ApiEndpoint(String httpMethod, String uri, String sourceFile,
                       Set<String> paramTypes, Set<String> returnTypes) {
        this.httpMethod = httpMethod;
        this.uri = uri;
        this.sourceFile = sourceFile;
        // A null set becomes an empty set; otherwise the input is copied into an insertion-ordered
        // set.
        this.paramTypes = paramTypes == null ? Set.of() : new LinkedHashSet<>(paramTypes);
        this.returnTypes = returnTypes == null ? Set.of() : new LinkedHashSet<>(returnTypes);
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUri() {
        return uri;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public Set<String> getParamTypes() {
        return paramTypes;
    }

    public Set<String> getReturnTypes() {
        return returnTypes;
    }

    public String endpointKey() {
        return httpMethod + " " + uri;
    }

    public String displayLine() {
        return httpMethod + "  " + uri;
    }
}
