package com.zalvevio.api.structure.viewer.events;

import com.zalvevio.api.structure.base.datatypes.Atom;

import java.util.Set;

/**
 * Listener for events caused by changes in the visibility of a set
 * of atoms on 3D model view.
 */
public interface AtomVisibilityChangedLister {
	
	/**
	 * Called when the visibility has changed for one or more atoms.
	 * <br><br>
	 * @param atomSet set of atoms where the visibility has changed.
	 */
	public void atomVisibilityChanged(Set<Atom> atomSet);

}
