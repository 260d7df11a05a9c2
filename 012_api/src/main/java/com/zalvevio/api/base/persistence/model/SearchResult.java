/*
 * Immutable value holder for one search hit: an id, its score, a name, a path and metadata
 * associations. The constructor stores the list reference as given, so later changes by the caller
 * show through.
 */
package com.zalvevio.api.base.persistence.model;

import java.util.List;

/**
 * A search result
 */
public final class SearchResult {
    
    public final String id;
    public final float searchScore;
    
    public final String name;
    public final String path;
    
    public final List<SearchResultMetadataAssociation> metadataAssociations;

    public SearchResult(String id, float searchScore, String name, String path, List<SearchResultMetadataAssociation> metadataAssociations) {

        this.id = id;
        this.searchScore = searchScore;
        this.name = name;
        this.path = path;
        this.metadataAssociations = metadataAssociations;
        
    }

}
