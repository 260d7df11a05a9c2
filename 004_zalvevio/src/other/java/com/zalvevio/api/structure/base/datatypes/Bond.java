package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.BondValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;

/**
 * Bond between two atoms with a type. It is serialized as a BondValue through writeReplace and
 * read back through restoreState.
 */
public final class Bond implements Replaceable {

    public enum BondType {
   		SINGLE,
   		DOUBLE,
   		TRIPLE,
   		DELOCALIZED,
   		UNDEFINED,
   		AROMATIC,
   		POTENTIAL_DOUBLE;
   		
   		@Override
   		public String toString() {
   		    switch (this) {
			
			case SINGLE:
			    return "Single";
			case DOUBLE:
			    return "Double";
			case TRIPLE:
			    return "Triple";
			case DELOCALIZED:
			    return "Delocalized";
			case UNDEFINED:
			    return "Undefined";
			case AROMATIC:
			    return "Aromatic";
			case POTENTIAL_DOUBLE:
			    return "Potential double";
			default:	    
			    throw new AssertionError("Unknown BondType: "+this);	    	    
		    }
   		}
   		
   		public String getDisplayString() {
   		    switch (this) {
			
			case SINGLE:
			    return "single";
			case DOUBLE:
			    return "double";
			case TRIPLE:
			    return "triple";
			case DELOCALIZED:
			    return "delocalized";
			case UNDEFINED:
			    return "undefined";
			case AROMATIC:
			    return "aromatic";
			case POTENTIAL_DOUBLE:
			    return "potential double";
			default:	    
			    throw new AssertionError("Unknown BondType: "+this);	    	    
		    }
   		} 		
   		   		
   		public char getAsChar() {
   		    switch (this) {
			
			case SINGLE:
			    return '-';
			case DOUBLE:
			    return '=';
			case TRIPLE:
			    return '#';
			case DELOCALIZED:
			    return 'D';
			case UNDEFINED:
			    return '?';
			case AROMATIC:
			    return ':';
			case POTENTIAL_DOUBLE:
			    return 'P';			    
			default:	    
			    throw new AssertionError("Unknown BondType: "+this);	    	    
		    }   		    	    
   		}   		
   		
   		/**
   		 * Inverse of getAsChar, so each type survives a round trip through its char. Any other
   		 * char throws AssertionError, not IllegalArgumentException.
   		 */
   		public static BondType fromChar(char type) {   		    
   		    switch (type) {
			
			case '-':
			    return SINGLE;
			case '=':
			    return DOUBLE;
			case '#':
			    return TRIPLE;
			case 'D':
			    return DELOCALIZED;
			case '?':
			    return UNDEFINED;
			case ':':
			    return AROMATIC;
			case 'P':
			    return POTENTIAL_DOUBLE;
			default:	    
			    throw new AssertionError("Unknown BondType: " + type );	    	    
		    }
   		}
 	}    
    
    
	private static final long serialVersionUID = 1L;

	private Atom atom1, atom2;
	private BondType bondType;

	/**
	 * Index of the bond in a collection of bonds
	 */
	private transient int index = -1;	
		
	/**
	 * Construct empty bond.
	 */
	public Bond() {
	}	
	
	/**
	 * Construct bond between the two atoms
	 * @param atom1 
	 * @param atom2
	 * @param bondType 
	 */
	public Bond(final Atom atom1, final Atom atom2, final BondType bondType) {
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.bondType = bondType;
	}

	/**
	 * Takes only the bond type from b. The index is not copied and stays -1 until setIndex is
	 * called.
	 */
	public Bond(Bond b, Atom a1, Atom a2) {
		this.bondType = b.bondType;
		this.atom1 = a1;
		this.atom2 = a2;
	}

	/**
	 * Return the index of the bond
	 */
	public int getIndex() {
            return index;
	}

	/**
	 * Sets the index of the bond
	 */
	public void setIndex(int i) {
            index = i;
	}    
	

	
	/**
	 * Order-sensitive: an A-B bond is not equalTo a B-A bond with the same type. The index is
	 * ignored. Atoms are compared with Atom.equalTo, not by identity.
	 */
	public boolean equalTo(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (obj.getClass() != getClass()) return false;
		
		final Bond other = (Bond) obj;
		if (atom1 == null) {
			if (other.atom1 != null) return false;
		} else if (!atom1.equalTo(other.atom1)) return false;
		if (atom2 == null) {
			if (other.atom2 != null) return false;
		} else if (!atom2.equalTo(other.atom2)) return false;
		if (bondType != other.bondType) return false;
		return true;
	}

	/**
	 * @return first atom
	 */
	public Atom getAtom1() {
		return atom1;
	}
	
	/**
	 * @return second atom
	 */
	public Atom getAtom2() {
		return atom2;
	}
	
	/**
	 * @return bond type
	 */
	public BondType getBondType() {
		return bondType;
	}
	
	/**
	 * Set the bond type.
	 */
	public void setBondType(BondType bondType) {
	    this.bondType = bondType;	    
	}

	/**
	 * Get atom bonded with the specified atom by this bond
	 * @param atom 
	 * @return if atom is a part of this bond, the bonded atom is
	 * returned.
	 */
	public Atom bondedWith(Atom atom) {
            // Matches atoms by identity (==), not equalTo. Returns null when the atom is in
            // neither position.
            if (atom == atom1) return atom2;
            if (atom == atom2) return atom1;
            return null;
	}
	
