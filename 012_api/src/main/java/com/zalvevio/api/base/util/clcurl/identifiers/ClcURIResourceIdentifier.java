/*
 * Identifies a resource by a URI string. The constructor checks the string by running it through
 * decode and keeps both the parsed URI and the original text. Equality and hashing use only the
 * original text, while getName reads the parsed URI.
 */
package com.zalvevio.api.base.util.clcurl.identifiers;

import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class ClcURIResourceIdentifier implements ClcResourceIdentifier<String> {
    private final URI uri;
    private final String originalResource;

    public ClcURIResourceIdentifier(String resource) throws InvalidClcUrlException {
        try {
            // URI.create reports bad syntax as IllegalArgumentException, so that is caught here
            // too; both failures become InvalidClcUrlException with the same message.
            this.uri = decode(resource);
            this.originalResource = resource;
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new InvalidClcUrlException(e.getMessage());
        }
    }

    @Override
    public String getResource() {
        return originalResource;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the original string, matching equals, so two spellings of the same URI count
        // as different resources.
        result = prime * result + ((originalResource == null) ? 0 : originalResource.hashCode());
        return result;
    }
    
    public String getName() {
        String[] path = StringUtils.split(uri.getPath(), "/");
        if (path == null) {
            return null;
        } else if (path.length == 0) {
            return uri.getHost();
        } else {
            return path[path.length-1];
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ClcURIResourceIdentifier))
            return false;
        ClcURIResourceIdentifier other = (ClcURIResourceIdentifier) obj;
        if (originalResource == null) {
            if (other.originalResource != null)
                return false;
        } else if (!originalResource.equals(other.originalResource))
            return false;
        return true;
    }
    
    public static URI decode(String resource) throws URISyntaxException {
        String encodedUrl = URLEncoder.encode(resource, StandardCharsets.UTF_8);
        encodedUrl = encodedUrl.replace("%3A", ":");
        encodedUrl = encodedUrl.replace("%2F", "/");
        encodedUrl = encodedUrl.replace("+", "%20");
        return URI.create(encodedUrl);
    }
}
