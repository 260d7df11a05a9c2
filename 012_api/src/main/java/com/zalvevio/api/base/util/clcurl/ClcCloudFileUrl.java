/*
 * Represents a clc URL whose resource is a cloud URI string. Its name comes from the last segment
 * of that URI's path, and equality and hashing depend only on the wrapped identifier, not on the
 * raw source string.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcURIResourceIdentifier;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ClcCloudFileUrl extends ClcFileUrl {

    ClcURIResourceIdentifier resource;

    ClcCloudFileUrl(String source, ClcURIResourceIdentifier resource) {
        super(source);
        this.resource = resource;
    }

    @Override
    public String getResource() {
        return resource.getResource();
    }

    @Override
    public String getName() {
        return getName(this.resource);
    }

    static String getName(ClcURIResourceIdentifier resource) {
        URI uri;
        try {
            uri = new URI(resource.getResource());
        } catch (URISyntaxException e) {
            return resource.getName();
        }
        return uri.getPath().endsWith("/") ? resource.getName() : StringUtils.substringAfterLast(uri.getPath(), "/");
    }

    public static ClcCloudFileUrl valueOf(String url) throws InvalidClcUrlException{
        return ClcUrlFactory.castToCloudFileUrl(ClcUrlFactory.createClcUrl(url));
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        ClcCloudFileUrl other = (ClcCloudFileUrl) obj;
        return Objects.equals(resource, other.resource);
    }
}
