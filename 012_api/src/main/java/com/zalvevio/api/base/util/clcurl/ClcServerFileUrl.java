/*
 * Represents a clc URL for a file path held on a server, wrapped in a file identifier. It mirrors
 * the local file URL in naming and equality, but the exact class check keeps the two kinds apart.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcFileResourceIdentifier;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public class ClcServerFileUrl extends ClcFileUrl {

    ClcFileResourceIdentifier resource;

	ClcServerFileUrl(String source, ClcFileResourceIdentifier resourceIdentifier) throws InvalidClcUrlException {
		super(source);
		resource=resourceIdentifier;
	}

    @Override
    public String getResource() {
        return resource.getResource();
    }

    @Override
    public String getName() {
        // The path is parsed with this JVM's default file system, so /srv/in/x.csv yields x.csv
        // and a root path yields null.
        Path fileName = Paths.get(this.getResource()).getFileName();
        if (fileName == null) {
            // the path has no file name element (e.g. a root path)
            return null;
        } else {
            return fileName.toString();
        }
    }

	public static ClcServerFileUrl valueOf(String url) throws InvalidClcUrlException{
		return ClcUrlFactory.castToServerFileUrl(ClcUrlFactory.createClcUrl(url));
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

        ClcServerFileUrl other = (ClcServerFileUrl) obj;
        return Objects.equals(resource, other.resource);
    }

}
