/*
 * Default behaviour shared by project items: listeners for change and rename events, a
 * visualization id that can be reset through the child hierarchy, and a list of the groups the
 * item belongs to. Serialization goes through writeReplace, which copies the group list into an
 * AbstractProjectItemValue; restoreState reads such a value back and re-adds each group.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemRenamedEvent;
import com.zalvevio.api.structure.base.datatypes.value.AbstractProjectItemValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * General functionality relevant for any ProjectItem.
 * 
 */
public abstract class AbstractProjectItem implements ProjectItem, Replaceable {
	private static final long serialVersionUID = 1L;

	private int visualizationID;
	
	private List<ProjectItemGroup> projectItemGroupList = new ArrayList<ProjectItemGroup>();
	
	/**
	 * Transient, so registered listeners are not written out with the item.
	 */
	private transient EventManager<ProjectItemChangedEvent> eventManager = new EventManager<ProjectItemChangedEvent>();

	public boolean canCopy() {
		return false; // By default most ClcObjects are not copiable
	}

	/**
	 * Return true if an explicit warning message must be shown.
	 */
	public boolean warnBeforeIndirectDeletion() {
		return true;
	}

	public ProjectItem getProjectItemParent() {
		return null; // By default, ProjectItems are toplevel
	}

	public List<? extends ProjectItem> getProjectItemChildren() {
		return Collections.emptyList();
	}

	public void addProjectItemChangedListener(EventListener<? super ProjectItemChangedEvent> listener) {
		this.eventManager.addListener(listener);
	}

	public void removeProjectItemChangedListener(EventListener<? super ProjectItemChangedEvent> listener) {
		this.eventManager.removeListener(listener);
	}

	public void removeProjectItemChangedListeners() {
		this.eventManager.clear();
	}

	public void emitProjectItemChanged(ProjectItemChangedEvent event) {
		this.eventManager.emit(event);		
	}
	
	public void emitProjectItemRenamed() {
		this.eventManager.emit(new ProjectItemRenamedEvent(this));
	}

	/**
	 * The defaults are asymmetric: no dependency on another item, but a dependency on any atom
	 * list, until a subclass overrides them.
	 */
	public boolean dependsOn(ProjectItem pi) {
		return false;
	}

	public boolean dependsOn(List<Atom> atoms) {
		return true;
	}
	
	public int getVisualizationID() {
		return this.visualizationID;
	}
	
	public void setVisualizationID(int value) {
		this.visualizationID = value;
	}

	public List<ProjectItemGroup> getProjectItemGroupList() {
		// Returns a copy, so callers can change the returned list without touching this item's
		// groups; writeReplace also stores this copy.
		return new ArrayList<ProjectItemGroup>(this.projectItemGroupList);
	}
	
	public void addProjectItemGroup(ProjectItemGroup newProjectItemGroup) {
		this.projectItemGroupList.add(newProjectItemGroup);
	}
	
	public void removeProjectItemGroup(ProjectItemGroup newProjectItemGroup) {
		// List.remove drops only the first equal entry if a group was added twice.
		this.projectItemGroupList.remove(newProjectItemGroup);
	}
	
	public void clearVisualizationID() {
		this.visualizationID = 0;
		// Recurses through the children; with the default empty child list only this item is
		// reset.
		for (ProjectItem pi : getProjectItemChildren()) {
			pi.clearVisualizationID();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void restoreState(final Object state) throws ObjectStreamException {
		// The state must be an AbstractProjectItemValue or the cast throws ClassCastException;
		// groups are appended to whatever the list already holds.
		final AbstractProjectItemValue value = (AbstractProjectItemValue) state;
		if (value.projectItemGroupList != null) {
			for (final ProjectItemGroup projectItemGroup : (List<ProjectItemGroup>) value.projectItemGroupList) {
				addProjectItemGroup(projectItemGroup);
			}
		}
	}

	public Object writeReplace() throws ObjectStreamException {
		final AbstractProjectItemValue value = new AbstractProjectItemValue();
		writeReplace(value);
		return value;
	}

	/**
	 * Lets a caller fill a value object it created itself, such as a subclass of
	 * AbstractProjectItemValue.
	 */
	public void writeReplace(final AbstractProjectItemValue value) {
		value.projectItemGroupList = getProjectItemGroupList();
	}

}
