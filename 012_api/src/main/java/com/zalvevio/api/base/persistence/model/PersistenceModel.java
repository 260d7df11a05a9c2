/*
 * Extends PersistenceContainer with model-wide operations: lookup of structures by id,
 * transactions, listeners held per structure, paged search, custom attributes and descriptive
 * data. Search and attribute calls declare PersistenceException, as fetch does, while exists,
 * isActive and the listener methods declare none.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.util.Iterator;
import java.util.List;

public interface PersistenceModel extends PersistenceContainer
{
	Object[] getArgumentsToStaticCreate();

	RecycleBin getRecycleBin();

	PersistenceStructure fetch(String id) throws PersistenceException;

	boolean exists(String id);

	boolean isActive();

	void updateActive();

	PersistenceTransaction beginTransaction();

	/**
	 * Listeners are added, removed and listed separately for each PersistenceStructure passed in,
	 * not for the model as a whole.
	 */
	List<PersistenceListener> getListeners(PersistenceStructure modelContent);

	void addListener(PersistenceStructure modelContent, PersistenceListener listener);

	void removeListener(PersistenceStructure modelContent, PersistenceListener listener);

	String getLongDescription();

	/**
	 * Both searches take an offset and a limit for paging and return their results as an Iterator
	 * rather than a list.
	 */
	Iterator<PersistenceStructureScore> searchWithScore(String query, int offset, int limit)
			throws PersistenceException;

	Iterator<SearchResult> searchForProperties(String schemaQuery, int offset, int limit)
			throws PersistenceException;

	IndexStatus getIndexStatus();

	CustomAttribute getAttribute(String id) throws PersistenceException;

	CustomAttribute[] getAllAttributes() throws PersistenceException;

	void insertAttribute(CustomAttribute attribute) throws PersistenceException;

	void removeAttribute(CustomAttribute attribute) throws PersistenceException;

	boolean isRemote();

	PersistenceModelDescriptionBean getPersistenceModelDescriptionBean();
}