	/**
	 * True when the bonds share at least one atom by identity, so a bond is always bondedWith
	 * itself.
	 */
	public boolean bondedWith(Bond other) {
	    return other.atom1 == atom1 || other.atom1 == atom2 || other.atom2 == atom1 || other.atom2 == atom2;
	}
	
	/**
	 * @return	a string representation of this bond
	 */
	@Override
	public String toString() {
		return "Bond(" + atom1.getIndex() + " - " + atom2.getIndex() + " " + bondType + ")";
	}
	
	/**
	 * Calculate length of bond
	 * 
	 */
	public double length() {
	    return Vector3.length(atom1.getPosition(), atom2.getPosition());
	}
	
	public double sqrLength() {
	    return Vector3.sqrLength(atom1.getPosition(), atom2.getPosition());	    
	}

	/**
	 * Return the estimated covalent distance, based on the covalent radii.
	 * @return the estimated covalent distance, based on the covalent radii.
	 */
	public double getEstimatedCovalentDistance() {
		return atom1.getElement().getCovalentRadius()+atom2.getElement().getCovalentRadius();
	}

	/**
	 * @param atom
	 * @return true if this bond is binding the specified atom
	 */
	public boolean contains(Atom atom) {
		return atom1 == atom || atom2 == atom;
	}
	
	/**
	 * Find the atom shared with the given bond.
	 * 
	 * @param bond the other bond
	 * @return the shared atom of this and the given bond,
	 * or null if no atom is shared.
	 */
	public Atom getSharedAtom(Bond bond) {
		// When both bonds join the same two atoms, atom1 is returned.
		if (bond.getAtom1() == atom1 || bond.getAtom2() == atom1)
			return atom1;
		if (bond.getAtom1() == atom2 || bond.getAtom2() == atom2)
			return atom2;
		return null;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		BondValue v = (BondValue) value;
		atom1 = (Atom) v.atom1;
		atom2 = (Atom) v.atom2;
		try {
			// valueOf expects the constant name written by writeReplace, not the toString text. An
			// unknown name is logged and read as SINGLE, so loading does not fail.
			bondType = BondType.valueOf(v.bondType);
		} catch (IllegalArgumentException e) {
			Logger.clcWarn("Found invalid bondtype: "+v.bondType+" setting to single bond");
			bondType = BondType.SINGLE;
		}
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		BondValue v = new BondValue();
		v.atom1 = atom1;
		v.atom2 = atom2;
		// name() must stay paired with valueOf in restoreState. Renaming a constant makes stored
		// bonds of that type load as SINGLE.
		v.bondType = bondType.name();
		return v;
	}

    public static final Comparator<Bond> PREDICTABLE_BOND_ORDER_COMPARATOR = new PredictableBondOrderComparator();
    
    /** 
     * Compare bonds based on their atom indices.
     */
    private final static class PredictableBondOrderComparator implements Comparator<Bond> {

        @Override
        public int compare(Bond b1, Bond b2) {
            // Orders by atom1 index, then by atom2 index. For example, bond (2,3) sorts before
            // (2,5), and both sort before (4,1).
            final int b1a1 = b1.getAtom1().getIndex();
            final int b2a1 = b2.getAtom1().getIndex();
        	if (b1a1 != b2a1) {        	
        		return b1a1-b2a1;
        	}        	
        	
        	final int b1a2 = b1.getAtom2().getIndex();
        	final int b2a2 = b2.getAtom2().getIndex();        	
        	return b1a2-b2a2;        		            
        }
        
    }

	/**
	 * Aromatic and delocalized bonds count 1.5, so a six-ring of aromatic bonds sums to 9.
	 * Undefined and potential double bonds count as 1.
	 */
	public double getBondOrder() {
        switch (bondType) {
		case SINGLE:
		    return 1;
		case DOUBLE:
		    return 2;
		case TRIPLE:
		    return 3;
		case DELOCALIZED:
		    return 1.5;
		case UNDEFINED:
		    return 1;	
		case AROMATIC:
		    return 1.5;
		case POTENTIAL_DOUBLE:
		    return 1;
		default:
		    assert false;
		    throw new AssertionError("Unknown BondType: "+this);
		}        
    }	
    
    /**
     * Whole-number form of getBondOrder. Everything except double and triple is 1, so an aromatic
     * bond gives 1 here but 1.5 there.
     */
    public int getPureBondOrder() {
        switch (bondType) {
            case SINGLE:
            case DELOCALIZED:
            case UNDEFINED:
            case AROMATIC:
            case POTENTIAL_DOUBLE:                
                return 1;
            case DOUBLE:
                return 2;
            case TRIPLE:
                return 3;         
            default:
                assert false;
                throw new AssertionError("Unknown BondType: " + this);
        }
    }

    /**
     * If any part of this bond is hydrogen
     */
	public boolean isHydrogenBond() {
	    // Means a bond to a hydrogen atom at either end, judged only by Atom.isH.
	    return atom1.isH() || atom2.isH();
	}

    /**
     *  An immutable collection of bond types that are user interacted with. 
     */
    public static final Collection<BondType> USER_BOND_TYPES;
    static {
        // EnumSet iterates in declaration order: SINGLE, DOUBLE, TRIPLE, DELOCALIZED. The wrapper
        // makes add or remove throw UnsupportedOperationException.
        USER_BOND_TYPES = Collections.unmodifiableCollection(EnumSet.of(BondType.SINGLE, BondType.DOUBLE, BondType.TRIPLE, BondType.DELOCALIZED));
    }
    
}
