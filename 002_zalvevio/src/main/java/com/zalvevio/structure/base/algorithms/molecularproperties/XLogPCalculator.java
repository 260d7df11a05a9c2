/*
 * Estimates a molecule's logP by summing atom contributions. A whitespace-separated table of atom
 * types is loaded once per class. For each molecule, the private constructor builds per-atom
 * context: Tripos types, ring and aromatic membership, a lipophilic set and an acceptor set.
 * create then credits each heavy atom with the contribution of the first table row whose Tripos
 * type, hydrogen count, neighbour condition and bond descriptors all match it. The matched row
 * name is recorded as the atom's label.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.chemistry.AtomContextCollection;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;
import com.zalvevio.api.structure.base.utils.CyclicComponentResolver;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XLogPCalculator {
	/**
	 * Kept in file order, and getAtomContribution takes the first matching row, so earlier rows
	 * win when several fit.
	 */
	private static final List<XLogPAtomType> ATOM_TYPES;
	
	static {
		List<XLogPAtomType> atomTypes = new ArrayList<>();
		InputStream stream = AtomContextCollection.class.getResourceAsStream("/Data/XLogPAtomTypes.txt");
		Logger.dev("Initialized atom types: /Data/XLogPAtomTypes.txt");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines starting with '#' and blank lines are skipped.
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				// Runs of whitespace separate fields, and a row needs exactly six. A five-token
				// line throws and so fails class initialisation.
				String[] split = line.split("\\s+");
				if (split.length == 6) {
					atomTypes.add(new XLogPAtomType(split[0], split[1], split[2], split[3], split[4], split[5]));
				} else {
					throw new IllegalArgumentException("Could not deserialize XLogPAtomType: " + line);
				}
			}
			ATOM_TYPES = Collections.unmodifiableList(atomTypes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	private final Molecule molecule;
	/**
	 * Filled for every atom, hydrogens included, so the unboxing in matchesCondition finds an
	 * entry.
	 */
	private Map<Atom, Boolean> ringMembership = new HashMap<>();
	private Map<Atom, TriposAtomType> triposTypes = new HashMap<>();
	private Map<Atom, Boolean> aromaticMembership = new HashMap<>();
	/**
	 * Begins as every atom and is only shrunk by markLipophilicAtoms.
	 */
	private Set<Atom> lipophilicAtoms = new HashSet<>();
	/**
	 * Atoms here count as nitrogen for bond-descriptor matching, whatever their element.
	 */
	private Set<Atom> acceptorAtoms = new HashSet<>();
	private Map<Atom, String> atomLabels = new HashMap<>();
	
	/**
	 * Set by getAtomContribution as a side result, and read by create right after each call.
	 */
	private String matchedTypeName;
	private double total;
	
	private static final MoleculePattern SP2_CARBON_OXYGEN_PATTERN = MoleculePattern.compile("[C^2][O^1]");
	private static final MoleculePattern SP3_CARBON_OXYGEN_PATTERN = MoleculePattern.compile("[C^3][O^1]");
	
	private XLogPCalculator(Molecule molecule) {
		this.molecule = molecule;
		
		// All per-atom context exists before create adds the caller's labels or sums
		// contributions.
		initialize();
	}
	
	/**
	 * Creates a calculator and computes xlogp; atoms present in the given labels keep those labels
	 * and contribute nothing to the total.
	 */
	public static XLogPCalculator create(Molecule molecule, Map<Atom, String> labels) {
		XLogPCalculator calculator = new XLogPCalculator(molecule);
		
		// Labelled atoms join acceptorAtoms, so bonds from other atoms to them can satisfy
		// nitrogen descriptors while those atoms are scored.
		calculator.acceptorAtoms.addAll(labels.keySet());
		
		for (Atom atom : molecule.getAtoms()) {
			// Hydrogens get neither a label nor a contribution.
			if (atom.isH())
				continue;
			if (labels.containsKey(atom)) {
				calculator.atomLabels.put(atom, labels.get(atom));
				continue;
			}
			calculator.total += calculator.getAtomContribution(atom);
			// Must follow the contribution call, which has just overwritten matchedTypeName.
			calculator.atomLabels.put(atom, calculator.matchedTypeName);
		}
		
		return calculator;
	}
	
	private void initialize() {
		molecule.buildIndices();
		molecule.updateImplicitHydrogens();
		// Must run before the ring, lipophilic and acceptor passes, since markLipophilicAtoms and
		// both acceptor passes read triposTypes.
		assignTriposTypes();
		resolveRings();
		aromaticMembership = ConjugationUtils.detectAromaticity(molecule);
		markLipophilicAtoms();
		markNitrogenAcceptors();
		
	}
	
	private void markNitrogenAcceptors() {
		// Both passes only add carbons to acceptorAtoms and never read it, so their order does not
		// change the result.
		markOxygenAcceptors();
		markCarbonAcceptors();
	}
	
	/**
	 * Marks non-aromatic carbons that are double bonded to a nitrogen.
	 */
	private void markCarbonAcceptors() {
		for (Atom atom : molecule.getAtoms()) {
			if (atom.getElement() == Element.N) {
				for (Atom neighbour : molecule.getHeavyNeighboursCached(atom)) {
					if (neighbour.getElement() != Element.C)
						continue;
					Bond bond = molecule.getBondBetween(atom, neighbour);
					// CAR-typed carbons are excluded, so aromatic C=N carbons never become
					// acceptors.
					if (bond.getBondType() == Bond.BondType.DOUBLE && triposTypes.get(neighbour) != TriposAtomType.CAR) {
						acceptorAtoms.add(neighbour);
					}							
				}
			}
		}
	}
	
	/**
	 * Marks non-aromatic carbons that are double bonded to an oxygen without hydrogens.
	 */
	private void markOxygenAcceptors() {
		MoleculeMatcher matcher = SP2_CARBON_OXYGEN_PATTERN.createMoleculeMatcher(molecule);
		
		while (matcher.find()) {
			// Match positions index into getAtoms(): position 0 is the carbon and position 1 is
			// the oxygen.
			Atom carbon = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
			Atom oxygen = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
			
			Bond.BondType bondType = molecule.getBondBetween(carbon, oxygen).getBondType();
			if (bondType != Bond.BondType.DOUBLE)
				continue;
			
			// Only an oxygen with zero implicit hydrogens qualifies, and aromatic carbons are left
			// out.
			if (oxygen.getImplicitHydrogenCount() == 0 && triposTypes.get(carbon) != TriposAtomType.CAR) {
				acceptorAtoms.add(carbon);
			}
		}
		
		// Same double-bond, hydrogen and aromatic filters, applied to matches of the sp3-carbon
		// pattern.
		matcher = SP3_CARBON_OXYGEN_PATTERN.createMoleculeMatcher(molecule);
		while (matcher.find()) {
			Atom carbon = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
			Atom oxygen = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
			
			Bond.BondType bondType = molecule.getBondBetween(carbon, oxygen).getBondType();
			if (bondType != Bond.BondType.DOUBLE)
				continue;
			
			if (oxygen.getImplicitHydrogenCount() == 0 && triposTypes.get(carbon) != TriposAtomType.CAR) {
				acceptorAtoms.add(carbon);
			}
		}
	}
	
	private void assignTriposTypes() {
		// The list is parallel to getAtoms() by position, and index walks both together.
		List<TriposAtomType> types = TriposAtomType.assignTriposAtomTypes(molecule);
		int index = 0;
		for (Atom atom : molecule.getAtoms()) {
			TriposAtomType type = types.get(index);
			// NPL3 nitrogens are mapped to N3 or N2 depending on their hybridization
			if (type == TriposAtomType.NPL3) {
				if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
					type = TriposAtomType.N3;
				} else {
					type = TriposAtomType.N2;
				}
			}
			// OCO2 oxygens share the O2 table rows.
			if (type == TriposAtomType.OCO2) {
				type = TriposAtomType.O2;
			}
			triposTypes.put(atom, type);
			index++;
		}
	}

	private void resolveRings() {
		CyclicComponentResolver cyclicComponentResolver = new CyclicComponentResolver(molecule);
		cyclicComponentResolver.resolveCyclicComponents();
		// One color per atom position; a non-negative color marks an atom in a cyclic component.
		int[] colors = cyclicComponentResolver.getColors();

		// Record those atoms that are in a ring
		int index = 0;
		for (Atom atom : molecule.getAtoms()) {
			ringMembership.put(atom, colors[index] >= 0);
			index++;
		}
	}
	
	private boolean matchesBondDescriptors(Atom atom, List<XLogPBondDescriptor> bondDescriptors) {
		// A copy, so consuming bonds below leaves the cached list untouched.
		List<Bond> potentialBonds = new ArrayList<>(molecule.getBondsCached(atom));
		
		// outer loop over the descriptors for this definition
		for (XLogPBondDescriptor desc : bondDescriptors) {
			// Greedy, one distinct bond per descriptor. With two single-to-carbon descriptors and
			// one C–C single bond, the first takes it and the second fails. An empty descriptor
			// list matches.
			Bond bond = findMatchingBond(desc, atom, potentialBonds);
			if (bond == null)
				return false;
			
			// the bond matched this descriptor, so it cannot be used for another one
			potentialBonds.remove(bond);
		}
		
		// if we got to this point, we found matches for everything in the list
		// of descriptors. success!
		return true;
	}
	
	/**
	 * Returns a bond of the specified type and description remaining in potentials,
	 * or null if there is none.
	 */
	private Bond findMatchingBond(XLogPBondDescriptor desc, Atom atom, List<Bond> potentials) {
		Bond.BondType bt;
		for (Bond bond : potentials) {
			// Delocalized bonds touching nitrogen count as single; other delocalized bonds count
			// as double, so an aromatic C–C bond meets a double-bond descriptor.
			if (bond.getBondType() == Bond.BondType.DELOCALIZED && (bond.getAtom1().getElement() == Element.N || bond.getAtom2().getElement() == Element.N)) {
				bt = Bond.BondType.SINGLE;
			} else if (bond.getBondType() == Bond.BondType.DELOCALIZED) {
				bt = Bond.BondType.DOUBLE;
			} else {
				bt = bond.getBondType();
			}
			
			Atom other = getOtherAtom(atom, bond);
			Element element = other.getElement();
			boolean match = false;
			if (desc.getBondType() == bt && desc.getXLogPDescriptor().isMatchToElement(element)) {
				match = true;
			}
			// Unless the centre atom is sulfur, a bond to an acceptor atom meets any descriptor
			// that accepts nitrogen, whatever its bond type.
			if (atom.getElement() != Element.S && acceptorAtoms.contains(getOtherAtom(atom, bond)) && desc.getXLogPDescriptor().isMatchToElement(Element.N)) {
				match = true;
			}
			if (match) {
				return bond;
			}
			
		}
		
		return null;
	}
	
	/**
	 * The bond is taken to contain atom; otherwise atom1 is returned.
	 */
	private Atom getOtherAtom(Atom atom, Bond bond) {
		if (bond.getAtom1() == atom) {
			return bond.getAtom2();
		}
		return bond.getAtom1();
	}
	
	/*
	 * All atoms start as lipophilic. Around each heavy atom that is neither carbon nor iodine,
	 * atoms that are not sp3 carbons, and nearby CH3 and CH2 groups, are removed from the
	 * lipophilicAtoms set.
	 */
	private void markLipophilicAtoms() {
		lipophilicAtoms.addAll(molecule.getAtoms());

		for (Atom atom : molecule.getAtoms()) {
			if (atom.isH())
				continue;
			if (atom.isC() || atom.getElement() == Element.I)
				continue;

			// The counts are read by position in getAtoms(), with the same index used for each
			// atom below.
			int[] neighboursRemainingAfterCut = ConjugationUtils.countNeighbours(atom, molecule, 3);

			for (int i = 0; i<neighboursRemainingAfterCut.length; i++) {
				Atom ringAtom = molecule.getAtoms().get(i);
				
				if (!lipophilicAtoms.contains(ringAtom)) {
					continue;
				}
				// On each heteroatom pass, every atom not typed C3 leaves the set, whatever its
				// count, hydrogens included.
				if (triposTypes.get(ringAtom) != TriposAtomType.C3) {
					// it is not an sp3 carbon
					lipophilicAtoms.remove(ringAtom);
					continue;
				}
				// A CH3 with a count of 1 or 2 is removed.
				if (neighboursRemainingAfterCut[i] < 3 && neighboursRemainingAfterCut[i] > 0 && ringAtom.getImplicitHydrogenCount() == 3) {
					lipophilicAtoms.remove(ringAtom);
					continue;
				}
				
				// A count of 4 or more keeps the atom. Otherwise a CH2 with count 1 to 3 is
				// removed, so a CH2 at count 2 goes and one at count 4 stays.
				if (neighboursRemainingAfterCut[i] >= 4) {
					continue;
				} else if (neighboursRemainingAfterCut[i] > 0 && ringAtom.getImplicitHydrogenCount() == 2) {
					lipophilicAtoms.remove(ringAtom);
				}
			}
		}
	}

	private boolean matchesCondition(XLogPAtomType.NeighbourCondition neighbourCondition, Atom atom) {
		switch (neighbourCondition) {
			case NONE:
				return true;
			case LIPO:
				return lipophilicAtoms.contains(atom);
			case RING5:
				// RING5 and RING6 split atoms on whether they have exactly three heavy neighbours.
				return molecule.getHeavyNeighboursCountCached(atom) == 3;
			case RING6:
				return molecule.getHeavyNeighboursCountCached(atom) != 3;
			case RING:
				return ringMembership.get(atom);
			case PI:
				return aromaticMembership.get(atom);
			default:
				return false;
		}
	}

	private double getAtomContribution(Atom atom) {
		for (XLogPAtomType atomType : ATOM_TYPES) {
			if (atomType.getTriposType() != triposTypes.get(atom))
				continue;
			// A hydrogen count of -1 in the table matches any implicit count.
			if (atomType.getHydrogenCount() != -1 && atomType.getHydrogenCount() != atom.getImplicitHydrogenCount())
				continue;
			if (!matchesCondition(atomType.getNeighbourCondition(), atom))
				continue;
			if (!matchesBondDescriptors(atom, atomType.getBondDescriptors()))
				continue;
			// get here means we had a hit
			this.matchedTypeName = atomType.getName();
			return atomType.getContribution();
		}
		// the fallthrough case, no atom type matched
		if (false) {
			throw new IllegalStateException(String.format("Could not match atom index %d in molecule %s%n%nTripos %s%nHydrogens %d%n",
				atom.getIndex(), molecule.getName(), triposTypes.get(atom).toString(), atom.getImplicitHydrogenCount()));
		}
		// With no matching row the atom is labelled "Unknown" and adds 0 to the total.
		this.matchedTypeName = "Unknown";
		return 0;
	}

	public double getTotal() {
		return total;
	}

	/**
	 * The calculator's own map is returned, not a copy.
	 */
	public Map<Atom, String> getAtomLabels() {
		return atomLabels;
	}
}
