package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.RingValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Ring of atoms with an aromatic flag. Center and plane normal are transient caches, so after
 * loading they are computed again on first use.
 */
public class Ring implements Replaceable {

    private static final long serialVersionUID = 1L;

    private List<Atom> atoms = new ArrayList<>();
    private boolean    aromatic;

    private transient Vector3 center;
    private transient Vector3 planeNormal;

    public Ring( List<Atom> atoms ) {
        // The list is kept as given; changing it or moving its atoms leaves the cached geometry
        // stale until invalidate() is called.
        this.atoms = atoms;
    }

    public Ring(){
    }

    public List<Atom> getAtoms() {
        return atoms;
    }

    public boolean isAromatic() {
        return aromatic;
    }

    public void setAromatic( boolean isAromatic ) {
        this.aromatic = isAromatic;
    }

    /**
     * Computed once and cached; call invalidate() after atoms move.
     */
    public Vector3 getCenter() {
        if( center == null )
            center = AtomUtils.getCenter(atoms,false);

        return center;
    }
    public Vector3 getPlaneNormal() {
        if( planeNormal == null )
            planeNormal = AtomUtils.getPlaneNormal( center, atoms );

        return planeNormal;
    }

    /**
     * Call this method to force the geometry stored in the ring (center + plane normal)
     * to be recomputed on the next call to access methods e.g. {@link #getCenter()} or {@link #getPlaneNormal()}.
     */
    public void invalidate() {
        planeNormal = null;
        center = null;
    }

    /**
     * Ring size is simply the atom count.
     */
    public boolean is3Ring(){
        return atoms.size()==3;
    }

    public boolean is4Ring(){
        return atoms.size()==4;
    }

    public boolean is5Ring(){
        return atoms.size()==5;
    }

    public boolean is6Ring(){
        return atoms.size()==6;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ");
        atoms.forEach( ( atom ) -> joiner.add( atom.getAtomName() + "[#" + atom.getIndex() + "]" ) );

        return "Ring: " + joiner + " isAromatic:" + aromatic ;
    }

    /**
     * Method invoked after deserialization.
     *
     * @param replacement The replacement object which was deserialized.
     */
    @Override
    public void restoreState( Object replacement ) throws ObjectStreamException {
        RingValue replacer = (RingValue)replacement;

        // The stored list must be an ArrayList or this cast fails. The geometry caches are not
        // restored.
        this.atoms = (ArrayList<Atom>) replacer.atoms;
        this.aromatic = replacer.aromatic;
    }

    /**
     * Method invoked before serialization.
     *
     * @return an object of a class that implements {@link Replaceable}.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {

        final RingValue replacer = new RingValue();

        replacer.atoms= this.atoms;
        replacer.aromatic = this.aromatic;

        return replacer;
    }
}
