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
 * Encapsulates a bond between 2 atoms.
 * @see Atom
 */
public final class Bond implements Replaceable
{

	/**
	 * Orders bonds by the index of atom1, then by the index of atom2, so the result does not
	 * depend on list order. The order inside each bond matters: a bond stored as (5, 2) sorts
	 * under 5.
	 */
	private static final class PredictableBondOrderComparator implements Comparator<Bond>
	{
		@Override
		public int compare(Bond o1, Bond o2)
		{
			int i1 = o1.getAtom1().getIndex();
			int i2 = o2.getAtom1().getIndex();
			if (i1 != i2)
			{
				return i1 - i2;
			}
			return o1.getAtom2().getIndex() - o2.getAtom2().getIndex();
		}
	}

	public static final Comparator<Bond> PREDICTABLE_BOND_ORDER_COMPARATOR = new PredictableBondOrderComparator();

	public Bond()
	{

	}

	/**
	 * No null check is made here. toString, length and the other geometry methods need both atoms
	 * to be non-null.
	 */
	public Bond(Atom a1, Atom a2, BondType bondType)
	{
		atom1 = a1;
		atom2 = a2;
		this.bondType = bondType;
	}

	/**
	 * Copies only the bond type from b. The atoms come from the caller, and index stays -1 until
	 * setIndex is called.
	 */
	public Bond(Bond b, Atom a1, Atom a2)
	{
		bondType = b.bondType;
		atom1 = a1;
		atom2 = a2;
	}

	/**
	 * getAsChar and fromChar are inverses. A new constant must be added to every switch below, and
	 * to getBondOrder and getPureBondOrder, or those methods throw AssertionError.
	 */
	public static enum BondType
	{
		SINGLE, DOUBLE, TRIPLE, DELOCALIZED, UNDEFINED, AROMATIC, POTENTIAL_DOUBLE;

		@Override
		public String toString()
		{
			switch (this)
			{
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
				throw new AssertionError("Unknown BondType: " + this);
			}
		}

		public String getDisplayString()
		{
			switch (this)
			{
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
				throw new AssertionError("Unknown BondType: " + this);
			}
		}

		public char getAsChar()
		{
			switch (this)
			{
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
				throw new AssertionError("Unknown BondType: " + this);
			}
		}

		/**
		 * An unknown character throws AssertionError, not IllegalArgumentException, so callers
		 * that catch IllegalArgumentException will not catch it.
		 */
		public static BondType fromChar(char c)
		{
			switch (c)
			{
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
				throw new AssertionError("Unknown BondType: " + c);
			}
		}

	}

	/**
	 * Any of the BondTypes except undefined, aromatic and potential double
	 */
	public static final Collection<BondType> USER_BOND_TYPES = Collections.unmodifiableCollection(EnumSet.of(BondType.SINGLE, BondType.DOUBLE, BondType.TRIPLE,
			BondType.DELOCALIZED));

	/**
	 * Compares the atoms with Atom.equalTo, and also the bond type. Atom order counts, so (a, b)
	 * is not equalTo (b, a). This is not equals, so hashing still uses identity.
	 */
	public boolean equalTo(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (o == null || 
				o.getClass() != getClass())
		{
			return false;
		}
		Bond other = (Bond) o;
		return (atom1 == null ? other.atom1 == null : atom1.equalTo(other.atom1)) && (atom2 == null ? other.atom2 == null : atom2.equalTo(other.atom2)) && bondType == other.bondType;
	}


	/**
	 * @return The first bonded atom
	 */
	public Atom getAtom1()
	{
		return atom1;
	}

	/**
	 * @return The second bonded atom
	 */
	public Atom getAtom2()
	{
		return atom2;
	}

	/**
	 * @return The type of the bond
	 * @see BondType
	 */
	public BondType getBondType()
	{
		return bondType;
	}

	public void setBondType(BondType type)
	{
		bondType = type;
	}


