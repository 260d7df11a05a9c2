/*
 * Represents a clc URL for a file on the local file system, holding its path string in a file
 * identifier. The name comes from the last path element, and equality is by identifier and exact
 * class.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcFileResourceIdentifier;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public class ClcLocalFileUrl extends ClcFileUrl {

    ClcFileResourceIdentifier resource;

	ClcLocalFileUrl(String source, ClcFileResourceIdentifier resourceIdentifier) throws InvalidClcUrlException {
		super(source);
		resource=resourceIdentifier;
	}

    @Override
    public String getResource() {
        return resource.getResource();
    }

    @Override
    public String getName() {
        // For /tmp/data/a.txt this yields a.txt. Paths.get throws InvalidPathException if the
        // default file system rejects the string.
        Path fileName = Paths.get(this.getResource()).getFileName();
        if (fileName == null) {
            // the path has no file name element (e.g. a root path)
            return null;
        } else {
            return fileName.toString();
        }
    }

    public static ClcLocalFileUrl valueOf(String url) throws InvalidClcUrlException{
        return ClcUrlFactory.castToLocalFileUrl(ClcUrlFactory.createClcUrl(url));
    }

    @Override
    public int hashCode() {
        return resource.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The exact class check keeps a local and a server file URL with the same path unequal.
        if (getClass() != obj.getClass()) return false;

        ClcLocalFileUrl other = (ClcLocalFileUrl) obj;
        return Objects.equals(resource, other.resource);
    }

}
