/*
 * Base for clc URLs whose resource resolves to a persistence entry. valueOf parses the string
 * through the factory and casts the result to this type.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;

public abstract class ClcObjectUrl extends ClcUrl<ClcPersistenceEntry> {

    protected ClcObjectUrl(String source) {
            super(source);
    }

    public static ClcObjectUrl valueOf(String url) throws InvalidClcUrlException{
        return ClcUrlFactory.castToObjectUrl(ClcUrlFactory.createClcUrl(url));
    }
}
