/*
 * Checked exception the tag loader raises for unusable settings, unreadable tables or failed
 * validation, optionally carrying the underlying cause.
 */
package com.zalvevio.genomics.base.algo.multiplex.tagloader;

public class MultiPlexTagsLoaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public MultiPlexTagsLoaderException( String message, Throwable cause ) {
        super( message, cause );
    }

    public MultiPlexTagsLoaderException( String message ) {
        super( message );
    }
}
