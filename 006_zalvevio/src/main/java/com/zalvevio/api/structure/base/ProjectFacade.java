package com.zalvevio.api.structure.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Renameable;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to modify Project instances. All modifications are undoable, and will
 * fail if the permission to modify the project cannot be obtained. Each
 * modification adds its edit to the undo-queue and adds an entry to the
 * project's history.
 */
public final class ProjectFacade extends AbstractFacade {
	private Project project;
	/**
	 * Creates a Project facade without a permission controller.
	 * 
	 * @param project
	 *            project that will be modified
	 * @param applicationContext
	 *            the application context
	 */
	public ProjectFacade(Project project, ApplicationContext applicationContext) {
		super(project, null, applicationContext);
		this.project = project;
	}

	/**
	 * Creates a Project facade.
	 * 
	 * @param project
	 *            project that will be modified
	 * @param applicationContext
	 *            the application context
	 * @param permissionController the permission controller that will be used for this facade
	 */
	public ProjectFacade(Project project, ApplicationContext applicationContext, PermissionController permissionController) {
		super(project, permissionController, applicationContext);
		this.project = project;
		setPermissionController(permissionController);
	}


	/**
	 * Gets ProjectItems in the project that depend on the items <br>
	 * Can be used to ask the user before deleting items.
	 * 
	 * @param items
	 *            input list of items to check dependents for
	 * @param throwExceptionIfLocked if true, permission is obtained first and PermissionException is thrown if it cannot be obtained. If false, no permission is requested.
	 * @return list of dependent items
	 * @throws PermissionException
	 */
	public List<ProjectItem> getDependentProjectItems(final List<? extends ProjectItem> items, boolean throwExceptionIfLocked) throws PermissionException {
		if (throwExceptionIfLocked) {
			// Permission is obtained only to confirm the project is not locked; it is released as
			// soon as the dependents are read.
			PermissionController pc = getPermissions("Deleting items from molecule project.");

			try {
				return project.getDependentItems(items, true);

			} finally {
				removePermissionController(pc);
			}
		} else {
			return project.getDependentItems(items, true);
		}
	}

