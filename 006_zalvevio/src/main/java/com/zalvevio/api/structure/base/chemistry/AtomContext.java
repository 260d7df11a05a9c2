/*
 * Represents an atom's local bonding environment as an immutable value: element, hybridization,
 * hydrogen count, formal charge and the neighbor bond types sorted by enum ordinal. A context is
 * built either from an atom in a molecule or from the text written by toSerializedString.
 * Equality, hashing and the serialized form use the heavy-neighbor bonds, which exclude the single
 * bonds to hydrogens. Distinct orderings of the heavy bonds, and 2D depictions of a small molecule
 * built from the context, are computed on first request and cached in volatile fields.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.Aromaticity;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HydrogenBondType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.depiction2d.Depiction2D;
import com.zalvevio.api.structure.base.depiction2d.Layout2D;
import com.zalvevio.api.structure.base.matching.PermutationTools;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable AtomContext responsible for iding a certain kind of context in a molecule
 *
 */
public class AtomContext {

	private static final boolean USE_CHARGES = false;
	
	private final Element element;
	
	/**
	 * Every neighbor bond, hydrogens included, sorted by ordinal.
	 */
	private final List<BondType> neighborBonds;
	
	/**
	 * The sorted bonds with the first hydrogens SINGLE entries removed.
	 */
	private final List<BondType> heavyNeighborBonds;
	
	private final double formalCharge;
	
	private final HybridizationType hybridization;
	
	private final int hydrogens;
	
	private volatile Depiction2D depiction;
	
	private volatile List<BondType []> permutations;
	
	

	/**
	 * Arrays.asList is backed by the varargs array, so the sort also reorders that array, and the
	 * loop below sees the sorted order. In the heavy-bond filter, hCount advances only on SINGLE
	 * bonds because of short-circuit evaluation. For example, with hydrogens=2 and three SINGLE
	 * bonds plus one DOUBLE, two SINGLE entries are dropped, leaving one SINGLE and the DOUBLE. If
	 * hydrogens exceeds the number of SINGLE bonds, all SINGLE bonds are dropped.
	 */
	public AtomContext(Element element, double formalCharge, HybridizationType hybridization, int hydrogens, BondType ... neighborBonds) {
		this.element = element;
		List<BondType> list = Arrays.asList(neighborBonds);
		Collections.sort(list, new Comparator<BondType>() {
			@Override
			public int compare(BondType o1, BondType o2) {
				return o1.ordinal() - o2.ordinal();
			}
		});
		this.neighborBonds = Collections.unmodifiableList(list);
		List<BondType> hns = new ArrayList<BondType>();
		int hCount = 0;
		for (BondType bt : neighborBonds) {
			if (bt != BondType.SINGLE || hCount++>=hydrogens)
				hns.add(bt);
		}
		heavyNeighborBonds = Collections.unmodifiableList(hns);
		this.formalCharge = formalCharge;
		this.hybridization = hybridization;
		this.hydrogens = hydrogens;
	}
	
	public static AtomContext fromAtom(Molecule m, Atom a) {
		return fromAtom(m, a, a.getElement(), null);
	}
	
	/**
	 * Bonds found in overruleBondTypes take the mapped type instead of their own. The element
	 * comes from e rather than from the atom, and the formal charge is always 0.0.
	 */
	public static AtomContext fromAtom(Molecule m, Atom a, Element e, Map<Bond,BondType> overruleBondTypes) {
		List<Bond> bondsCached = m.getBondsCached(a);
		int hydrogens = m.getHydrogenNeighboursCountCached(a);
		double formalCharge = 0.0;
		BondType[] bonds = new BondType[bondsCached.size()];
		for (int i=0;i<bondsCached.size(); i++) {
			Bond b = bondsCached.get(i);
			if (overruleBondTypes != null && overruleBondTypes.containsKey(b))
				bonds[i] = overruleBondTypes.get(b);
			else
				bonds[i] = b.getBondType();
		}
		return new AtomContext(e, formalCharge, a.getHybridization(), hydrogens, bonds);
	}
	
