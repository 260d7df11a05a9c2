/*
 * Resolves a ClcUrlParameter to a loaded ClcObject on the server, for use by the metadata and log
 * code in this package. The URL string is parsed, must be an object URL, and is resolved through
 * the application context to a persistence structure. That structure is returned directly when it
 * is a ClcObject, or unwrapped when it is a ClcObjectHolder. Each failure along the way, whether a
 * bad URL, a non-object URL, a persistence or authentication error, or any other structure type,
 * is reported as a ClcObjectLoaderException carrying the URL.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

class ServerObjectLoader implements ClcObjectLoader<ClcUrlParameter> {

    private final ApplicationContext applicationContext;

    ServerObjectLoader(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public ClcObject getClcObject(final ClcUrlParameter parameter) throws ClcObjectLoaderException {
        final String clcUrlString = parameter.getClcUrl();
        ClcUrl clcUrl;
        try {
            clcUrl = ClcUrlFactory.createClcUrl(clcUrlString);
        } catch (InvalidClcUrlException e) {
            throw new ClcObjectLoaderException("Invalid URL " + clcUrlString, e);
        }
        // A valid URL that points at something other than an object, such as a different URL kind,
        // cannot be loaded as a ClcObject and is rejected here.
        if (!(clcUrl instanceof ClcObjectUrl)) {
            throw new ClcObjectLoaderException("Got back unexpected url " + clcUrl);
        }
        PersistenceStructure persistenceStructure;
        try {
            persistenceStructure = ClcUrlFactory
                    .getPersistenceStructureFrom(applicationContext, (ClcObjectUrl) clcUrl);
        } catch (PersistenceException | AuthenticationFailureException e) {
            throw new ClcObjectLoaderException("Failed to load persistence structure " + clcUrlString, e);
        }
        if (persistenceStructure instanceof ClcObject) {
            return (ClcObject) persistenceStructure;
        }
        // A holder is a lazy reference, so getObject is called to obtain the object it wraps.
        if (persistenceStructure instanceof ClcObjectHolder) {
            return ((ClcObjectHolder) persistenceStructure).getObject();
        }
        throw new ClcObjectLoaderException("Unexpected persistence structure returned for " + clcUrlString
                + ": " + persistenceStructure);
    }
}