	/**
	 * Gets the atom bonded to the given atom
	 *
	 * @param a The atom whose bond partner is to be found
	 * @return The bond partner of the atom, or null if the atom not is part of the bond
	 */
	public Atom bondedWith(Atom a)
	{
		if (a == atom1)
		{
			return atom2;
		}
		else if (a == atom2)
		{
			return atom1;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets whether this bond is bonded with the given bond.
	 *
	 * @param b The bond to test
	 * @return true iff the two bonds share at least one atom
	 */
	public boolean bondedWith(Bond b)
	{
		// Atoms are compared by identity. A bond is always bondedWith itself.
		return b.atom1 == atom1 || b.atom1 == atom2 || b.atom2 == atom1 || b.atom2 == atom2;
	}

	/**
	 * @return A short string with the indices of the two bonded atoms and the bond type
	 */
	@Override
	public String toString()
	{
		return "Bond(" + atom1.getIndex() + " - " + atom2.getIndex() + " " + bondType + ")";
	}

	public double length()
	{
		return Vector3.length(atom1.getPosition(), atom2.getPosition());
	}

	/**
	 * Avoids the square root. Compare the result against squared thresholds.
	 */
	public double sqrLength()
	{
		return Vector3.sqrLength(atom1.getPosition(), atom2.getPosition());
	}

	/**
	 * Sum of the two covalent radii. For example, radii of 0.77 and 0.73 give 1.50.
	 */
	public double getEstimatedCovalentDistance()
	{
		return atom1.getElement().getCovalentRadius() + atom2.getElement().getCovalentRadius();
	}
	
	/**
	 * @param a an atom to test
	 * @return true if the atom is one of the atoms bound by this Bond, false otherwise
	 */
	public boolean contains(Atom a) {
		return atom1 == a || atom2 == a;
	}

	/**
	 * Get the atom shared between this bond and the given bond
	 * @param another A bond which must share an atom (or both) with this bond
	 * @return The shared atom, or null if none exists
	 */
	public Atom getSharedAtom(Bond another)
	{
		// atom1 is checked first, so when both atoms are shared, atom1 is returned.
		if (another.getAtom1() == atom1 || another.getAtom2() == atom1)
		{
			return atom1;
		}
		else if (another.getAtom1() == atom2 || another.getAtom2() == atom2)
		{
			return atom2;
		}
		else
		{
			return null;
		}
	}

	// -----------------------------------------------------------------
	// Implementation specific
	// -----------------------------------------------------------------
	private Atom atom1;
	private Atom atom2;
	private BondType bondType;

	// -----------------------------------------------------------------
	//  Serialization implementation code
	// -----------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		// Unknown type names fall back to SINGLE with a warning, so loading does not fail. Because
		// types are stored by enum name, renaming a constant turns old data into SINGLE.
		BondValue bondValue = (BondValue) obj;
		atom1 = (Atom) bondValue.atom1;
		atom2 = (Atom) bondValue.atom2;

		try
		{
			bondType = BondType.valueOf(bondValue.bondType);
		}
		catch (IllegalArgumentException iae)
		{
			Logger.clcWarn("Found invalid bondtype: " + bondValue.bondType + " setting to single bond");
			bondType = BondType.SINGLE;
		}
		
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		BondValue bondValue = new BondValue();
		bondValue.atom1 = atom1;
		bondValue.atom2 = atom2;
		// Stores name() rather than toString(), because restoreState reads the value back with
		// valueOf.
		bondValue.bondType = bondType.name();

		return bondValue;
	}

	/**
	 * @return The bond order for this bond
	 * bond order in local model:
	 * <table border="1">
	 * <tr><th>Bond type</th><th>Bond order (as double)</th></tr>
	 * <tr><td>single (SINGLE)</td><td>1</td></tr>
	 * <tr><td>double (DOUBLE)</td><td>2</td></tr>
	 * <tr><td>triple (TRIPLE)</td><td>3</td></tr>
	 * <tr><td>delocalized (DELOCALIZED)</td><td>1.5 (D)</td></tr>
	 * <tr><td>undefined (UNDEFINED)</td><td>1</td></tr>
	 * <tr><td>aromatic (AROMATIC)</td><td>1.5 (:)</td></tr>
	 * <tr><td>potential double (POTENTIAL_DOUBLE)</td><td>1</td></tr>
	 * </table>
	 */
	public double getBondOrder()
	{
		switch (bondType)
		{
		case SINGLE:
			return 1;
		case POTENTIAL_DOUBLE:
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
		default:
			assert false;
			throw new AssertionError("Unknown BondType: " + this);
		}
	}

	/** Returns an int bond order for this bond.
	
	 * <table border=1>
	 * <tr><th>Bond type</th><th>Integer bond order</th></tr>
	 * <tr><td>UNDEFINED</td><td>1</td></tr>
	 * <tr><td>POTENTIAL_DOUBLE</td><td>1</td></tr>
	 * <tr><td>AROMATIC</td><td>1</td></tr>
	 * <tr><td>SINGLE</td><td>1</td></tr>
	 * <tr><td>DOUBLE</td><td>2</td></tr>
	 * <tr><td>TRIPLE</td><td>3</td></tr>
	 * <tr><td>DELOCALIZED</td><td>1</td></tr>
	 * </table>
	 * @return int bond order for this bond
	 */
	public int getPureBondOrder() {
		// Fractional and uncertain types all count as 1, so AROMATIC gives 1 here but 1.5 in
		// getBondOrder.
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
	 * @return whether either atom in the bond is hydrogen
	 */
	public boolean isHydrogenBond()
	{
		return atom1.isH() || atom2.isH();
	}

	/**
	 * Transient, so it is -1 after deserialization until setIndex is called.
	 */
	private transient int index = -1;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

}