	public boolean hasSameHeavyNeighborBonds(AtomContext ac) {
		return ac.heavyNeighborBonds.equals(heavyNeighborBonds);
	}

	private static double calculateCharge(Molecule m, Atom a) {
		List<Atom> delocalizedSystem = new ArrayList<Atom>();
		Deque<Atom> path = new ArrayDeque<Atom>();
		if (!a.isH())
			path.add(a);
		while (!path.isEmpty()) {
			Atom atom = path.pop();
			delocalizedSystem.add(atom);
			List<Bond> bs = m.getBondsCached(atom);
			for (Bond b : bs) {
				Atom other = b.bondedWith(atom);
				if (b.getBondOrder() > 1 && b.getBondType() != BondType.AROMATIC && !delocalizedSystem.contains(other))
					path.add(other);
				if (other.isH()) {
					assert !delocalizedSystem.contains(other);
					delocalizedSystem.add(other);
				}
			}
		}
		double charge = 0.0;
		for (Atom da : delocalizedSystem)
			charge += da.getPartialCharge();
		double formalCharge = chargeRound(charge);
		return formalCharge;
	}

	/**
	 * Rounds half away from zero: 0.5 gives 1, -0.5 gives -1 and -1.4 gives -1.
	 */
	public static double chargeRound(double d) {
		if (d >= 0)
			return Math.floor(d + 0.5);
		return Math.ceil(d -0.5);
	}

