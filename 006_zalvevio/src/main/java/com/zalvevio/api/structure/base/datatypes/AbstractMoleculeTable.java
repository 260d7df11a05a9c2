package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.MoleculeTableFacade;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.preparation.ConsistencyChecker;

import java.util.List;

import javax.swing.Icon;

/**
 * The issue list, the listener managers and the selection are transient and are not written with
 * the table.
 */
public abstract class AbstractMoleculeTable extends AbstractClcObject implements MoleculeTable {
	private static final long serialVersionUID = 1L;
	
	protected DataHeader header;
	
	private transient IssueList issueList = new IssueList();
	
	
	private transient EventManager<IssueProvider.IssueSelectedEvent> issueEventManager = new EventManager<IssueProvider.IssueSelectedEvent>();
	private transient EventManager<SelectionChangedEvent> selectionManager = new EventManager<SelectionChangedEvent>();
	private transient int[] selection = new int[0];
	
	/**
	 * A half-open range: from is included and to is excluded. from=2, to=5 gives size 3 and [2, 3,
	 * 4]. If to is less than from, the size is negative and toIntArray throws
	 * NegativeArraySizeException.
	 */
	protected static final class RangeImpl implements Range {
		private int from;
		private int to;

		public RangeImpl(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public int getFrom() {
			return this.from;
		}

		@Override
		public int getTo() {
			return this.to;
		}

		@Override
		public int size() {
			return getTo() - getFrom();	
		}
		
		@Override
		public int[] toIntArray() {
			int[] result = new int[size()];
			for (int i = 0; i < size(); ++i) {
				result[i] = getFrom() + i;
			}
			return result;
		}

		@Override
		public String toString() {
			return "Range [from=" + from + ", to=" + to + ", size=" + size() + "]";
		}
	}

	/*
	 * Deep copy interface
	 */
	
	protected void deepCopyFieldsTo(AbstractMoleculeTable clone) {
		// The header is deep-copied. A null header leaves the clone's header unchanged. Issues and
		// selection are not copied here.
		super.copyFields(clone);
		
		if (this.header != null) {
			clone.header = this.header.deepCopy();
		}
	}

	/*
	 * Implementation
	 */
	
	/**
	 * Add a selection listener to this table
	 * @param listener the listener
	 * @category Selection
	 */
	public void addSelectionListener(EventListener<? super SelectionChangedEvent> listener) {
		selectionManager.addListener(listener);
	}

	/**
	 * Remove a selection listener from this table
	 * @param listener the listener to remove
	 * @category Selection
	 */
	public void removeSelectionListener(EventListener<? super SelectionChangedEvent> listener) {
		selectionManager.removeListener(listener);
	}

	@Override
	public void selectionsChanged(int[] selectedRows, Object sender) {
		// The array is stored as given, and getSelection returns that same array.
		this.selection = selectedRows;
		selectionManager.emit(new SelectionChangedEvent(selectedRows, sender));
	}

	@Override
	public int[] getSelection() {
		return this.selection;
	}

	@Override
	public void setId(String id) {
		// The old id is read before the change so that issue state keyed by it can be moved to the
		// new id.
		String idBefore = getId();
		super.setId(id);
		IssueProvider.State.updateId(idBefore, id);
	}

	/**
	 * Goes through MoleculeTableFacade with the permission controller. It throws
	 * PermissionException where removeIssues would not.
	 */
	public void safeRemoveIssues(List<Issue> issues, ApplicationContext applicationContext, PermissionController permissionController) throws ProjectFacade.PermissionException {
		MoleculeTableFacade mtf = new MoleculeTableFacade(this, applicationContext, permissionController);
		mtf.deleteIssues(issues);
	}

	/**
	 * Remove issues from the issue list.
	 * @param issues the issues to remove
	 */
	public void removeIssues(List<Issue> issues) {
		// The count before the change goes into the event. removeAll drops every issue equal to
		// one in the argument.
		int issuesBefore = this.issueList.getIssues().size();
		this.issueList.getIssues().removeAll(issues);
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}

	/**
	 * Add new issues to the issue list.
	 * @param issues the issues to add
	 */
	public void addIssues(List<Issue> issues) {
		int issuesBefore = this.issueList.getIssues().size();
		this.issueList.getIssues().addAll(issues);
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}

