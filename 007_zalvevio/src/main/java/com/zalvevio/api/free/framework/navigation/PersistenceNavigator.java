package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * Interface that allows operating on the PersistenceModel contained in the
 * navigator.
 * Note that this is the model that corresponds to the structure in the navigator.
 */
public interface PersistenceNavigator {

	/**
	 * Classkey for the persistence model. 
	 */
	public final static String CLASSKEY = "persistencemodel_navigator";

	
	/**
	 * Returns the current model for persistence structures displayed in this navigator
	 * @return PersistenceModel, which is the current model of the navigator.
	 */
	public PersistenceModel getCurrentPersistenceModel();
	
	/**
	 * Expands the given ids.
	 * @param ids List of Strings, which are the corresponding ids to persistence structures
	 * @return List of Strings
	 */
	public List<String> expandIds(List<String> ids);
	/**
	 * Refreshes the structures with the given ids in this navigator.
	 * @param structId
	 */
	public void refreshIds(Collection<String> structId);
	/**
	 * Returns the currently selected structures in this navigator.
	 * @return PersistenceStructure[] 
	 */
	public PersistenceStructure[] getCurrentStructures();

	
	
	/**
	 * Returns the corresponding structure for the given structure
	 * in the navigator.<br/>
	 * @param structure PersistenceStructure to look for in this persistence navigator.
	 * @return PersistenceStructure or null if no corresponding structure could be found.
	 */
	public PersistenceStructure getPersistenceStructureInNavigator(
			PersistenceStructure structure);

	/**
	 * @return true if the tree of the navigator, rather than another part of it, holds the
	 * selection the user works on.
	 */
	public boolean isTreeInFocus();

	/**
	 * @return the label shown while the navigator is busy fetching structures.
	 */
	public JComponent getBusyLabel();

	/**
	 * Selects the structure with the given persistence id, if it exists.
	 */
	public void setSelectedId(String persistenceId);
	
}