	/**
	 * Reads "element hybridization bonds nH chargee", where "0" in the bonds field stands for no
	 * heavy bonds. The full list is rebuilt by putting hydrogens SINGLE entries first; the
	 * constructor then sorts the list and strips those entries again, which restores the heavy
	 * list. Text that does not match the pattern throws AssertionError.
	 */
	public static AtomContext fromSerializedString(String s) {
		Pattern p = Pattern.compile("(\\S+) (\\S+) (\\S+) (\\S+)H (\\S+)e");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			Element e = Element.fromString(m.group(1));
			HybridizationType h = HybridizationType.valueOf(m.group(2));
			String bonds = m.group(3);
			int hydrogens = Integer.parseInt(m.group(4));
			if (bonds.equals("0")) {
				bonds = "";
			}
			BondType[] bb = new BondType[bonds.length() + hydrogens];
			for (int i=0;i<hydrogens;i++)
				bb[i] = BondType.SINGLE;
			for (int i=0;i<bonds.length();i++)
				bb[hydrogens + i] = BondType.fromChar(bonds.charAt(i));
			double formalCharge = Double.parseDouble(m.group(5));
			return new AtomContext(e, formalCharge, h, hydrogens, bb);
		} else
			throw new AssertionError("Could not deserialize AtomContextCollection:"+s);
	}

	/**
	 * Writes one character per heavy bond and "0" when there are none, so hydrogens appear only in
	 * the "nH" field.
	 */
	public String toSerializedString() {
		StringBuilder sb = new StringBuilder();
		for (BondType bt : heavyNeighborBonds) {
			sb.append(bt.getAsChar());
		}
		String bonds = sb.toString();
		if (bonds.isEmpty())
			bonds = "0";
		return String.format("%s %s %s %sH %se", element.toString(), hybridization.toString(), bonds, hydrogens, formalCharge);
	}
	
	public Element getElement() {
		return element;
	}
	
	public List<BondType> getAllBondedNeighbors() {
		return neighborBonds;
	}
	
	public BondType[] getAllBondedNeighborsAsArray() {
		return neighborBonds.toArray(new BondType[neighborBonds.size()]);
	}
	
	public List<BondType> getHeavyBondedNeighbors() {
		return heavyNeighborBonds;
	}


	public double getFormalCharge() {
		return formalCharge;
	}

	public HybridizationType getHybridization() {
		return hybridization;
	}
	
	/**
	 * Total bond count minus hydrogens; this equals the heavy list size only when there are at
	 * least hydrogens SINGLE bonds.
	 */
	public int getHeavyNeighborCount() {
		return neighborBonds.size() - hydrogens;
	}
	
	public int getAromaticBondCount() {
		int a = 0;
		for (BondType bt : neighborBonds) {
			if (bt == BondType.AROMATIC)
				a++;
		}
		return a;
	}

	/**
	 * Compares only heavy-neighbor count and aromatic-bond count; element, hybridization and
	 * charge are ignored.
	 */
	public boolean isCompatibleWith(AtomContext context) {
		return getHeavyNeighborCount() == context.getHeavyNeighborCount() && getAromaticBondCount() == context.getAromaticBondCount();
	}

	/**
	 * Same test as above, but against an atom in a molecule: aromatic bonds are counted over all
	 * of the atom's bonds.
	 */
	public boolean isCompatibleWith(Molecule m, Atom a) {
		List<Bond> bs = m.getBondsCached(a);
		int aromaticBonds = 0;
		for (Bond b : bs) {
			if (b.getBondType() == BondType.AROMATIC)
				aromaticBonds++;
		}
		return getHeavyNeighborCount() == m.getHeavyNeighboursCountCached(a) && getAromaticBondCount() == aromaticBonds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((element == null) ? 0 : element.hashCode());
		long temp;
		temp = Double.doubleToLongBits(formalCharge);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((heavyNeighborBonds == null) ? 0 : heavyNeighborBonds.hashCode());
		result = prime * result
				+ ((hybridization == null) ? 0 : hybridization.hashCode());
		result = prime * result + hydrogens;
		return result;
	}

	/**
	 * Uses heavyNeighborBonds rather than the full list; with hydrogens also compared, the two
	 * carry the same information whenever the SINGLE bonds cover the hydrogens. Charges are
	 * compared bitwise, so 0.0 and -0.0 differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AtomContext other = (AtomContext) obj;
		if (element != other.element)
			return false;
		if (Double.doubleToLongBits(formalCharge) != Double
				.doubleToLongBits(other.formalCharge))
			return false;
		if (heavyNeighborBonds == null) {
			if (other.heavyNeighborBonds != null)
				return false;
		} else if (!heavyNeighborBonds.equals(other.heavyNeighborBonds))
			return false;
		if (hybridization != other.hybridization)
			return false;
		if (hydrogens != other.hydrogens)
			return false;
		return true;
	}
	/**
	 * Concurrent first calls may each build a depiction; the volatile field publishes whichever is
	 * written last.
	 */
	public Depiction2D getDepiction2D() {
		if (depiction == null) {
			Depiction2D d = Layout2D.createDepiction(getMoleculeFromContext(), false);
			d.setDrawAromatic(true);
			depiction = d;
		}
		return depiction;
	}

	public List<Depiction2D> getPermutationDepictions2D() {
		List<BondType[]> p = getPermutations();
		List<Depiction2D> ds = new ArrayList<Depiction2D>();
		for (BondType [] bt : p) {
			Molecule m = getMoleculeFromContext(bt);
			Depiction2D d = Layout2D.createDepiction(m, false);
			d.setDrawAromatic(true);
			ds.add(d);
		}
		return ds;
	}

	/**
	 * Uses the first distinct ordering, or a center with only its hydrogens when there are no
	 * heavy bonds.
	 */
	public Molecule getMoleculeFromContext() {
		List<BondType[]> p = getPermutations();
		if (p.size() > 0)
			return getMoleculeFromContext(getPermutations().get(0));
		else
			return getMoleculeFromContext(new BondType [0]);
	}

	/**
	 * Builds a center atom bonded to one UNKNOWN-element placeholder per entry in permutation,
	 * followed by hydrogens single-bonded hydrogens. Every neighbor starts at (1,0,0).
	 */
	public Molecule getMoleculeFromContext(BondType[] permutation) {
		Molecule m = new Molecule();
		Atom center = new Atom(new Vector3(0, 0, 0));
		center.setBasicType(BasicAtomType.getInstance(getElement(), getHybridization(), Aromaticity.UNDEFINED, 0.0, HydrogenBondType.UNDEFINED));
		m.addAtom(center);
		for (BondType bt : permutation) {
			Atom a = new Atom(new Vector3(1, 0, 0));
			a.setBasicType(BasicAtomType.getInstance(Element.UNKNOWN, HybridizationType.SP3, Aromaticity.UNDEFINED, 0.0, HydrogenBondType.UNDEFINED));
			Bond b = new Bond(center, a, bt);
			m.addAtom(a);
			m.addBond(b);
		}
		for (int i=0;i<hydrogens;i++) {
			Atom a = new Atom(new Vector3(1, 0, 0));
			a.setBasicType(BasicAtomType.getInstance(Element.H, HybridizationType.SP3, Aromaticity.UNDEFINED, 0.0, HydrogenBondType.UNDEFINED));
			Bond b = new Bond(center, a, BondType.SINGLE);
			m.addAtom(a);
			m.addBond(b);
		}
		return m;
	}

	@Override
	public String toString() {
		return toSerializedString();
	}

	public int getHydrogens() {
		return hydrogens;
	}

	public List<BondType[]> getPermutations() {
		if (permutations == null)
			permutations = calculatePermutations();
		return permutations;
	}

	/**
	 * Each index array from getPermutations(n, n) is mapped onto the heavy bonds, and an array is
	 * kept only if no earlier kept array is equal to it. For example, if all orderings of three
	 * indices are returned for SINGLE, SINGLE, DOUBLE, six arrays collapse to three.
	 */
	private List<BondType[]> calculatePermutations() {
		int n = heavyNeighborBonds.size();
		if (n == 0)
			return Collections.emptyList();
		List<int[]> permutations = PermutationTools.getPermutations(n, n);
		List<BondType[]> bt = new ArrayList<BondType[]>();
		for (int [] p : permutations) {
			BondType[] bp = new BondType [p.length];
			for (int i=0;i<p.length;i++) {
				bp[i] = heavyNeighborBonds.get(p[i]);
			}
			boolean found = false;
			for (BondType[] other : bt) {
				if (Arrays.equals(other, bp))
					found = true;
			}
			if (!found)
				bt.add(bp);
		}
		return bt;
	}

	/**
	 * Appends the charge with one decimal when nonzero, for example " +1.0" or " -2.0".
	 */
	public String getDisplayString() {
		String charge  ="";
		if (formalCharge > 0)
			charge = String.format(" +%.1f", formalCharge);
		if (formalCharge < 0)
			charge = String.format(" %.1f", formalCharge);
		return String.format("%s %s%s", element.getSymbol(), hybridization.getDisplayString(),charge);
	}

	/**
	 * Returns 0 when the heavy bond counts or aromatic counts differ. Otherwise the score starts
	 * at 1.0 and is multiplied by 0.8 for each position where the sorted heavy lists differ, and
	 * by 0.5 if hybridization differs. For example, one mismatch plus a different hybridization
	 * gives 0.4.
	 */
	public double getCompatibilityScore(AtomContext other) {
		double score = 1.0;
		if (other.heavyNeighborBonds.size() != heavyNeighborBonds.size())
			return 0;
		if (other.getAromaticBondCount() != getAromaticBondCount())
			return 0;
		for (int i=0;i<heavyNeighborBonds.size();i++) {
			if (other.heavyNeighborBonds.get(i) != heavyNeighborBonds.get(i)) {
				score *= 0.8;
			}
		}
		if (hybridization != other.hybridization) {
			score *= 0.5;
		}
		if (hydrogens != other.hydrogens) {
		}
		if (formalCharge != other.formalCharge) {
		}
		
		
		return score;
	}

	/**
	 * Looks only at heavy bonds, so the SINGLE bonds counted as hydrogens are not seen.
	 */
	public boolean hasBondType(BondType forcedBondType) {
		return heavyNeighborBonds.contains(forcedBondType);
	}




	
}
