/*
 * Molecule3D variant that keeps a backbone color scheme, defaulting to
 * SECONDARY_STRUCTURE_OR_TYPE. Setting a scheme also records it through updateLastCustomColor and
 * then raises the updateBackbone flag.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;

import java.util.List;

public abstract class AbstractMoleculeChain extends Molecule3D implements BackboneColorSchemeSupport {
	
	/**
	 * Raised by updateBackbone and updateBackboneColorScheme; nothing in this class clears it.
	 */
	protected boolean updateBackbone;
	private ColorScheme backboneColorScheme = ColorScheme.SECONDARY_STRUCTURE_OR_TYPE;
	

	public AbstractMoleculeChain(String displayName, Molecule molecule, List<Atom> atoms, List<Bond> bonds, List<Ring> rings) {
		super(displayName, molecule, atoms, bonds, rings);

	}

	@Override
	public void setBackboneColorScheme(ColorScheme colorScheme) {
		backboneColorScheme = colorScheme;
		updateLastCustomColor(colorScheme);
		updateBackboneColorScheme();
	}

	@Override
	public ColorScheme getBackboneColorScheme() {
		return backboneColorScheme;
	}
	
	/**
	 * Public way to request a backbone update; it has the same effect as the protected final
	 * updateBackboneColorScheme.
	 */
	public void updateBackbone() {
		updateBackbone = true;
	}
	
	protected final void updateBackboneColorScheme() {
		updateBackbone = true;
	}
	
	
}
