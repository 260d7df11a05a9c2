/*
 * Interface for objects that return their MoleculeAtom list, filtered by a Visibility choice.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;

import java.util.List;

public interface AtomContainer {
	public enum Visibility {ALL, ONLY_VISIBLE}
	List<MoleculeAtom> getAtoms(Visibility visibility);
}
