package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.BasicAtomType.Aromaticity;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType;
import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public enum TriposAtomType
{
	C1, 	/*  sp carbon */
	C2, 	/*  sp2 carbon */
	C3, 	/*  sp3 carbon */
	CAR,	/*  aromatic carbon */
	CCAT,	/*  cationic carbon */
	N1, 	/*  sp nitrogen */
	N2, 	/*  sp2 nitrogen */
	N3, 	/*  sp3 nitrogen */
	N4,		/*  quaternary nitrogen */
	NAM,	/*  amide nitrogen */
	NAR,	/*  aromatic nitrogen */
	NPL3,	/*  trigonal planar nitrogen */
	O2, 	/*  sp2 oxygen */
	O3, 	/*  sp3 oxygen */
	OCO2,	/*  carboxyl oxygen */
	P3,		/*  sp3 phosphor */
	S2, 	/*  sp2 sulfur */
	S3,		/*  sp3 sulfur */
	SO,		/*  sulfoxide sulfur */
	SO2,	/*  sulfone sulfur */
	H, 		/*  hydrogen */
	SI, 	/*  silicon */
	NA, 	/* sodium group */
	LI, 	/* lithium group */
	K, 		/* potassium group */
	I, 		/* iodine group */
	CL, 	/* chlorine group */
	CA, 	/*calcium group */
	AL, 	/* aluminum group */
	BR, 	/* bromine group */
	F, 		/* fluorine group */
	FE, 	/* iron group */
	CU, 	/* copper group */
	MN, 	/* manganese group */
	MG, 	/* magnesium group */
	ZN, 	/* zinc group */
	SE, 	/* selenium group */
	MO, 	/* molybdenum group */
	SN, 	/* tin group */
	COOH,	/* hydroxy cobalt(ii) */
	RUOH,	/* hydroxy ruthenium(iii) */
	TITH,	/* tetrahedral hydroxy titanium(iii) */
	TIOH,	/* octahedral hydroxy titanium(iii) */
	CRTH,	/* tetrahedral hydroxy chromium(iii) */
	CROH,	/* octahedral hydroxy chromium(iii) */
	OTHER,	/* other */
	UNDEFINED,		/*   cannot be set using TriposAtomType */
	DUMMY;			/*   dummy atom */

	/**
	 * Returns one type per atom in the order of molecule.getAtoms(), so index i belongs to the
	 * i-th atom.
	 */
	public static List<TriposAtomType> assignTriposAtomTypes(Molecule molecule)
	{
		List<TriposAtomType> types=new ArrayList<TriposAtomType>(molecule.getAtoms().size());
		for(Atom a : molecule.getAtoms())
			types.add(assignTriposAtomType(molecule, a));
		return types;
	}

	/**
	 * Assign TriposAtomType object to a single atom
	 */
	private static TriposAtomType assignTriposAtomType(Molecule molecule, Atom atom)
	{

		List<Bond> bonds = molecule.getBondsCached(atom);
		boolean isProteinOrNucleicAcid = molecule instanceof Protein || molecule instanceof NucleicAcid;
		int numberOfBonds = bonds.size();
		HybridizationType hybridization = atom.getBasicType().hybridization;
		int singleBonds=0;
		int doubleBonds=0;
		int tripleBonds=0;
		int numberOfNonMetalBonds=0;

		for(Bond b : bonds)
		{
			BondType bondType=b.getBondType();
			if (bondType==BondType.DOUBLE)
				doubleBonds++;
			else if (bondType == BondType.TRIPLE)
				tripleBonds++;
			else if (bondType == BondType.SINGLE)
				singleBonds++;

			// Only bonds to non-metal partners are counted here, so bonds to metals do not change
			// the N4, N1 or NPL3 counts or the oxygen one-partner test.
			if (isNonMetal(b.bondedWith(atom).getElement()))
				numberOfNonMetalBonds++;
		}
		// Any DELOCALIZED or other non-single bond makes this false.
		boolean allBondsSingle = singleBonds == numberOfBonds;


		// type stays DUMMY except on the oxygen OCO2 path and the aluminium path. An element
		// matched nowhere below therefore comes back as DUMMY, and OTHER and UNDEFINED are never
		// assigned here.
		TriposAtomType type=DUMMY;

		// P, Co and Ru are typed by element alone, whatever their bonds.
		if (atom.getElement().isP())
			return P3;
		if (atom.getElement().isCo())
			return COOH;
		if (atom.getElement().isRu())
			return RUOH;

		if (atom.getElement().isC())
		{
			// Four or more all-single bonds fix C3 before the cationic test, which needs exactly
			// three bonds.
			if(numberOfBonds >= 4 && allBondsSingle)
				return C3;

			if(numberOfBonds == 3 && isCationicCarbon(molecule, atom))
				return CCAT;

			// Outside proteins and nucleic acids, aromatic ring carbons are typed CAR; inside them
			// such carbons fall through to the C1/C3/C2 rules.
			if(!isProteinOrNucleicAcid  && molecule.isInRing(atom) && atom.getBasicType().aromaticity == Aromaticity.AROMATIC)
				return CAR;

			if((numberOfBonds == 1 || numberOfBonds == 2) && tripleBonds >= 1)
				return C1;

			// Carbon with two double bonds is treated as C1
			if(numberOfBonds == 2 && doubleBonds == 2)
				return C1;

			// type is always DUMMY inside the carbon branch, so every carbon returns here or at
			// the next check.
			if(type == DUMMY && atom.getHybridization() == HybridizationType.SP3)
				return C3;

			if(type == DUMMY)
				return C2;
		}
		if (atom.getElement().isO())
		{
			// OCO2 covers terminal oxygens of both carboxylate and phosphate groups. It is only a
			// mark: the SP3 test below still takes precedence, and otherwise the mark is returned
			// at the end of the method.
			if(numberOfNonMetalBonds == 1){
				if(isPartOfCarboxylateGroup(molecule, atom))
					type = OCO2;
				if(isPartOfPhosphateGroup(molecule, atom))
					type = OCO2;
			}
			if(hybridization == HybridizationType.SP3)
				return O3;
			if(type == DUMMY)
				return O2;
		}
		if (atom.getElement().isN())
		{
			if(numberOfNonMetalBonds == 4 &&  allBondsSingle)
				return N4;
			if(atom.getBasicType().aromaticity == Aromaticity.AROMATIC)
				return NAR;
			if(numberOfNonMetalBonds == 1 && tripleBonds == 1)
				return N1;
			// Two double bonds, or one triple plus one single bond, to two non-metal partners also
			// give N1.
			if(numberOfNonMetalBonds == 2 && (doubleBonds == 2 || (tripleBonds == 1 && singleBonds == 1)))
				return N1;
			// Amide is tested before the planar rules, so an amide nitrogen is NAM even when it is
			// planar.
			if(isPartOfAmideGroup(molecule, atom))
				return NAM;
			// Three non-metal partners give NPL3 if any bond is not single, or if all bonds are
			// single and the geometry is planar.
			if(numberOfNonMetalBonds == 3 && ((!allBondsSingle) || (allBondsSingle && isTrigonalPlanar(molecule, atom))))
				return NPL3;
			if(type == DUMMY && atom.getHybridization() == HybridizationType.SP3)
				return N3;
			if(type == DUMMY)
				return N2;
		}
		if (atom.getElement().isS())
		{
			// Both tests are skipped for proteins and nucleic acids. Their heavy-neighbour counts
			// (3 and 4) exclude each other, so their order does not matter.
			if(!isProteinOrNucleicAcid && isSulfoxide(molecule, atom))
				return SO;
			if(!isProteinOrNucleicAcid && isSulfone(molecule, atom))
				return SO2;
			if(hybridization == HybridizationType.SP3)
				return S3;
			if(type == DUMMY)
				return S2;
		}
		if (atom.getElement().isTi())
		{
			// Up to four bonds is treated as tetrahedral and five or more as octahedral; chromium
			// uses the same split.
			if(numberOfBonds <= 4)
				return TITH;
			return TIOH;
		}
		if (atom.getElement().isCr())
		{
			if(numberOfBonds <= 4)
				return CRTH;
			return CROH;
		}
		if(type == DUMMY)
		{
			if(atom.getElement().isF())
				return F;
			if(atom.getElement().isI())
				return I;
			if(atom.getElement().isBr())
				return BR;
			if(atom.getElement().isCl())
				return CL;
			if(atom.getElement().isH())
				return H;
			if(atom.getElement().isSi())
				return SI;
			if(atom.getElement().isNa())
				return NA;
			if(atom.getElement().isLi())
				return LI;
			if(atom.getElement().isK())
				return K;
			if(atom.getElement().isCa())
				return CA;
			if(atom.getElement().isAl())
				type = AL;
			if(atom.getElement().isFe())
				return FE;
			if(atom.getElement().isCu())
				return CU;
			if(atom.getElement().isMn())
				return MN;
			if(atom.getElement().isMg())
				return MG;
			if(atom.getElement().isZn())
				return ZN;
			if(atom.getElement().isSe())
				return SE;
			if(atom.getElement().isMo())
				return MO;
			if(atom.getElement().isSn())
				return SN;
		}

		return type;

	}
	private static boolean isNonMetal(Element e)
	{
		int n=e.getAtomNumber();

		// Atomic numbers 1-2, 5-10, 14-18, 33-36, 52-54, 85 and 86 count as non-metals, including
		// B, Si, As, Te and At. For example, carbon (6) and iodine (53) count, while sodium (11)
		// and iron (26) do not.
		return n==1 || n==2 || (n>4 && n<11) || (n>13 && n<19) || (n>32 && n<37) || (n>51 && n<55) || n==85 || n==86;
	}

	/**
	 * Checking if atom is part of sulfoxide-group, i.e. 3 heavy neighbours and at least 1 terminal O
	 *
	 */
	private static boolean isSulfoxide(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
		if (neighbours.size() != 3)
			return false;
		int oxygenCount = 0;
		for (Atom n : neighbours)
		{
			if (n.getElement().isO())
			{
				// Terminal means exactly one bond in total, so an oxygen that also bonds a
				// hydrogen is not counted. The sulfone, phosphate and carboxylate checks use the
				// same rule.
				List<Bond> bonds = molecule.getBondsCached(n);
				if (bonds.size() == 1)
				{
					oxygenCount++;
				}
			}
		}

		if (oxygenCount > 0)
			return true;
		else
			return false;
	}

	/**
	 * Checking if atom is part of sulfone-group, i.e. 4 heavy neighbours and at least 2 terminal O
	 *
	 */
	private static boolean isSulfone(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
		if (neighbours.size() != 4)
			return false;
		int oxygenCount = 0;
		for (Atom n : neighbours)
		{
			if (n.getElement().isO())
			{
				List<Bond> bonds = molecule.getBondsCached(n);
				if (bonds.size() == 1)
				{
					oxygenCount++;
				}
			}
		}

		if (oxygenCount > 1)
			return true;
		else
			return false;
	}

	/**
	 * Checks if atom is part of amide-group, i.e. the atom has 3 neighbours, one of which is a carbon
	 * with 3 neighbours and a delocalized bond to an O or S
	 */
	private static boolean isPartOfAmideGroup(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getNeighboursCached(atom);
		if(neighbours.size() != 3)
			return  false;
		for(Atom a : neighbours)
		{
			if (a.getElement().isC())
			{
				List<Atom> carbonNeighbours = molecule.getNeighboursCached(a);
				for(Atom c : carbonNeighbours)
				{
					if (c.getElement().isO() || c.getElement().isS() )
					{
						// Only a DELOCALIZED bond to O or S qualifies, so a carbon with a plain
						// DOUBLE bond to oxygen does not make an amide here.
						if(molecule.getBondBetween(a, c).getBondType() == BondType.DELOCALIZED && carbonNeighbours.size() == 3)
						{
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	/**
	 * Checks if the nitrogen atom is trigonal planar. This is done by checking that the nitrogen lies in the plane
	 * through its three neighbours and, depending on the bonds of the neighbours, that the angle sum is close to 360 degrees.
	 */
	private static boolean isTrigonalPlanar(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getNeighboursCached(atom);
		if(neighbours.size() != 3)
			return false;
		boolean foundSingleBondToH = false;
		// Set when any singly bonded neighbour has a double, triple or delocalized bond elsewhere.
		boolean foundNonSingleBond = false;
		List<Bond> bonds = molecule.getBondsCached(atom);
		for(Bond b : bonds)
		{
			if(b.getBondType() == BondType.SINGLE)
			{
				Atom otherAtom = b.bondedWith(atom);
				if(otherAtom.getElement().isH())
					foundSingleBondToH = true;
				List<Bond> otherBonds = molecule.getBondsCached(otherAtom);
				for(Bond o : otherBonds)
				{
					if(o.getBondType() != BondType.SINGLE)
						foundNonSingleBond = true;
				}
			}
		}
		Vector3 p1 = neighbours.get(0).getPosition();
		Vector3 p2 = neighbours.get(1).getPosition();
		Vector3 p3 = neighbours.get(2).getPosition();
		Vector3 own = atom.getPosition(); 					//position of nitrogen
		boolean inPlane = false;
		Vector3 n = Vector3.cross(p2.subtractBy(p1), p3.subtractBy(p1));
		//plane equation
		double pe = n.x()*(own.x()-p1.x()) + n.y()*(own.y()-p1.y()) + n.z()*(own.z()-p1.z());
		if(Math.abs(pe) <= 0.2)
			inPlane = true;
		//Without a bond to H, additionally require the angles around the nitrogen to sum to about 360 degrees
		if(foundNonSingleBond && !foundSingleBondToH)
		{
			double angle1 = Vector3.angle(own.subtractBy(p1),own.subtractBy(p2));
			angle1 = angle1*180/Math.PI;
			double angle2 = Vector3.angle(own.subtractBy(p2),own.subtractBy(p3));
			angle2 = angle2*180/Math.PI;
			double angle3 = Vector3.angle(own.subtractBy(p3),own.subtractBy(p1));
			angle3 = angle3*180/Math.PI;
			double sum = angle1+angle2+angle3;
			// Three tetrahedral angles of 109.5 degrees sum to about 328.5, so the 350 bound
			// rejects a pyramidal nitrogen, while a planar one sums to 360.
			return sum >= 350 && inPlane;
		}
		else
		{
			// With an H neighbour only the plane test applies. If no singly bonded neighbour
			// carries a non-single bond, the nitrogen is never reported as planar.
			return (foundSingleBondToH && foundNonSingleBond) ? inPlane  : false;
		}
	}

	/**
	 * Check if atom is part of phosphate-group. This is done by:
	 * 1) checking that it has 1 heavy neighbour
	 * 2) checking that the heavy neighbour is a phosphor-atom
	 * 3) checking that the phosphor-atom has a total of 4 heavy neighbours, of which at least 2 are oxygens connected only to the phosphor atom
	 *
	 */
	private static boolean isPartOfPhosphateGroup(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
		if(neighbours.size() != 1)
			return false;
		if(!neighbours.get(0).getElement().isP())
			return false;
		List<Atom> phosphorNeighbours = molecule.getHeavyNeighboursCached(neighbours.get(0));
		if(phosphorNeighbours.size() != 4)
			return false;
		int oxygenCount = 0;
		for (Atom n : phosphorNeighbours)
		{
			if (n.getElement().isO())
			{
				List<Bond> bonds = molecule.getBondsCached(n);
				if (bonds.size() == 1)
				{
					oxygenCount++;
				}
			}
		}

		if (oxygenCount > 1)
			return true;
		else
			return false;

	}

	/**
	 * Check if atom is part of carboxylate-group. This is done by:
	 * 1) checking that it has 1 heavy neighbour
	 * 2) checking that the heavy neighbour is a carbon atom
	 * 3) checking that the carbon atom has a total of 3 heavy neighbours, of which at least 2 are oxygens connected only to the carbon atom
	 *
	 */
	private static boolean isPartOfCarboxylateGroup(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
		if(neighbours.size() != 1)
			return false;
		if(!neighbours.get(0).getElement().isC())
			return false;
		List<Atom> carbonNeighbours = molecule.getHeavyNeighboursCached(neighbours.get(0));
		if(carbonNeighbours.size() != 3)
			return false;
		int oxygenCount = 0;
		for (Atom n : carbonNeighbours)
		{
			if (n.getElement().isO())
			{
				List<Bond> bonds = molecule.getBondsCached(n);
				if (bonds.size() == 1)
				{
					oxygenCount++;
				}
			}
		}

		if (oxygenCount > 1)
			return true;
		else
			return false;
	}

	/**
	 * Check if a carbon atom is a cationic carbon. This is done by:
	 * 1) checking that there are 3 bonds, 3 heavy neighbours, and that all 3 bonds are delocalized
	 * 2) disqualifying the atom if part of a cycle
	 * 3) disqualifying if any of the neighbouring nitrogen atoms have a bond to oxygen, or is not connected to exactly 3 bonds
	 * 4) making sure that all of the neighbouring atoms are nitrogen-atoms
	 *
	 */
	private static boolean isCationicCarbon(Molecule molecule, Atom atom)
	{
		List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
		if(neighbours.size() != 3)
			return  false;

		List<Bond> bonds = molecule.getBondsCached(atom);
		if(bonds.size() != 3)
			return false;

		int[] cycles = molecule.getCycleArray();
		int delocalizedBonds = 0;
		for(Bond b : bonds)
		{
			if(b.getBondType() == BondType.DELOCALIZED)
				delocalizedBonds++;
			// A bond lies in a ring when both ends share a cycle id other than -1. Any such bond
			// disqualifies the carbon.
			boolean isInRing = (cycles[b.getAtom1().getIndex()]== cycles[b.getAtom2().getIndex()] &&
									cycles[b.getAtom1().getIndex()]!=-1);

			if(isInRing)
				return false;
		}

		if(delocalizedBonds != 3)
			return false;

		int nitrogenCount = 0;
		for(Atom n : neighbours)
		{
			if (n.getElement().isN())
				nitrogenCount++;
		}
		if(nitrogenCount != 3)
			return false;

		// Each of the three nitrogens must have exactly three bonds and no oxygen partner.
		for (Atom n : neighbours)
		{
			List<Bond> nbonds = molecule.getBondsCached(n);
			if (nbonds.size() != 3)
				return false;

			for (Bond b : nbonds) {
				Atom other = b.bondedWith(n);
				if (other.getElement().isO())
					return false;
			}
		}

		return true;
	}

	/**
	 * Types not listed, such as H, halogens, metals, DUMMY and OTHER, map to UNDEFINED.
	 */
	public static HybridizationType getHybridization(TriposAtomType type)
	{
		switch(type)
		{
    		case C1: return HybridizationType.SP1;
    		case C2: return HybridizationType.SP2;
    		case C3: return HybridizationType.SP3;
    		case CAR: return HybridizationType.SP2;
    		case CCAT: return HybridizationType.SP2;
    		case N1: return HybridizationType.SP1;
    		case N2: return HybridizationType.SP2;
    		case N3: return HybridizationType.SP3;
    		case N4: return HybridizationType.SP3;
    		case NAR: return HybridizationType.SP2;
    		case NAM: return HybridizationType.SP2;
    		case NPL3: return HybridizationType.SP2;
    		case OCO2: return HybridizationType.SP2;
    		case O2: return HybridizationType.SP2;
    		case O3: return HybridizationType.SP3;
    		case SO2: return HybridizationType.SP3;
    		case SO: return HybridizationType.SP3;
    		case S2: return HybridizationType.SP2;
    		case S3: return HybridizationType.SP3;
    		case P3: return HybridizationType.SP3;
			default: return HybridizationType.UNDEFINED;
		}
	}

	@Override
	public String toString()
	{
		if(this == H)
			return "H";
		if(this == C1)
			return "C.1";
		if(this == C2)
			return "C.2";
		if(this == C3)
			return "C.3";
		if(this == CAR)
			return "C.ar";
		if(this == CCAT)
			return "C.cat";
		if(this == N1)
			return "N.1";
		if(this == N2)
			return "N.2";
		if(this == N3)
			return "N.3";
		if(this == N4)
			return "N.4";
		if(this == NAR)
			return "N.ar";
		if(this == NAM)
			return "N.am";
		if(this == NPL3)
			return "N.pl3";
		if(this == OCO2)
			return "O.co2";
		if(this == O2)
			return "O.2";
		if(this == O3)
			return "O.3";
		if(this == SO2)
			return "S.o2";
		if(this == SO)
			return "S.o";
		if(this == S2)
			return "S.2";
		if(this == S3)
			return "S.3";
		if(this == P3)
			return "P.3";
		if(this == I)
			return "I";
		if(this == CL)
			return "Cl";
		if(this == BR)
			return "Br";
		if(this == F)
			return "F";
		if(this == SI)
			return "Si";
		if(this == NA)
			return "Na";
		if(this == LI)
			return "Li";
		if(this == K)
			return "K";
		if(this == AL)
			return "Al";
		if(this == CA)
			return "Ca";
		if(this == FE)
			return "Fe";
		if(this == CU)
			return "Cu";
		if(this == MN)
			return "Mn";
		if(this == MG)
			return "Mg";
		if(this == ZN)
			return "Zn";
		if(this == SE)
			return "Se";
		if(this == MO)
			return "Mo";
		if(this == SN)
			return "Sn";
		if(this == COOH)
			return "Co.oh";
		if(this == RUOH)
			return "Ru.oh";
		if(this == TITH)
			return "Ti.th";
		if(this == TIOH)
			return "Ti.oh";
		if(this == CRTH)
			return "Cr.th";
		if(this == CROH)
			return "Cr.oh";
		if(this == DUMMY)
			return "Du";
		if(this == OTHER)
			return "*";
		else
			return "*";
	}

	/**
	 * An unrecognised string yields OTHER rather than an error; a null string throws
	 * NullPointerException.
	 */
	public static TriposAtomType getTypeFromString(String s)
	{
		if(s.equalsIgnoreCase("H"))
			return H;
		if(s.equalsIgnoreCase("C.1"))
			return C1;
		if(s.equalsIgnoreCase("C.2"))
			return C2;
		if(s.equalsIgnoreCase("C.3"))
			return C3;
		if(s.equalsIgnoreCase("C.ar"))
			return CAR;
		if(s.equalsIgnoreCase("C.cat"))
			return CCAT;
		if(s.equalsIgnoreCase("N.1"))
			return N1;
		if(s.equalsIgnoreCase("N.2"))
			return N2;
		if(s.equalsIgnoreCase("N.3"))
			return N3;
		if(s.equalsIgnoreCase("N.4"))
			return N4;
		if(s.equalsIgnoreCase("N.ar"))
			return NAR;
		if(s.equalsIgnoreCase("N.am"))
			return NAM;
		if(s.equalsIgnoreCase("N.pl3"))
			return NPL3;
		if(s.equalsIgnoreCase("O.co2"))
			return OCO2;
		if(s.equalsIgnoreCase("O.2"))
			return O2;
		if(s.equalsIgnoreCase("O.3"))
			return O3;
		if(s.equalsIgnoreCase("S.o2"))
			return SO2;
		if(s.equalsIgnoreCase("S.o"))
			return SO;
		if(s.equalsIgnoreCase("S.2"))
			return S2;
		if(s.equalsIgnoreCase("S.3"))
			return S3;
		if(s.equalsIgnoreCase("P.3"))
			return P3;
		if(s.equalsIgnoreCase("Cl"))
			return CL;
		if(s.equalsIgnoreCase("I"))
			return I;
		if(s.equalsIgnoreCase("Br"))
			return BR;
		if(s.equalsIgnoreCase("F"))
			return F;
		if(s.equalsIgnoreCase("Si"))
			return SI;
		if(s.equalsIgnoreCase("Na"))
			return NA;
		if(s.equalsIgnoreCase("Li"))
			return LI;
		if(s.equalsIgnoreCase("K"))
			return K;
		if(s.equalsIgnoreCase("Ca"))
			return CA;
		if(s.equalsIgnoreCase("Al"))
			return AL;
		if(s.equalsIgnoreCase("Fe"))
			return FE;
		if(s.equalsIgnoreCase("Cu"))
			return CU;
		if(s.equalsIgnoreCase("Mn"))
			return MN;
		if(s.equalsIgnoreCase("Mg"))
			return MG;
		if(s.equalsIgnoreCase("Zn"))
			return ZN;
		if(s.equalsIgnoreCase("Se"))
			return SE;
		if(s.equalsIgnoreCase("Mo"))
			return MO;
		if(s.equalsIgnoreCase("Sn"))
			return SN;
		if(s.equalsIgnoreCase("Co.oh"))
			return COOH;
		if(s.equalsIgnoreCase("Ru.oh"))
			return RUOH;
		if(s.equalsIgnoreCase("Ti.th"))
			return TITH;
		if(s.equalsIgnoreCase("Ti.oh"))
			return TIOH;
		if(s.equalsIgnoreCase("Cr.th"))
			return CRTH;
		if(s.equalsIgnoreCase("Cr.oh"))
			return CROH;
		if(s.equalsIgnoreCase("Du"))
			return DUMMY;
		if(s.equalsIgnoreCase("*"))
			return OTHER;
		else
			return OTHER;
	}
}
