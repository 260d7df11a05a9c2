/*
 * Serializable holder for one search hit: element id, Lucene score, name, existence flag and
 * metadata associations. DirectorySearcher fills it through the full constructor; the empty
 * constructor and setters allow bean-style filling. getPath is not stored but computed on each
 * call from the persistence model.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FullTextSearchResult implements Serializable {

	private static final long serialVersionUID = 8856589801029863417L;

	private String id;
	private float searchScore;
	private String name;
	private boolean exists;
	private List<TransportMetadataAssociation> metadataAssociations;

	public FullTextSearchResult() {
	}
	
	public FullTextSearchResult(String id, float searchScore, String name, boolean exists, List<TransportMetadataAssociation> metadataAssociations) {
		this.id = id;
		this.searchScore = searchScore;
		this.name = name;
		this.exists = exists;
		this.metadataAssociations = metadataAssociations;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public float getSearchScore() {
		return searchScore;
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

	/**
	 * Fetches the element by id and walks up its parents, collecting names until reaching null or
	 * the PersistenceModelManager root, which is left out. Names are reversed so the top folder
	 * comes first. Example: an element in folder b inside folder a gives b, a, reversed to "a/b".
	 * The element's own name is not included; an element directly under the root, or a failed
	 * fetch, gives "".
	 */
	public String getPath() {
		ArrayList<CharSequence> path = new ArrayList<>();

		try {
			PersistenceStructure elem = PersistenceModelManager.getInstance().fetch(id);
			PersistenceContainer pc = elem.getParent();


			while (pc != null && !(pc instanceof PersistenceModelManager)) {
				path.add(pc.getName());
				pc = pc.getParent();
			}

			Collections.reverse(path);

			return  String.join("/", path.toArray(new CharSequence[0]));

		} catch (PersistenceException e1) {
			return "";
		}

	}

	public boolean getExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public List<TransportMetadataAssociation> getMetadataAssociations() {
		return metadataAssociations;
	}

	public void setMetadataAssociations(List<TransportMetadataAssociation> metadataAssociations) {
		this.metadataAssociations = metadataAssociations;
	}
}
