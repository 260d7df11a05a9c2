/*
 * Describes one search hit: an id, a name, a path, a float score and the metadata associations
 * attached to that hit. It does not extend the persistence structure classes, so it keeps its own
 * id and name fields.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransportSearchResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Starts as an empty list, so callers can add to it without a null check.
     * setMetadataAssociations stores the given list itself, which may be null.
     */
    private List<TransportMetadataAssociation> metadataAssociations = new ArrayList<>();
    private String name;
    private String path;
    private float searchScore;

    public TransportSearchResult() {
    }

    public String getId() {
        return id;
    }

    public List<TransportMetadataAssociation> getMetadataAssociations() {
        return metadataAssociations;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public float getSearchScore() {
        return searchScore;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMetadataAssociations(List<TransportMetadataAssociation> metadataAssociations) {
        this.metadataAssociations = metadataAssociations;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSearchScore(float searchScore) {
        this.searchScore = searchScore;
    }
}
