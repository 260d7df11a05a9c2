package com.zalvevio.api.structure.viewer.regressiontest;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.viewer.editors.Warnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that import preparation reproduces ligands and cofactors after they are stripped.
 */
public class PreparationTester {

	private Project project;
	private ApplicationContext context;

	/**
	 * Constructor taking the project to work with as well as an ApplicationContext.
	 * @param project The Project to test against.
	 * @param context The ApplicationContext used for the project facade.
	 */
	public PreparationTester(Project project, ApplicationContext context) {
		this.project = project;
		this.context = context;
	}

	/**
	 * Clones all ligands and cofactors in the project, strips them and then prepares them again. Checks the cloned
	 * and original molecule for equality and adds the clones and the found issues to the project.
	 */
	public void createClones() {

		// Loop over all molecules in the project and clone all cofactors and ligands
		List<Molecule> molecules = project.getMolecules();
		// The original and cloned lists are parallel: index i pairs an original with its clone, so
		// both must always be appended together.
		List<Molecule> originalMols = new ArrayList<Molecule>();
		List<Molecule> clonedMols = new ArrayList<Molecule>();
		// The clones live in a separate project so that preparation touches only them, never the
		// originals.
		Project clonedProject = new Project();
		IssueList issues = new IssueList();
		
		for (Molecule mol : molecules) {

			if ((mol instanceof Ligand) || (mol.getCategory() == Molecule.Category.COFACTOR)) {

				Molecule copy = MoleculeCloner.createStrippedClone(mol);
				clonedProject.addMolecule(copy);
				originalMols.add(mol);
				clonedMols.add(copy);
			}
		}

		// Preparation runs once over all clones, after every clone is added and before any
		// comparison.
		ImportPreparation importPrep = new ImportPreparation(issues, clonedProject);
		importPrep.prepare();

		// Compare all originals and clones
		for (int i = 0; i < originalMols.size(); i++) {

			MoleculeComparator.compare(originalMols.get(i), clonedMols.get(i), issues);
		}

		ProjectFacade facade = new ProjectFacade(project, context);
		try {
			facade.add(clonedProject.getMolecules());
			facade.addItems(issues.getIssues());
		} catch (ProjectFacade.PermissionException ex) {
			Warnings.showPermissionExceptionDialog(ex);
		}
	}

	/**
	 * Tests a single ligand or cofactor, checking strip+prepare against the molecule's original state.
	 *
	 * @param mol The molecule to test.
	 * @param issues An IssueList for logging issues/results.
	 */
	public void testSingleMolecule(Molecule mol, IssueList issues) {

		// Molecules that are neither ligands nor cofactors are ignored without any issue being
		// logged.
		if ((mol instanceof Ligand) || (mol.getCategory() == Molecule.Category.COFACTOR)) {

			Molecule copy = MoleculeCloner.createStrippedAndPreparedCopy(mol);
			MoleculeComparator.compare(mol, copy, issues);
		}
	}
}
