/*
 * Represents a clc object URL that points at a cloud resource which cannot be resolved to a
 * persistence entry directly, so getResource always throws. Callers turn it into a cloud file URL
 * with asCloudFileUrl instead. Naming reuses the cloud file logic, and equality looks only at the
 * wrapped identifier.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcURIResourceIdentifier;

import java.util.Objects;

public class ClcCloudObjectUrl extends ClcObjectUrl {

    private final ClcURIResourceIdentifier resource;

    public ClcCloudObjectUrl(String source, ClcURIResourceIdentifier resource) {
        super(source);
        this.resource=resource;
    }

    public String getName() {
        return ClcCloudFileUrl.getName(resource);
    }

    @Override
    public ClcPersistenceEntry getResource() {
        // Any attempt to read the entry fails with this exception rather than returning a value.
        throw new CannotResolveCloudObjectUrlException(this);
    }

    public ClcCloudFileUrl asCloudFileUrl() {
        String newSource = PROTOCOLNAME+ClcUrlFactory.UrlType.cloudfile.name()+DELIMITER+resource.getResource();
        return new ClcCloudFileUrl(newSource, resource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource);
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and unlike the file URL classes it lets
        // subclasses compare equal.
        if(!(obj instanceof ClcCloudObjectUrl)) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        ClcURIResourceIdentifier thatResource = ((ClcCloudObjectUrl)obj).resource;
        return this.resource.equals(thatResource);
    }

    public static class CannotResolveCloudObjectUrlException extends RuntimeException {

        private static final long serialVersionUID = 1L;
        private final ClcCloudObjectUrl cloudObjectUrl;

        public CannotResolveCloudObjectUrlException(ClcCloudObjectUrl cloudObjectUrl) {
            this("Did not expect cloud object url at this point; it should have been replaced by import of cloud file (got: "+cloudObjectUrl+")", cloudObjectUrl);
        }

        public CannotResolveCloudObjectUrlException(String message, ClcCloudObjectUrl cloudObjectUrl) {
            super(message);
            this.cloudObjectUrl = cloudObjectUrl;
        }

        public ClcCloudObjectUrl getCloudObjectUrl() {
            return cloudObjectUrl;
        }
    }
}