	/**
	 * Deletes items from the Project and dependent items
	 * 
	 * @param items
	 *            The items to be deleted
	 * @throws PermissionException
	 */
	public void deleteItems(List<? extends ProjectItem> items) throws PermissionException {
		if (items.size() == 0) {
			return;
		}
		// Empty input returns before permission is requested, so nothing is recorded and no undo
		// block is opened.
		PermissionController pc = getPermissions("Deleting items from molecule project.");
		try {
			// Dependents are expanded before the description is built, so the count includes them:
			// deleting two items that one other item depends on describes three.
			items = project.expandWithDependentItems(items, false);	

			StringBuilder sb = new StringBuilder();
			if (items.size() > 0) {
				sb.append(TextUtils.pluralize("%s project item(s)", items.size()));
			}
			String desc = "deleted " + sb.toString();
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			// The history entry and the delete edit share one undo block, so a single undo
			// restores all removed items.
			UndoableDelete ud = new UndoableDelete(project, items);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Undoable add of items. No dependent items are deleted.
	 * 
	 * @param items
	 *            the items that will be added
	 * @throws PermissionException
	 */
	public void addItems(List<? extends ProjectItem> items) throws PermissionException {
		if (items.size() == 0) {
			return;
		}
		PermissionController pc = getPermissions("Adding items to molecule project.");
		try {

			StringBuilder sb = new StringBuilder();
			if (items.size() > 0) {
				sb.append(TextUtils.pluralize("%s project item(s)", items.size()));
			}
			String desc = "added " + sb.toString();
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			UndoableItemAdd ud = new UndoableItemAdd(project, items);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Converts molecules to the target category (ligand or cofactor) <br>
	 * Dependent items are deleted first. <br>
	 * 
	 * @param molecules
	 * @param targetCategory
	 * @throws PermissionException
	 */
	public void convert(List<Molecule> molecules, Molecule.Category targetCategory) throws PermissionException {
		if (molecules.size() == 0) {
			return;
		}
		PermissionController pc = getPermissions("Converting molecules.");

		// Validation runs inside the try, so an IllegalArgumentException still releases the
		// permission.
		try {
			// Only COFACTOR and LIGAND targets are checked here; any other category is rejected
			// later by the UndoableConversion constructor.
			if (targetCategory == Molecule.Category.COFACTOR) {
				for (Molecule m : molecules) {
					if (m.getCategory() != Molecule.Category.LIGAND) {
						throw new IllegalArgumentException("Only Ligands may be converted to cofactors.");
					}
				}
			} else if (targetCategory == Molecule.Category.LIGAND) {
				for (Molecule m : molecules) {
					if (m.getCategory() != Molecule.Category.POSE && m.getCategory() != Molecule.Category.COFACTOR
							&& m.getCategory() != Molecule.Category.PROTEIN && m.getCategory() != Molecule.Category.NUCLEIC_ACID) {
						throw new IllegalArgumentException("Only poses, cofactors, proteins, or nucleic acids may be converted to ligands.");
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append(TextUtils.pluralize("%s molecules(s)", molecules.size()));
			
			String desc = "converted " + sb.toString();
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			// Dependent items are removed before conversion, since they refer to the molecules
			// that are being replaced.
			List<ProjectItem> dependentItems = project.getDependentItems(molecules, false);	

			if (dependentItems.size() > 0) {
				UndoableDelete de = new UndoableDelete(project, dependentItems);
				de.performRedo();
				project.postEdit(de);
			}
			// The delete and the conversion are posted in the same undo block, so undoing a
			// conversion also restores the deleted dependents.
			UndoableConversion ud = new UndoableConversion(project, molecules, targetCategory);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}
	
	
	/**
	 * Adds molecules<br>
	 * Does not run the consistency checker. Run addAndCheck to also run the
	 * consistency checker.
	 * 
	 * @return The undoable edit created while performing the add.
	 * @throws PermissionException
	 */

	public Facade.PermissionSeekerUndoableEdit add(List<Molecule> molecules) throws PermissionException {
		return add(molecules, false);
	}

	/**
	 * Adds molecules<br>
	 * Also runs the consistency checker on the added molecules.
	 */
	public void addAndCheck(List<Molecule> molecules) throws PermissionException {
		add(molecules, true);
	}

	private Facade.PermissionSeekerUndoableEdit add(List<Molecule> molecules, boolean runConsistencyChecker) throws PermissionException {
		// Unlike the other methods, an empty list is not short-circuited and still produces an
		// edit and a history entry.
		PermissionController pc = getPermissions("Adding molecules to molecule project.");
		try {
			String desc = TextUtils.pluralize("added %s molecule(s)", molecules.size());
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			
			// Always true here, so every added molecule may be renamed to avoid clashes with names
			// already in the project.
			boolean uniqueNames = true;
			UndoableAdd ud = new UndoableAdd(project, molecules, uniqueNames, runConsistencyChecker);
			ud.performRedo();
			project.postEdit(ud);

			removePermissionController(pc);
			project.endUndoAndEventBlock();
			
			return ud;
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Does a rename of the item passed in
	 * 
	 * @param renameable
	 *            the thing being renamed
	 * @param newName
	 *            the new name
	 */
	public void rename(Renameable renameable, String newName) throws PermissionException {
		PermissionController pc = getPermissions("Renaming.");
		try {
			String oldName = renameable.getName();
			// An unchanged name returns without an edit or a history entry; the permission is
			// still released by the finally block.
			if (oldName.equals(newName)) {
				return;
			}
			String desc = String.format("renamed from %s to %s", oldName, newName);
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			UndoableRename ud = new UndoableRename(project, renameable, newName);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}

	@Override
	public Facade.PermissionSeekerUndoableEdit modifyMolecule(List <? extends MoleculeModification > modifications, String description) throws PermissionException {
		PermissionController pc = getPermissions("Modifying molecule.");

		try {
			project.startUndoAndEventBlock(description);			
			project.addHistory(new HistoryEntry(description, getApplicationContext()));
			// Find dependent items to delete
			List<Molecule> molecules = new ArrayList<Molecule>();
			for (MoleculeModification mm : modifications) {
				Molecule m = mm.getMolecule();
				// Each molecule is listed once even when several modifications target it.
				if (!molecules.contains(m)) {
					molecules.add(m);
				}
			}
			List<ProjectItem> dependentItems = project.getDependentItems(molecules, false);
			// Delete the items
			List<ProjectItem> itemsToBeDeleted = new ArrayList<ProjectItem>();
			// The break keeps an item from being added twice when more than one modification needs
			// it deleted.
			for (ProjectItem pi : dependentItems) {
				for (MoleculeModification mm : modifications) {
					if (mm.needsToBeDeleted(pi)) {
						itemsToBeDeleted.add(pi);
						break;
					}
				}
			}
			// The delete edit is posted before the modification edit, so undo restores the
			// dependents only after the molecules are back in their prior state.
			if (itemsToBeDeleted.size() > 0) {
				UndoableDelete de = new UndoableDelete(project, itemsToBeDeleted);
				de.performRedo();
				project.postEdit(de);
			}
			// Modify the molecule
			UndoableMoleculeModification ud = new UndoableMoleculeModification(project, modifications);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
			return ud;
		} finally {
			removePermissionController(pc);
		}		
	}

	/**
	 * Sets the BindingPocketContainer
	 * @param bindingPocketContainer
	 * @throws PermissionException
	 */
	public void setBindingPocketContainer(BindingPocketContainer bindingPocketContainer) throws PermissionException {
		PermissionController pc = getPermissions("Adding binding pockets to molecule project.");
		try {
			String desc = String.format("added binding pockets to project");
			project.startUndoAndEventBlock(desc);			
			project.addHistory(new HistoryEntry(desc, getApplicationContext()));
			// The current container is captured before the redo so undo can restore it, including
			// when it is null.
			BindingPocketContainer oldContainer = project.getBindingPocketContainer();
			UndoableSetBindingPocketContainer ud = new UndoableSetBindingPocketContainer(project, bindingPocketContainer, oldContainer);
			ud.performRedo();
			project.postEdit(ud);
			removePermissionController(pc);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(pc);
		}
	}

	/**
	 * Removes items and reruns the consistency check on the molecules that owned them.
	 */
	private static class UndoableDelete extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<? extends ProjectItem> items;
		private final Project project;
		private UndoableConsistencyCheck checker;

		public UndoableDelete(Project project, List<? extends ProjectItem> items) {
			super(project);
			this.project = project;
			this.items = items;
			checker = new UndoableConsistencyCheck(project);
		}

		@Override
		protected void performUndo() {
			// Undo does not reset parents; it only re-adds the items and restores the recorded
			// issues.
			for (ProjectItem i : items) {
				project.add(i);
			}
			checker.undoCheckMolecules();
		}

		@Override
		protected void performRedo() {
			// A set, so a molecule that owned several deleted items is checked once.
			Set<Molecule> parents = new HashSet<Molecule>();
			for (ProjectItem i : items) {
				project.remove(i);
				if (i.getProjectItemParent() != null && i.getProjectItemParent() instanceof Molecule) {
					parents.add((Molecule) i.getProjectItemParent());
				}
			}
			// Only the parents of removed items are checked; items whose parent is not a Molecule
			// add nothing.
			checker.redoCheckMolecules(new ArrayList<Molecule>(parents));
		}
	}

	private static class UndoableItemAdd extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<? extends ProjectItem> items;
		private final Project project;

		public UndoableItemAdd(Project project, List<? extends ProjectItem> items) {
			super(project);
			this.project = project;
			this.items = items;
			// Clearing id since the old ones might be taken
			for (ProjectItem pi : items) {
				pi.clearVisualizationID();
			}
		}

		@Override
		protected void performUndo() {
			for (ProjectItem i : items) {
				project.remove(i);
			}
		}

		@Override
		protected void performRedo() {
			for (ProjectItem i : items) {
				project.add(i);
			}
		}
	}

	/**
	 * UndoableEdit that sets a BindingPocketContainer
	 *
	 */
	private static class UndoableSetBindingPocketContainer extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final BindingPocketContainer container;
		private final Project project;
		private BindingPocketContainer previousContainer;

		public UndoableSetBindingPocketContainer(Project project, BindingPocketContainer container, BindingPocketContainer previousContainer) {
			super(project);
			this.project = project;
			this.container = container;
			this.previousContainer = previousContainer;
		}

		@Override
		protected void performUndo() {
			project.setBindingPocketContainer(previousContainer);
		}

		@Override
		protected void performRedo() {
			project.setBindingPocketContainer(container);
		}
	}

	/**
	 *  UndoableEdit that adds a list of molecules to a Project
	 * 
	 */
	private static class UndoableAdd extends Facade.PermissionSeekerUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> molecules;
		private final Project project;
		private boolean uniqueNames;
		private boolean consistencyCheck;
		private UndoableConsistencyCheck checker;

		public UndoableAdd(Project project, List<Molecule> molecules, boolean uniqueNames, boolean consistencyCheck) {
			super(project);
			this.project = project;
			this.molecules = molecules;
			this.uniqueNames = uniqueNames;
			this.consistencyCheck = consistencyCheck;
			checker = new UndoableConsistencyCheck(project);
			// Clearing id since the old ones might be taken
			for (ProjectItem pi : molecules) {
				pi.clearVisualizationID();
			}
		}

		@Override
		protected void performUndo() {
			for (Molecule m : molecules) {
				project.removeMolecule(m);
			}
			// The checker is only touched when checking is on, because its issue lists stay null
			// until the first redo runs a check.
			if (consistencyCheck) {
				checker.undoCheckMolecules();
			}
		}

		@Override
		protected void performRedo() {
			for (Molecule m : molecules) {
				if (uniqueNames) {
					// The name is chosen on every redo, before the molecule is added, so later
					// molecules in the list also avoid names taken by earlier ones.
					String newName = project.getUniqueName(m);
					m.setName(newName, true);
				}
				project.addMolecule(m);
			}
			if (consistencyCheck) {
				checker.redoCheckMolecules(molecules);
			}
		}
	}

	/**
	 * A helper that runs the project's consistency check for modified
	 * molecules. The check is only run on the first redo; the resulting
	 * issues are kept so that later undos and redos just remove and
	 * reinstall them.
	 */
	private static class UndoableConsistencyCheck {
		private Project project;

		private List<Issue> oldIssues;
		private List<Issue> newIssues;

		/**
		 * Creates the consistency checker for the given project.
		 * 
		 * @param project
		 *            the project that will be checked
		 */
		UndoableConsistencyCheck(Project project) {
			this.project = project;
		}

		/**
		 * On first redo the consistency check is run on the molecules and the
		 * removed and added issues are recorded. On succeeding redos the
		 * recorded issues are installed to the model instead of running the
		 * check again.
		 */
		void redoCheckMolecules(List<Molecule> molecules) {
			// newIssues doubles as the first-run flag: the check runs once and later redos replay
			// the recorded issues.
			if (newIssues == null) {
				newIssues = new ArrayList<Issue>();
				oldIssues = new ArrayList<Issue>();

				// The project fills both lists: issues it removed go into oldIssues and issues it
				// created go into newIssues.
				project.moleculesModified(molecules, oldIssues, newIssues);
			} else {
				for (ProjectItem i : oldIssues) {
					project.remove(i);
				}
				for (ProjectItem i : newIssues) {
					project.add(i);
				}
			}
		}

		/**
		 * Removes the new issues and reinstalls the old ones.
		 */
		void undoCheckMolecules() {
			// Reverse of the redo order: new issues are removed before old ones are restored, so
			// both are never present together.
			for (ProjectItem i : newIssues) {
				project.remove(i);
			}
			for (ProjectItem i : oldIssues) {
				project.add(i);
			}
		}
	}

	/**
	 * Undoable conversion.
	 * Takes a list of molecules. Creates a list of new molecules of type targetCategory.
	 */
	private static class UndoableConversion extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> oldMolecules;
		private final List<Molecule> convertedMolecules;
		private final Project project;
		private Molecule.Category targetCategory;
		private UndoableConsistencyCheck checker;

		public UndoableConversion(Project project, List<Molecule> molecules, Molecule.Category targetCategory) {
			super(project);
			this.project = project;
			oldMolecules = molecules;
			this.targetCategory = targetCategory;
			checker = new UndoableConsistencyCheck(project);
			// Create list of converted molecules
			convertedMolecules = new ArrayList<Molecule>(oldMolecules.size());
			for (Molecule m : oldMolecules) {
				convert(m);
			}
		}

		private void convert(Molecule m) {
			if (targetCategory == Molecule.Category.LIGAND) {
				Ligand l = new Ligand(m);
				l.setCategory(targetCategory);
				convertedMolecules.add(l);
			} else if (targetCategory == Molecule.Category.COFACTOR) {
				Molecule c = new Molecule(m);
				c.setCategory(targetCategory);
				convertedMolecules.add(c);
			} else {
				// This throws during construction, before anything is added or removed.
				throw new IllegalArgumentException("Can only convert to either Ligand or Cofactor");
			}
		}

		@Override
		protected void performUndo() {
			for (Molecule m : convertedMolecules) {
				project.removeMolecule(m);
			}
			for (Molecule m : oldMolecules) {
				project.addMolecule(m);
			}
			checker.undoCheckMolecules();
		}

		@Override
		protected void performRedo() {
			for (Molecule m : oldMolecules) {
				project.removeMolecule(m);
			}
			for (Molecule m : convertedMolecules) {
				project.addMolecule(m);
			}
			// Only the converted molecules are checked; the removed originals are not.
			checker.redoCheckMolecules(convertedMolecules);
		}
	}
	
	private static class UndoableRename extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;

		private final Renameable renameable;

		private final String newName;
		private final String oldName;

		public UndoableRename(Project project, Renameable renameable, String newName) {
			super(project);
			this.renameable = renameable;
			this.newName = newName;
			// The old name is read at construction, which must happen before performRedo changes
			// it.
			oldName = renameable.getName();
		}

		@Override
		protected void performUndo() {
			renameable.setName(oldName, true);
		}

		@Override
		protected void performRedo() {
			renameable.setName(newName, true);
		}
	}

	/**
	 * Undoable edit that performs a list of MoleculeModifications. After running the modifications it runs a consistency check.
	 * Both operation are undoable.
	 */
	private static class UndoableMoleculeModification extends Facade.PermissionSeekerUndoableEdit {
		private static final long serialVersionUID = 1L;

		private final List<? extends MoleculeModification> modifications;
		/**
		 * Molecules are collected once here so the consistency check runs on the same list on
		 * every redo.
		 */
		private List<Molecule> molecules = new ArrayList<Molecule>();
		private UndoableConsistencyCheck checker;


		public UndoableMoleculeModification(Project project, List<? extends MoleculeModification> modifications) {
			super(project);
			this.modifications = modifications;
			checker = new UndoableConsistencyCheck(project);
			for (MoleculeModification mm : modifications) {
				Molecule m = mm.getMolecule();
				if (!molecules.contains(m)) {
					molecules.add(m);
				}
			}			
		}

		
		@Override
		protected void performUndo() {
			// Modifications are undone in reverse order so each one sees the state it left behind
			// during redo.
			for (int i = modifications.size(); --i >= 0; ) {
				modifications.get(i).performUndo();
			}
			checker.undoCheckMolecules();
		}

		
		@Override
		protected void performRedo() {
			for (MoleculeModification mm : modifications) {
				mm.performRedo();
			}
			// The check runs only after all modifications are applied, so it sees their combined
			// result.
			checker.redoCheckMolecules(molecules);
		}
	}

	/**
	 * PermissionException is thrown if the current thread does not have a permission to access and change the MoleculeProject.
	 */
	public static class PermissionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String reason;

		/**
		 * Constructor that creates an exception with the given reason attached.
		 * 
		 * @param reason
		 */
		public PermissionException(String reason) {
			super(reason);
			this.reason = reason;
		}

		/**
		 * The reason that was passed in at construction.
		 * 
		 * @return reason
		 */
		public String getReason() {
			return reason;
		}

	}

}
