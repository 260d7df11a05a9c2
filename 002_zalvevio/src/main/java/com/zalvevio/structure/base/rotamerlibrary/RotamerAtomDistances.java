/*
 * Builds, once at class load, a table giving for each pair of trimmed atom name and residue type
 * the largest distance at which any loaded rotamer places that atom from one fixed reference
 * point: the C-beta of the first rotamer in the list from RotamerPotentialLoader. Atoms before
 * Rotamer.getFirstRotamericIndex() are entered as 0.0, and the backbone names for ALA and GLY,
 * plus CB for ALA, are then forced to 0.0. getMaxDistance reads the table and returns null for any
 * pair it does not hold.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.util.HashMap;
import java.util.Map;

final class RotamerAtomDistances {
    
    
    /**
     * Map key pairing an atom name with a residue type; equals and hashCode both use the two
     * fields, and the residue type is compared by reference.
     */
    private static class AtomTypeKey {
        String atomTpe;
        ResidueType residueType;
        public AtomTypeKey(String atomType, ResidueType residueType) {
            this.atomTpe=atomType;
            this.residueType=residueType;
        }
        @Override
        public String toString(){
            return "ResidueTypeAtomTypePair [atomType=" + atomTpe + ", residueType="
                    + residueType + "]";
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((atomTpe == null) ? 0 : atomTpe.hashCode());
            result = prime * result
                    + ((residueType == null) ? 0 : residueType.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AtomTypeKey other = (AtomTypeKey) obj;
            if (atomTpe == null) {
                if (other.atomTpe != null)
                    return false;
            } else if (!atomTpe.equals(other.atomTpe))
                return false;
            if (residueType != other.residueType)
                return false;
            return true;
        }
    }
    
    /**
     * Filled only by the static block below and read only by getMaxDistance.
     */
    private static Map<AtomTypeKey, Double> distanceLookup=new HashMap<>();
    
    static {
        //populate distances
        //take the max distance to the C-beta of the prototype rotamer
        Rotamer prototypeRotamer=RotamerPotentialLoader.getRotamerPotentials().get(0).getRotamer();
        // Every distance below is measured to this one atom, taken from the first potential, not
        // to each rotamer's own C-beta.
        Atom protoCB=prototypeRotamer.getAtoms().get(Rotamer.getCBetaIndex());
        for (int i = 0; i < RotamerPotentialLoader.getRotamerPotentials().size(); i++) {
            Rotamer r=RotamerPotentialLoader.getRotamerPotentials().get(i).getRotamer();
            ResidueType t=r.getResidueType();
            for (int j = 0; j < r.getAtoms().size(); j++) {
                Atom a=r.getAtoms().get(j);
                Double dist=null;
                // The first five indices are N, CA, C, O and CB, as Rotamer.validateAngles checks,
                // so these atoms get 0.0.
                if (j<Rotamer.getFirstRotamericIndex()) {
                    //set to zero
                    dist=0.0;
                }
                else {
                     dist=a.getPosition().subtractBy(protoCB.getPosition()).length();
                }
                AtomTypeKey key=new AtomTypeKey(a.getAtomName().trim(), t);
                // Keeps the maximum over all rotamers of the same residue type: if two rotamers
                // put the same atom at 3.9 and then 4.2, the entry ends at 4.2.
                if (distanceLookup.get(key)==null || dist>distanceLookup.get(key)) {
                    distanceLookup.put(key, dist);
                }
            }
        }
        //set backbone distances to zero for ALA and GLY
        for (int i = 0; i < Rotamer.getFirstRotamericIndex(); i++) {
            Atom a=prototypeRotamer.getAtoms().get(i);
            distanceLookup.put(new AtomTypeKey(a.getAtomName().trim(), ResidueType.ALA), 0.0);
            distanceLookup.put(new AtomTypeKey(a.getAtomName().trim(), ResidueType.GLY), 0.0);
            
        }
        //set special case
        distanceLookup.put(new AtomTypeKey("CB", ResidueType.ALA),0.0);
    }
    
    /**
     * Keys were built from trimmed names, so a name with padding finds nothing and returns null.
     */
    static Double getMaxDistance(String atomType, ResidueType resType) {
        return distanceLookup.get(new AtomTypeKey(atomType, resType));
    }

}
