package com.zalvevio.api.base.util.clcurl.identifiers;

import com.zalvevio.api.base.util.clcurl.ClcUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Two instances are equal only when both are exactly this class and hold the same path string.
 * Subclasses never compare equal to it.
 */
public class ClcFileResourceIdentifier implements ClcResourceIdentifier<String> {
    
    private String resource;
    
    /** 
     * Parses tokens from a clc protocol url string and prefixes the resource path with a slash,
     * unless it starts with a drive letter.
     * @param urlTokens tokens to be parsed
     * @param slashEnding does the url end with a slash
     * @return the resource path
     */
    public static String parseURLTokens(ArrayList<String> urlTokens, boolean slashEnding) {
        // The leading slash is added unless the text looks like a drive path.
        String beginSeperator = "/";
        String tmp = ClcUrl.getRestOfTokens(1, urlTokens, slashEnding);
        // A colon as the second character means a drive path such as "C:/x", which is kept as it
        // is. Text such as "data/x" becomes "/data/x".
        if ((tmp.length() >= 2 && (tmp.charAt(1) == ':')) || (tmp.length() >= 3 && tmp.substring(0,3).equals("\\"))) {
            beginSeperator = "";
        }
        
        return beginSeperator + tmp;
    }
    
    /** 
     * Construct a Resource representing a file
     * @param urlTokens tokens to be parsed
     * @param slashEnding does the url end with a slash
     */
    public ClcFileResourceIdentifier(ArrayList<String> urlTokens, boolean slashEnding) {
        this.resource = parseURLTokens(urlTokens, slashEnding);
    }
    
    /**
     * The path is resolved to an absolute one, so a relative File depends on the working directory
     * at construction time.
     */
    public ClcFileResourceIdentifier(File f) {
        this.resource = f.getAbsolutePath();
    }

    /**
     * @return path in file system.
     */
    @Override
    public String getResource() {
        return this.resource;
    }

    @Override
    public int hashCode() {
        // The hash uses only the path, so it agrees with equals.
        return Objects.hash(resource);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        var other = (ClcFileResourceIdentifier) obj;
        return Objects.equals(resource, other.resource);
    }

}
