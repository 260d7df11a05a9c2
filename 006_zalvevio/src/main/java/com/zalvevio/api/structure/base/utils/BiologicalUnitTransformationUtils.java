/*
 * Finds, compares and removes the biological unit transformation records attached to a project's
 * chains. Every project-level query works over the same item list, built from the Chain of each
 * protein chain and every chain of each nucleic acid, and reads records through
 * ProjectItemGroupUtils. Both duplicate detection and membership use list contains, so the
 * equality of BiologicalUnitTransformation decides when two records count as the same unit.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.ProteinChain;

import java.util.ArrayList;
import java.util.List;

public class BiologicalUnitTransformationUtils {
	private BiologicalUnitTransformationUtils() {
	}

	/**
	 * Returns null when the item has no records, otherwise the first record flagged as
	 * author-defined, falling back to the first record in list order.
	 */
	public static BiologicalUnitTransformation getBestBiologicalUnit(ProjectItem pi) {
		List<BiologicalUnitTransformation> butList = getBiologicalUnits(pi);

		if (butList.isEmpty()) {
			return null;
		}

		for (BiologicalUnitTransformation but : butList) {
			if (but.isAuthor()) {
				return but;
			}
		}

		return butList.get(0);
	}

	/**
	 * Keeps only the first occurrence of each unit, so the result follows item order and then
	 * record order within each item.
	 */
	public static List<BiologicalUnitTransformation> getUniqueBiologicalUnits(Project project) {
		List<BiologicalUnitTransformation> biologicalUnits = new ArrayList<>();

		for (ProjectItem pi : getProjectItemsTypicallyAssociatedWithBiologicalUnits(project)) {
			for (BiologicalUnitTransformation but : getBiologicalUnits(pi)) {
				if (!biologicalUnits.contains(but)) {
					biologicalUnits.add(but);
				}
			}
		}

		return biologicalUnits;
	}

	private static List<ProjectItem> getProjectItemsTypicallyAssociatedWithBiologicalUnits(Project project) {
		List<ProjectItem> piList = new ArrayList<>();

		for (ProteinChain pc : project.getProteinChains()) {
			piList.add(pc.getChain());
		}

		for (NucleicAcid na : project.getNucleicAcids()) {
			for(NucleicChain nc : na.getChains()) {
				piList.add(nc);
			}
		}

		return piList;
	}

	/**
	 * Returns true as soon as any chain item lacks this unit among its records, and false for a
	 * project with no chain items.
	 */
	public static boolean chainsInProjectButNotInBiomolecule(Project project, BiologicalUnitTransformation but) {
		for (ProjectItem pi : getProjectItemsTypicallyAssociatedWithBiologicalUnits(project)) {

			if (!bioUnitIsInProjectItem(but, pi)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gives the chain identifiers the unit lists that no carrying item has; for a chain list of A,
	 * B and C where only items A and B carry the unit, the result is C.
	 */
	public static List<String> getMissingChains(Project project, BiologicalUnitTransformation but) {
		List<String> presentChains = new ArrayList<>();

		for (ProjectItem pi : getProjectItemsTypicallyAssociatedWithBiologicalUnits(project)) {
			if (bioUnitIsInProjectItem(but, pi)) {
				if (pi instanceof Chain) {
					presentChains.add(((Chain) pi).getIdentifier());
				}

				if (pi instanceof NucleicChain) {
					presentChains.add(((NucleicChain) pi).getIdentifier());
				}
			}
		}

		List<String> chainList = but.getChainList();
		// Removes the present identifiers in place from the list that getChainList returned.
		chainList.removeAll(presentChains);
		return chainList;

	}

	/**
	 * Returns the first chain item that carries the unit and whose identifier equals chainId, or
	 * null when none matches.
	 */
	public static ProjectItem getProjectItemMatchingChainIdAndBiologicalUnit(Project project, String chainId, BiologicalUnitTransformation but) {
		for (ProjectItem pi : getProjectItemsTypicallyAssociatedWithBiologicalUnits(project)) {
			if (bioUnitIsInProjectItem(but, pi)) {
				if (pi instanceof Chain && ((Chain) pi).getIdentifier().equals(chainId)) {
					return pi;
				}

				if (pi instanceof NucleicChain && ((NucleicChain) pi).getIdentifier().equals(chainId)) {
					return pi;
				}
			}
		}

		return null;
	}

	public static boolean projectContainsOnlyBiologicalUnit(Project p) {
		return projectContainsOnlyBiologicalUnit(p, getUniqueBiologicalUnits(p));
	}

	/**
	 * Requires exactly one distinct unit, carried by every chain item, with a single matrix and no
	 * chain identifier missing from the items.
	 */
	private static boolean projectContainsOnlyBiologicalUnit(Project p, List<BiologicalUnitTransformation> features) {
		return (features.size() == 1 &&
				!chainsInProjectButNotInBiomolecule(p, features.get(0)) &&
				features.get(0).getMutableMatrixList().size() == 1 &&
				getMissingChains(p, features.get(0)).isEmpty());
	}

	public static void removeBiologicalUnitInformation(Project p) {
		for (ProjectItem pi : getProjectItemsTypicallyAssociatedWithBiologicalUnits(p)) {
			ProjectItemGroupUtils.removeAllRecords(pi, BiologicalUnitTransformation.class);
		}
	}

	private static List<BiologicalUnitTransformation> getBiologicalUnits(ProjectItem pi) {
		return ProjectItemGroupUtils.getAllRecords(pi, BiologicalUnitTransformation.class);
	}

	private static boolean bioUnitIsInProjectItem(BiologicalUnitTransformation but, ProjectItem pi) {

		List<BiologicalUnitTransformation> butList = getBiologicalUnits(pi);
		// Treats a null record list like an empty one.
		if (butList != null && butList.contains(but)) {
			return true;
		}

		return false;
	}
}
