/*
 * Holds a provider's issues and caps how many of each category are stored, keeping a per-category
 * counter beside the list. Additions go through add, which checks the cap, rewrites the issue's
 * references with the owner's updater, and fires a clear event followed by a changed event on the
 * owner. With no owner set, no event is fired. Only the issue list is serialized, via
 * IssueListValue, and the category counts are rebuilt from it on restore.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.structure.base.datatypes.value.IssueListValue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.data.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssueList implements Replaceable {

	public static class IssueListChanged implements ObjectEvent {

		private ClcObject owner;
		private int numberOfIssuesBefore;

		public IssueListChanged(ClcObject owner, int numberOfIssuesBefore) {
			this.owner = owner;
			this.numberOfIssuesBefore = numberOfIssuesBefore;
		}

		public ClcObject getObject() {
			return owner;
		}

		/**
		 * join returns true for any other IssueListChanged, whatever its owner or count.
		 */
		public boolean join(ObjectEvent event) {
			return event instanceof IssueListChanged;
		}

		public int getNumberOfIssuesBefore() {
			return numberOfIssuesBefore;
		}
	}

	public static class IssueListClear implements ObjectEvent {

		private ClcObject owner;

		public IssueListClear(ClcObject owner) {
			this.owner = owner;
		}

		public IssueListClear() { }

		public ClcObject getObject() {
			return owner;
		}

		public boolean join(ObjectEvent event) {
			return event instanceof IssueListClear;
		}
	}
	private Map<String, Integer> categoryCount = new HashMap<String, Integer>();
	private List<Issue> issues = new ArrayList<Issue>();
	private IssueProvider owner;
	/**
	 * When true, the one-argument add ignores the category cap.
	 */
	private boolean disableMaxIssuesCheck = false;
	private static final int MAX_ISSUES_IN_EACH_CATEGORY = 3000;

	public IssueList() { }

	public IssueList createDeepCopy() {
		ObjectOutputStream oos;
		ObjectInputStream ois;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			IssueList clone = (IssueList)ois.readObject();
			return clone;
		} catch (IOException e) {
			throw new IllegalStateException("Could not create deep copy of IssueList.", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Could not create deep copy of IssueList.", e);
		}
	}

	public void setDisableMaxIssuesCheck(boolean disableMaxIssuesCheck) {
		this.disableMaxIssuesCheck = disableMaxIssuesCheck;
	}

	public void add(Issue pw) {
		boolean ignoreMaxLimit = false;
		if(this.disableMaxIssuesCheck) {
			ignoreMaxLimit = true;
		}
		add(pw, ignoreMaxLimit);
	}

	/**
	 * This methods adds an Issue to issueList. If there are more than MAX_ISSUES_IN_EACH_CATEGORY of the same category
	 * the Issue is not added. If having exactly MAX_ISSUES_IN_EACH_CATEGORY of the same category an additional
	 * Issue informing about what has happened is added instead.
	 *  
	 * @param pw the Issue to add
	 * @param ignoreMaxLimit means that the Issue will be added in-spite of the MAX_ISSUES_IN_EACH_CATEGORY limit is
	 * reached for Issues with the same category. 
	 * 
	 * @return true if the supplied issue is added, otherwise false.
	 */
	public boolean add(Issue pw, boolean ignoreMaxLimit) {
		// Trace with the cap of 3000: the first issue of a category stores 1. While the stored
		// count is below 3000, the issue is added and the count grows. At exactly 3000 the count
		// becomes 3001 and a notice issue is added in place of this one. Above 3000 the issue is
		// rejected and the count does not change.
		if(!categoryCount.containsKey(pw.getCategory())) {
			categoryCount.put(pw.getCategory(), 1);
		} else {
			int i = categoryCount.get(pw.getCategory());
			if(i>MAX_ISSUES_IN_EACH_CATEGORY && !ignoreMaxLimit) {
				return false;
			}
			// The counter is raised even when ignoreMaxLimit lets the issue past the cap.
			categoryCount.put(pw.getCategory(), i+1);
			if(i == MAX_ISSUES_IN_EACH_CATEGORY && !ignoreMaxLimit) {
				String maxWarnings = String.format("More than %s warnings found. No more are displayed.", MAX_ISSUES_IN_EACH_CATEGORY); 
				Logger.clcWarn(pw.getCategory()+": "+maxWarnings);
				// The notice goes into the list directly, with no reference substitution and no
				// event.
				issues.add(new Issue(pw.getCategory(), maxWarnings));
				return false;
			}
		}
		if(owner != null) {
			pw.substituteReferences(owner.getReferenceUpdater());
		}
		// Checked only when assertions are enabled.
		assert(pw.compatibleWith(owner));
		issues.add(pw);
		// Passes the count before this addition.
		fireListChanged(issues.size()-1);
		return true;
	}

	public void fireListChanged(int countBefore) {
		if(owner != null) {
			// Every change fires a clear event before the changed event, both on the owner.
			owner.fireEvent(new IssueListClear(owner));
			owner.fireEvent(new IssueListChanged(owner, countBefore));
		}
	}

	public void setOwner(IssueProvider owner) {
		this.owner = owner;
	}

	/**
	 * Counts issues by category from scratch. It is used after restoreState because categoryCount
	 * is not serialized.
	 */
	private void buildCategoryCount() {
		this.categoryCount = new HashMap<String, Integer>();
		for(Issue i : issues) {
			String cat = i.getCategory();
			if(!categoryCount.containsKey(cat)) {
				categoryCount.put(cat, 1);
			} else {
				categoryCount.put(cat, categoryCount.get(cat)+1);
			}
		}
	}

	/**
	 * Returns the live list. Issue.addTo and removeFrom change it directly, bypassing the cap and
	 * counters.
	 */
	public List<Issue> getIssues() {
		return this.issues;
	}

	public boolean hasWarnings() {
		return getIssues().size() > 0;
	}

	/**
	 * Checks every MoleculeIssue: its molecule must be non-null and in the project, and each of
	 * its atoms must be in that molecule. The first failure is logged and returns false.
	 */
	public boolean isConsistent(Project p) {
		Set<Molecule> set = new HashSet<Molecule>(p.getMolecules());
		for(Issue warning : this.issues) {
			if(warning instanceof MoleculeIssue) {
				MoleculeIssue mw = (MoleculeIssue)warning;
				if(mw.getMolecule() == null) {
					Logger.clcWarn("MoleculeWarning with 'null' molecule:"+warning);
					return false;
				}
				if(!set.contains(mw.getMolecule())) {
					Logger.clcWarn("Project did not contain molecule: "+mw.getMolecule()+" "+warning);
					return false;
				}
				for(Atom a : mw.getAtoms()) {
					if(!mw.getMolecule().getAtoms().contains(a)) {
						Logger.clcWarn("Molecule did not contain atom: "+mw.getMolecule()+" -> "+a+" "+warning);
						return false;
					}
				}
			}
		}
		return true;
	}

	public ClcObject getOwner() {
		return owner;
	}
	
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		IssueListValue v = (IssueListValue)obj;
		// The list is taken over as stored, and the category counts are recomputed from it.
		this.issues = (List<Issue>)v.issues;
		buildCategoryCount();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		IssueListValue v = new IssueListValue();
		// Only the issues are written; owner, counts and the cap switch are not.
		v.issues = this.issues;
		return v;
	}

	
}
