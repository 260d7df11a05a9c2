/*
 * Applies user-level changes to a molecule project as undoable edits, each done while holding a
 * permission obtained from the facade. Every mutating method follows the same sequence: request a
 * permission controller, open an undo-and-event block on the project, record a history entry,
 * build an edit object, apply it with performRedo, post it to the project, then release the
 * permission and close the block. Edits that change molecules share an UndoableConsistencyCheck,
 * which records the issues added and removed on the first redo and replays or reverses that record
 * afterwards. Conversion and modification first delete dependent items as a separate posted edit
 * inside the same block, so one user action can post two edits.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Molecule.Category;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Renameable;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ProjectFacade extends AbstractFacade {
	/**
	 * The same project handed to the superclass; every edit below reads and mutates it directly.
	 */
	private Project project;

	public ProjectFacade(Project project, ApplicationContext applicationContext) {
		super(project, null, applicationContext);
		this.project = project;
	}

	/**
	 * The controller is passed to the superclass constructor and then set again through
	 * setPermissionController.
	 */
	public ProjectFacade(Project project, ApplicationContext applicationContext, PermissionController controller) {
		super(project, controller, applicationContext);
		this.project = project;
		super.setPermissionController(controller);
	}

	/**
	 * Get all ProjectItems that depend on the molecules.
	 *
	 * @param items items
	 * @param withPermission permission
	 * @return A list of ProjectItem objects.
	 * @throws PermissionException Indicates a permission was requested, but not granted.
	 */
	public List<ProjectItem> getDependentProjectItems(List<? extends ProjectItem> items, boolean withPermission)
            throws PermissionException {
		// The flag only decides whether a permission is held during the lookup; both branches ask
		// the project with the same argument, true. The finally block releases the permission even
		// if the lookup throws.
		if (withPermission) {
			PermissionController requester = getPermissions("Deleting items from molecule project.");

			try {
				return project.getDependentItems(items, true);
			} finally {
				removePermissionController(requester);
			}
		} else {
			return project.getDependentItems(items, true);
		}
	}

	/**
	 * An empty list returns before any permission is requested, block opened or history written,
	 * so nothing is recorded for a no-op.
	 */
	public void deleteItems(List<? extends ProjectItem> items) throws PermissionException {
		if (items.size() == 0)
			return;
		PermissionController requester = getPermissions("Deleting items from molecule project.");

		try {
			// The list is widened to include items that depend on the requested ones, so the
			// expanded list, not the argument, is what gets deleted and counted in the edit name.
			List<ProjectItem> expandedItems = project.expandWithDependentItems(items, false);

			StringBuilder itemNames = new StringBuilder();
			if (expandedItems.size() > 0) {
				itemNames.append(TextUtils.pluralize("%s project item(s)", expandedItems.size()));
			}
			String editName = "deleted " + itemNames.toString();
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			// The edit is applied immediately and then posted, so the posted edit describes a
			// change that has already happened; undo later calls performUndo on it.
			UndoableDelete edit = new UndoableDelete(project, expandedItems);
			edit.performRedo();
			project.postEdit(edit);

			// The permission is released here on success and again in finally, which also covers
			// the path where an exception skips endUndoAndEventBlock.
			removePermissionController(requester);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(requester);
		}
	}


	/**
	 * Mirrors deleteItems but adds exactly the given items, with no expansion by dependencies.
	 */
	public void addItems(List<? extends ProjectItem> items) throws PermissionException {
		if (items.size() == 0)
			return;
		PermissionController requester = getPermissions("Adding items to molecule project.");

		try {
			StringBuilder itemNames = new StringBuilder();
			// After the empty-list return above this test always holds, so the edit name always
			// carries the item count.
			if (items.size() > 0) {
				itemNames.append(TextUtils.pluralize("%s project item(s)", items.size()));
			}
			String editName = "added " + itemNames.toString();
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			UndoableItemAdd edit = new UndoableItemAdd(project, items);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(requester);
		}
	}

	/**
	 * Validation rules: turning molecules into cofactors accepts only ligands, and turning them
	 * into ligands accepts only poses, cofactors, proteins or nucleic acids. For example, a list
	 * holding one POSE and target COFACTOR fails in the first loop with IllegalArgumentException.
	 * Other target categories pass these checks but are rejected when UndoableConversion is built.
	 */
	public void convert(List<Molecule> molecules, Category targetCategory) throws PermissionException {
		if (molecules.size() == 0)
			return;
		PermissionController requester = getPermissions("Converting molecules.");

		if (targetCategory == Category.COFACTOR) {
			for (Molecule m : molecules) {
				if (m.getCategory() != Category.LIGAND) {
					throw new IllegalArgumentException("Only Ligands may be converted to cofactors.");
				}
			}
		} else if (targetCategory == Category.LIGAND) {
			for (Molecule m : molecules) {
				if (!(m.getCategory() == Category.POSE || m.getCategory() == Category.COFACTOR
						|| m.getCategory() == Category.PROTEIN || m.getCategory() == Category.NUCLEIC_ACID)) {
					throw new IllegalArgumentException(
							"Only poses, cofactors, proteins, or nucleic acids may be converted to ligands.");
				}
			}
		}

		try {
			StringBuilder itemNames = new StringBuilder();
			itemNames.append(TextUtils.pluralize("%s molecules(s)", molecules.size()));
			String editName = "converted " + itemNames.toString();
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			// Items depending on the molecules are removed first as their own posted edit, so
			// undoing the block can restore them alongside the original molecules.
			List<ProjectItem> dependentItems = project.getDependentItems(molecules, false);
			if (dependentItems.size() > 0) {
				UndoableDelete delete = new UndoableDelete(project, dependentItems);
				delete.performRedo();
				project.postEdit(delete);
			}

			// Building the conversion already creates the converted copies; performRedo only swaps
			// originals for copies in the project.
			UndoableConversion edit = new UndoableConversion(project, molecules, targetCategory);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(requester);
		}
	}

	/**
	 * Adds without a consistency check and hands the posted edit back to the caller.
	 */
	public Facade.PermissionSeekerUndoableEdit add(List<Molecule> molecules) throws PermissionException {
		return add(molecules, false);
	}

	/**
	 * Same add path with the consistency check enabled; the returned edit is discarded.
	 */
	public void addAndCheck(List<Molecule> molecules) throws PermissionException {
		add(molecules, true);
	}

	/**
	 * Unique naming is always requested here; only the consistency check varies with the caller.
	 */
	private Facade.PermissionSeekerUndoableEdit add(List<Molecule> molecules, boolean check) throws PermissionException {
		PermissionController requester = getPermissions("Adding molecules to molecule project.");

		try {
			String editName = TextUtils.pluralize("added %s molecule(s)", molecules.size());
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			UndoableAdd edit = new UndoableAdd(project, molecules, true, check);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();

			return edit;
		} finally {
			removePermissionController(requester);
		}
	}

	/**
	 * The permission is requested before the name comparison, so an unchanged name still needs
	 * permission, but it returns without opening an undo block or writing history; the finally
	 * block still releases the permission.
	 */
	public void rename(Renameable renameable, String newName) throws PermissionException {
		PermissionController requester = getPermissions("Renaming.");

		try {
			String oldName = renameable.getName();
			if (oldName.equals(newName))
				return;

			String editName = String.format("renamed from %s to %s", oldName, newName);
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			UndoableRename edit = new UndoableRename(project, renameable, newName);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(requester);
		}
	}

	/**
	 * The caller's edit identifier serves as both the undo block name and the history text.
	 */
	@Override
	public Facade.PermissionSeekerUndoableEdit modifyMolecule(
			List<? extends MoleculeModification> modifications, String editIdentifier) throws PermissionException {
		PermissionController requester = getPermissions("Modifying molecule.");

		try {
			project.startUndoAndEventBlock(editIdentifier);
			project.addHistory(new HistoryEntry(editIdentifier, getApplicationContext()));

			// Find all molecules affected by the modifications.
			List<Molecule> allAffectedMolecules = new ArrayList<Molecule>();
			// Collects each distinct molecule once, keeping first-seen order; modifications on A,
			// B, A give [A, B].
			for (MoleculeModification mod : modifications) {
				Molecule molecule = mod.getMolecule();
				if (!allAffectedMolecules.contains(molecule)) {
					allAffectedMolecules.add(molecule);
				}
			}

			List<ProjectItem> dependentItems = project.getDependentItems(allAffectedMolecules, false);

			// Find out which items need to be deleted.
			List<ProjectItem> itemsToDelete = new ArrayList<ProjectItem>();
            // An item is deleted if any modification says it must be; the break stops one item
            // from being added once per matching modification.
            for (ProjectItem item : dependentItems) {
                for (MoleculeModification mod : modifications) {
                    if (mod.needsToBeDeleted(item)) {
                        itemsToDelete.add(item);
                        break;
                    }
                }
            }

			// The delete edit is posted only when something must go, ahead of the modification
			// edit in the same block.
			if (itemsToDelete.size() > 0) {
				UndoableDelete edit = new UndoableDelete(project, itemsToDelete);
				edit.performRedo();
				project.postEdit(edit);
			}

			UndoableMoleculeModification edit = new UndoableMoleculeModification(
					project, modifications);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();

			return edit;
		} finally {
			removePermissionController(requester);
		}
	}

	public void setBindingPocketContainer(BindingPocketContainer container) throws PermissionException {
		PermissionController requester = getPermissions("Adding binding pockets to molecule project.");
		try {
			// String.format with no arguments just yields the literal text.
			String editName = String.format("added binding pockets to project");
			project.startUndoAndEventBlock(editName);
			project.addHistory(new HistoryEntry(editName, getApplicationContext()));

			// The current container is read before the redo replaces it, so undo can put it back.
			BindingPocketContainer oldContainer = project.getBindingPocketContainer();
			UndoableSetBindingPocketContainer edit = new UndoableSetBindingPocketContainer(project, container, oldContainer);
			edit.performRedo();
			project.postEdit(edit);

			removePermissionController(requester);
			project.endUndoAndEventBlock();
		} finally {
			removePermissionController(requester);
		}
	}

	/**
	 * Removes project items; on redo it reruns the consistency check on the molecules that owned
	 * the removed items.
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
			this.checker = new UndoableConsistencyCheck(project);
		}

		/**
		 * Re-adds the items in list order, then reverses the issue changes recorded by the
		 * checker. The checker needs a prior redo to have filled its issue lists, which the facade
		 * ensures by calling performRedo before posting.
		 */
		@Override
		protected void performUndo() {
            for (ProjectItem item : items) {
                project.add(item);
            }

			checker.undoCheckMolecules();
		}

		@Override
		protected void performRedo() {
			// A set collapses items sharing a parent molecule into one entry; items whose parent
			// is not a Molecule add nothing to the check.
			Set<Molecule> molecules = new HashSet<Molecule>();
            for (ProjectItem item : items) {
                project.remove(item);
                if (item.getProjectItemParent() != null && item.getProjectItemParent() instanceof Molecule) {
                    molecules.add((Molecule) item.getProjectItemParent());
                }
            }

			checker.redoCheckMolecules(new ArrayList<Molecule>(molecules));
		}
	}

	/**
	 * Adds arbitrary project items with no consistency check; undo simply removes them again.
	 */
	private static class UndoableItemAdd extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<? extends ProjectItem> items;

		private final Project project;

		public UndoableItemAdd(Project project, List<? extends ProjectItem> items) {
			super(project);
			this.project = project;
			this.items = items;
            // Visualization IDs are cleared once, when the edit is built, not on every redo.
            for (ProjectItem item : items) {
                item.clearVisualizationID();
            }
		}

		@Override
		protected void performUndo() {
            for (ProjectItem item : items) {
                project.remove(item);
            }
		}

		@Override
		protected void performRedo() {
            for (ProjectItem item : items) {
                project.add(item);
            }
		}
	}

	private static class UndoableSetBindingPocketContainer extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;
		private final Project project;
		private final BindingPocketContainer container;
		private BindingPocketContainer previousContainer;


		public UndoableSetBindingPocketContainer(Project project,
				BindingPocketContainer container, BindingPocketContainer previousContainer) {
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
	 * Adds molecules and is returned to callers of add, optionally renaming them to unique names
	 * and running the consistency check.
	 */
	private static class UndoableAdd extends Facade.PermissionSeekerUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> molecules;
		private final Project project;
		private boolean uniqueNames;
		private UndoableConsistencyCheck checker;
		private boolean consistencyCheck;
		public UndoableAdd(Project project, List<Molecule> molecules, boolean uniqueNames, boolean consistencyCheck) {
			super(project);
			this.project = project;
			this.molecules = molecules;
			this.uniqueNames = uniqueNames;
			this.checker = new UndoableConsistencyCheck(project);
			this.consistencyCheck = consistencyCheck;
            for (ProjectItem item : molecules) {
                item.clearVisualizationID();
            }
		}

		@Override
		protected void performUndo() {
            for (Molecule molecule : molecules) {
                project.removeMolecule(molecule);
            }

			if (consistencyCheck) {
				checker.undoCheckMolecules();
			}
		}

		@Override
		protected void performRedo() {
            for (Molecule molecule : molecules) {
                // A unique name is taken from the project before each molecule is added, so a
                // later redo computes it again; undo removes the molecules but leaves the assigned
                // names.
                if (uniqueNames) {
                    molecule.setName(project.getUniqueName(molecule), true);
                }
                project.addMolecule(molecule);
            }
			if (consistencyCheck) {
				checker.redoCheckMolecules(molecules);
			}
		}
	}

	/**
	 * Makes the issue bookkeeping after molecule changes undoable. A null newIssues marks that no
	 * redo has run yet.
	 */
	private static class UndoableConsistencyCheck {
		private Project project;
		private List<Issue> oldIssues;
		private List<Issue> newIssues;

		UndoableConsistencyCheck(Project project) {
			this.project = project;
		}

		/**
		 * The first call passes two empty lists to moleculesModified, which the project fills with
		 * the issues it drops and adds. Later calls replay that result without recomputing: old
		 * issues are removed and new ones added.
		 */
		void redoCheckMolecules(List<Molecule> molecules) {
			if (newIssues == null) {
				newIssues = new ArrayList<Issue>();
				oldIssues = new ArrayList<Issue>();
				project.moleculesModified(molecules, oldIssues, newIssues);
			} else {
                for (ProjectItem item : oldIssues) {
                    project.remove(item);
                }
                for (ProjectItem item : newIssues) {
                    project.add(item);
                }
			}
		}

		/**
		 * Reverses the recorded result: the new issues are removed and the old ones restored.
		 */
		void undoCheckMolecules() {
            for (ProjectItem item : newIssues) {
                project.remove(item);
            }
            for (ProjectItem item : oldIssues) {
                project.add(item);
            }
		}
	}

	/**
	 * Replaces molecules with copies in a new category; the copies are made once in the
	 * constructor, so every redo and undo swaps the same objects in and out.
	 */
	private static class UndoableConversion extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<Molecule> molecules;
		private final List<Molecule> convertedMolecules;
		private final Project project;
		private Category targetCategory;
		private UndoableConsistencyCheck checker;

		public UndoableConversion(Project project, List<Molecule> molecules, Category targetCategory) {
			super(project);
			this.project = project;
			this.molecules = molecules;
			this.targetCategory = targetCategory;
			this.checker = new UndoableConsistencyCheck(project);

			this.convertedMolecules = new ArrayList<Molecule>(this.molecules.size());
            for (Molecule molecule : this.molecules) {
                convert(molecule);
            }
		}

		/**
		 * A ligand target yields a Ligand copy and a cofactor target a plain Molecule copy; in
		 * both cases the category is set explicitly on the copy. Any other target throws, which
		 * aborts the constructor.
		 */
		private void convert(Molecule molecule) {
			if (targetCategory == Category.LIGAND) {
				Ligand ligand = new Ligand(molecule);
				ligand.setCategory(targetCategory);
				convertedMolecules.add(ligand);
			} else if (targetCategory == Category.COFACTOR) {
				Molecule cofactor = new Molecule(molecule);
				cofactor.setCategory(targetCategory);
				convertedMolecules.add(cofactor);
			} else {
				throw new IllegalArgumentException("Can only convert to either Ligand or Cofactor");
			}
		}

		/**
		 * Removes the copies before re-adding the originals, the reverse of redo, then reverts the
		 * issues found for the copies.
		 */
		@Override
		protected void performUndo() {
            for (Molecule convertedMolecule : convertedMolecules) {
                project.removeMolecule(convertedMolecule);
            }
            for (Molecule molecule : molecules) {
                project.addMolecule(molecule);
            }

			checker.undoCheckMolecules();
		}

		@Override
		protected void performRedo() {
            // The consistency check runs on the converted copies, not the originals that were
            // removed.
            for (Molecule molecule : molecules) {
                project.removeMolecule(molecule);
            }
            for (Molecule convertedMolecule : convertedMolecules) {
                project.addMolecule(convertedMolecule);
            }
			checker.redoCheckMolecules(convertedMolecules);
		}
	}

	/**
	 * Swaps a renameable object's name between the name it had at construction and the new one.
	 */
	private static class UndoableRename extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final Renameable renameable;
		private final String newName;
		private final String oldName;

		/**
		 * Create an undoable rename action.
		 *
		 * @param renameable renameable object
		 * @param newName name
		 */
		public UndoableRename(Project project, Renameable renameable, String newName) {
			super(project);
			this.renameable = renameable;
			this.newName = newName;
			// The old name is captured at construction, so the edit must be built before the name
			// changes; the facade builds it before calling performRedo.
			this.oldName = renameable.getName();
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
	 * Applies a list of molecule modifications as one edit and runs the consistency check on the
	 * distinct molecules they touch.
	 */
	private static class UndoableMoleculeModification extends Facade.PermissionSeekerUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final List<? extends MoleculeModification> modifications;
		private UndoableConsistencyCheck checker;
		private List<Molecule> molecules = new ArrayList<Molecule>();

		/**
		 * Creates a new UndoableEdit consisting of a list of MoleculeModifications.
		 *
		 * @param project project
		 * @param modifications modifications for the molecule
		 */
		public UndoableMoleculeModification(Project project, List<? extends MoleculeModification> modifications) {
			super(project);
			this.modifications = modifications;
			this.checker = new UndoableConsistencyCheck(project);
            for (MoleculeModification mod : modifications) {
                Molecule molecule = mod.getMolecule();
                if (!molecules.contains(molecule)) {
                    molecules.add(molecule);
                }
            }
		}

		@Override
		protected void performUndo() {
			// Undoes the modifications in reverse order so each is reverted against the state it
			// produced; with three modifications i runs 2, 1, 0.
			for (int i = modifications.size(); --i >= 0;) {
				modifications.get(i).performUndo();
			}

			checker.undoCheckMolecules();
		}

		@Override
		protected void performRedo() {
            // Redo applies the modifications in list order before the consistency check on the
            // affected molecules.
            for (MoleculeModification modification : modifications) {
                modification.performRedo();
            }
			checker.redoCheckMolecules(molecules);
		}
	}


	/**
	 * An exception indicating that a permission was requested, but not granted.
	 */
	public static class PermissionException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The reason is kept separately and also passed to the superclass as the exception
		 * message.
		 */
		private final String reason;

		public PermissionException(String reason) {
			super(reason);
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}
	}
}