	/**
	 * Get the complete issue list, which contains all known issues relevant for this object
	 * @return the issue list
	 */
	public IssueList getIssueList() {
		return this.issueList;
	}

	/**
	 * Set the issue list as a whole.
	 * @param list the new issue list
	 */
	public void setIssueList(IssueList list) {
		// The previous list may be null, for example after deserialization, and then the previous
		// count is 0.
		int issuesBefore = 0;
		if (this.issueList != null) {
			issuesBefore = this.issueList.getIssues().size();
		}
		this.issueList = list;
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}
	
	/**
	 * Set the issue list without firing events.
	 * @param list the new issue list
	 */
	protected void setIssueListNoEvents(IssueList list) {
		this.issueList = list;
	}
	
	/**
	 * Add a listener that will be notified when an issue is selected.
	 * @param listener the listener
	 */
	public void addIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
		issueEventManager.addListener(listener);
	}

	/**
	 * Remove an issue listener from the list of listeners.
	 * @param listener the listener
	 */
	public void removeIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
		issueEventManager.removeListener(listener);
	}
	
	/**
	 * Notify listeners that an issue has been selected. If
	 * autoZoom is true, visualization should try to zoom to show
	 * the issue.
	 * @param issues the selected issues
	 * @param autoZoom true if the selection results from a user clicking 'next' or similar
	 */
	public void sendIssueSelectedEvent(List<Issue> issues, boolean autoZoom) {
		issueEventManager.emit(new IssueProvider.IssueSelectedEvent(issues, autoZoom));
	}

	public DataHeader getHeader() {
		return this.header;
	}

	public void setHeader(DataHeader header) {
		// Identity comparison: setting the same header object again fires no event.
		if (this.header != header) {
			this.header = header;			
			fireEvent(new MoleculeTableStructureChanged(this));
		}
	}

	/**
	 * All molecules are checked before one MoleculesChanged is fired for the whole batch.
	 */
	public void moleculesModified(List<Molecule> molecules, List<Issue> removedIssues, List<Issue> newIssues) {
		for (Molecule m : molecules) {
			ConsistencyChecker.check(m, this, removedIssues, newIssues, true);
		}
		fireEvent(new MoleculesChanged(this));
	}

	public void importParts(Project project) {
		boolean mapItems = false;
		addTableMolecules(project.getMolecules(), mapItems);
		// Issues are added directly, so no IssueListChanged event is fired, unlike addIssues.
		for (Issue issue : project.getIssueList().getIssues()) {
			this.issueList.add(issue);
		}
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/molecule_table_16_n_p.png");
	}
	
	public ClcTableModel getTableModel() {
		return new MoleculeTableModel(this);
	}
	
	public static class MoleculesChanged implements ObjectEvent {
		private MoleculeTable owner;
		
		public MoleculesChanged(MoleculeTable owner) {
			this.owner = owner;
		}

		@Override
		public ClcObject getObject() {
			return owner;
		}

		public boolean join(ObjectEvent event) {
			// Any two pending events of this class merge into one, whatever molecules they
			// concern.
			return event instanceof MoleculesChanged; // We do not need to
																								// keep track of
																								// each molecule
		}
		
	}

	public static class MoleculeListChanged implements ObjectEvent {
		private MoleculeTable owner;

		public MoleculeListChanged(MoleculeTable owner) {
			this.owner = owner;
		}

		@Override
		public ClcObject getObject() {
			return owner;
		}

		public boolean join(ObjectEvent event) {
			return event instanceof MoleculeListChanged; // We do not need to
																									// keep track of
																									// each molecule
		}
	}

	public static class MoleculeTableStructureChanged implements ObjectEvent {
		private MoleculeTable owner;

		public MoleculeTableStructureChanged(MoleculeTable owner) {
			this.owner = owner;
		}

		@Override
		public ClcObject getObject() {
			return owner;
		}

		public boolean join(ObjectEvent event) {
			return event instanceof MoleculeTableStructureChanged; // We do not need to keep track of all headers
		}

	}
	
	public void fireHeaderStructureChanged() {
		fireEvent(new MoleculeTableStructureChanged(this));
	}
}
