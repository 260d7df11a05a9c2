/*
 * Base project item that describes a problem by category, description and optional location, and
 * is serialized through IssueValue. The hooks inside, specificTo, references, compatibleWith,
 * substituteReferences and setIndexFrozen have neutral defaults here. addTo and removeFrom edit
 * the project's issue list directly, then fire list events with the issue count as it was before
 * the change.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.IssueValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.List;
import java.util.Set;

public class Issue extends AbstractProjectItem implements Replaceable  {

	private String description;
	private String category;
	private String location;
	
	public Issue(String category, String description) {
		this.description = description;
		this.category = category;
	}

	public Issue() {
	}
	/**
	 * Deep copy made by a round trip through Java serialization in memory. I/O and class-lookup
	 * failures are rethrown as IllegalStateException.
	 */
	public Issue createDeepCopy() {
		ObjectOutputStream oos;
		ObjectInputStream ois;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			Issue clone = (Issue)ois.readObject();
			return clone;
		} catch (IOException e) {
			throw new IllegalStateException("Could not create deep copy of Issue.", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Could not create deep copy of Issue.", e);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public Issue setLocation(String location) {
		this.location = location;
		return this;
	}

	@Override
	public String toString() {
		return getCategory()+": "+getDescription();
	}

	public void substituteReferences(ReferenceUpdater ru) {
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		IssueValue v = (IssueValue)obj;
		this.description = v.description;
		this.category = v.category;
		this.location = v.location;
		setVisualizationID(v.visualizationID);
		super.restoreState(v);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		IssueValue v = new IssueValue();
		// The public overload fills a given IssueValue, including superclass state.
		writeReplace(v);
		return v;
	}
	
	public void writeReplace(IssueValue v) {
		v.description = description;
		v.category = category;
		v.location = location;
		v.visualizationID = getVisualizationID();
		super.writeReplace(v);
	}

	@Override
	public void removeFrom(Project project) {
		project.getIssueList().getIssues().remove(this);
		// After the remove the list is one shorter, so size()+1 is the count before removal. This
		// assumes the issue was present.
		project.getIssueList().fireListChanged(project.getIssueList().getIssues().size()+1);
	}

	@Override
	public void addTo(Project project) {
		project.getIssueList().getIssues().add(this);
		// size()-1 is the count before this add.
		project.getIssueList().fireListChanged(project.getIssueList().getIssues().size()-1);		
	}

	@Override
	public String getDisplayName() {
		return "Issue";
	}

	@Override
	public boolean warnBeforeIndirectDeletion() {
		return false;
	}

	/**
	 * Issues without a position answer with the default the caller chose.
	 */
	public boolean inside(Vector3 center, double radius, boolean valueForNonLocalizables) {
		return valueForNonLocalizables;
	}

	public boolean specificTo(Set<Molecule> molecules,	List<ProteinChain> chains) {
		return false;
	}

	public boolean references(Molecule molecule) {
		return false;
	}

	public boolean compatibleWith(IssueProvider owner) {
		return true; // By default any Issue is compatible.
	}

	/**
	 * No-op by default.
	 */
	public void setIndexFrozen(boolean value) {
		
	}
	
	/**
	 * Maps molecule and atom references to their replacements. IssueList.add passes the owner's
	 * updater to substituteReferences.
	 */
	public static interface ReferenceUpdater {
		MoleculeReference updateMoleculeReference(MoleculeReference ref);
		AtomReference updateAtomReference(AtomReference ref);
	}
}
