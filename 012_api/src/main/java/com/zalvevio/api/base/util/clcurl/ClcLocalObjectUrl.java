/*
 * Represents a clc object URL that already carries its persistence entry and returns it as is.
 * Since neither this class nor its superclasses override equals and hashCode, two instances
 * compare by identity.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;

public class ClcLocalObjectUrl extends ClcObjectUrl{

    private ClcPersistenceEntry resource;

    ClcLocalObjectUrl(String source, ClcPersistenceEntry resourceIdentifier) throws InvalidClcUrlException {
        super(source);
        resource=resourceIdentifier;
    }

    @Override
    public ClcPersistenceEntry getResource() {
        return resource;
    }

    public static ClcLocalObjectUrl valueOf(String url) throws InvalidClcUrlException{
        return ClcUrlFactory.castToLocalObjectUrl(ClcUrlFactory.createClcUrl(url));
    }

}
