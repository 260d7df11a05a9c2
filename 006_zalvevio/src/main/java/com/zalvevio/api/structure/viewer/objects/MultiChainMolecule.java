/*
 * Wraps one Molecule as a 3D project container that always reports macromolecule clipping and
 * exposes the wrapped molecule as its project item. Its display name is copied from the molecule.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;

public class MultiChainMolecule extends AbstractContainer implements ProjectItem3D {

    private String name;
    private Molecule molecule;

    public MultiChainMolecule(Molecule m) {
        this.molecule = m;
        updateName();
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public final void updateName() {
        name = molecule.getName();
    }

    @Override
    public ProjectItem getProjectItem() {
        return molecule;
    }

    @Override
    public Object3D.ClippingType getClippingMode() {
        return Object3D.ClippingType.MACROMOLECULE;
    }
    
}
