/*
 * Serializable holder for one full-text search hit: its id, score, name, path, existence flag,
 * type, subtype and metadata associations. DirectorySearcher fills it through the all-fields
 * constructor. The no-argument constructor and setters allow it to be built field by field
 * instead.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.io.Serializable;
import java.util.List;

public class FullTextSearchResult implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable only while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 8856589801029863417L;
	
	private String id;
	/**
	 * Lucene relevance score of the hit, comparable only with other hits of the same query.
	 */
	private float searchScore;
    private String name;
    private String path;
    private boolean exists;
    private String type;
    private String subType;
    /**
     * The constructor and setter store the given list reference as it is, and the getter returns
     * that same reference.
     */
    private List<TransportMetadataAssociation> metadataAssociations;

    /**
     * Leaves the object fields null, the score 0 and exists false until the setters are called.
     */
    public FullTextSearchResult() {}
    
    public FullTextSearchResult(String id, float searchScore, String name, String path, boolean exists, String type, String subType, List<TransportMetadataAssociation> metadataAssociations) {
    	this.id = id;
    	this.searchScore = searchScore;
		this.name = name;
		this.path = path;
		this.exists = exists;
		this.type = type;
		this.subType = subType;
		this.metadataAssociations = metadataAssociations;
	}
    
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public float getSearchScore() {
		return this.searchScore;
	}

	public void setSearchScore(float searchScore) {
		this.searchScore = searchScore;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getExists() {
		return exists;
	}
	
	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public List<TransportMetadataAssociation> getMetadataAssociations() {
		return this.metadataAssociations;
	}

	public void setMetadataAssociations(List<TransportMetadataAssociation> metadataAssociations) {
		this.metadataAssociations = metadataAssociations;
	}
	
	
}
