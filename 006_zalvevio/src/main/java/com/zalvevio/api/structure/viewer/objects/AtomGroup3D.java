/*
 * Shows a stored AtomGroup as a selection-style object. The constructor turns each group member
 * into a center position and a SelectableAtom, builds a Molecule3D from those atoms and makes this
 * object its parent. Style, hydrogen-bond color and the atom count shown in properties come from
 * that Molecule3D, while the name and the atom list are read back from the AtomGroup.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.api.structure.viewer.editors.PropertyDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AtomGroup3D extends Selection3D implements ProjectItem3D, HydrogenBondColorSupport {

	private AtomGroup atomGroup;

	public AtomGroup3D(AtomGroup selection) {
		centers = new ArrayList<>();
		Set<SelectableAtom> atoms = new HashSet<>();
		for (MoleculeAtom ma : selection.getMoleculeAtomList()) {
			centers.add(ma.getAtom().getPosition());
			atoms.add(new SelectableAtom(ma.getAtom(), ma.getMolecule()));
		}
		molecule3D = Molecule3D.createMolecule3D("", atoms);
		molecule3D.setParent(this);
		molecule3D.setColorID(selection.getVisualizationID());
		setName(selection.getName());
		isCurrentSelection = false;
		atomGroup = selection;
	}

	@Override
	public List<Atom> getAtoms() {
		return atomGroup.getAtomList();
	}

	@Override
	public void displayProperty(PropertyDisplayer propertyDisplayer) {
		PropertyFormatter pf = new PropertyFormatter(140, 4, true);

		// The count is taken from the built Molecule3D, not from the AtomGroup list that getAtoms
		// returns.
		pf.add("Atoms", String.format("%s", molecule3D.getAtoms().size()));
		atomGroup.addAnnotationProperties(pf);

		propertyDisplayer.display(getDisplayName(), pf.getHtml());
	}

	@Override
	public void updateName() {
		setName(atomGroup.getName());
	}

	@Override
	public ProjectItem getProjectItem() {
		return atomGroup;
	}

	public AtomGroup getSelection() {
		return atomGroup;
	}

	@Override
	public boolean updateMolecule(MoleculeChangedEvent mce) {
		// A molecule change only calls setDirty here, and the method always returns false.
		setDirty();
		return false;
	}
	
	@Override
	public QuickStyleState getState(QuickStyle style) {
		// The fallback table applies only when there is no Molecule3D: the atom styles, SURFACE,
		// HYDROGEN_BONDS and LABEL report OFF, while BACKBONE and any unlisted style report
		// DISABLED.
		if (molecule3D != null) {
			return molecule3D.getState(style);
		} else {
			switch(style) {
			case SPACE_FILLING:
			case STICK:
			case BALL_AND_STICK:
			case WIREFRAME:
				return QuickStyleState.OFF;
			case BACKBONE:
				return QuickStyleState.DISABLED;
			case SURFACE:
				return QuickStyleState.OFF;
			case HYDROGEN_BONDS:
				return QuickStyleState.OFF;
			case LABEL:
				return QuickStyleState.OFF;
			}
			return QuickStyleState.DISABLED;
		}
	}
	
	@Override
	public void setHydrogenBondColor(Vector3 color) {
		if (molecule3D != null) {
			molecule3D.setHydrogenBondColor(color);
		}
	}

	@Override
	public Vector3 getHydrogenBondColor() {
		// Without a Molecule3D there is no color to report; with assertions enabled this fails,
		// otherwise Vector3.ZERO is returned.
		if (molecule3D != null) {
			return molecule3D.getHydrogenBondColor();
		} else {
			assert false;
		}
		return Vector3.ZERO;
	}
}
