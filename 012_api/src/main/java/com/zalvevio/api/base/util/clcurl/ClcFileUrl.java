/*
 * Base for clc URLs whose resource is a path or URI string. valueOf parses through the factory and
 * casts, and subclasses must define getName, equals and hashCode.
 */
package com.zalvevio.api.base.util.clcurl;

public abstract class ClcFileUrl extends ClcUrl<String> {

    protected ClcFileUrl(String source) {
        super(source);
    }

    public static ClcFileUrl valueOf(String url) throws InvalidClcUrlException {
        return ClcUrlFactory.castToFileUrl(ClcUrlFactory.createClcUrl(url));
    }

    public abstract String getName();

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
