/*
 * Holds a fixed table for each chemical element, plus two placeholder entries, with its atom
 * number, symbol, name, van der Waals and covalent radii, display colour, common valence, atomic
 * weight and electronegativity. fromString turns text into a constant by upper-casing it and
 * matching it against the constant names. Symbols such as "Cl" or "Uut" therefore resolve, while
 * anything unmatched becomes UNKNOWN. getValency starts from the stored common valence and picks a
 * bonding valency for an observed one, with extra cases only for phosphorus and sulfur. Entries
 * without real data take shared fallback values from the nested DefaultValues holder.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.math.Vector3;

import java.util.Locale;

public enum Element {
	/**
	 * Arguments run in constructor order: atom number, symbol, name, van der Waals radius, colour,
	 * covalent radius, common valence, atomic weight, electronegativity. UNKNOWN is what
	 * fromString returns for any text that matches no constant name. Because its atom number is 0,
	 * isHeavy reports true for it.
	 */
	UNKNOWN(0, "*", "Unknown",
			DefaultValues.UNKNOWN_VDW_RADIUS,
			new Vector3(1, 0, 1),
			DefaultValues.UNKNOWN_COVALENT_RADIUS,
			DefaultValues.UNKNOWN_COMMON_VALENCE,
			0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),

	/**
	 * Carries exactly the same numbers as UNKNOWN and differs only in symbol and name.
	 * fromString("x") lands here rather than on UNKNOWN, so code comparing constants with == sees
	 * two separate placeholders.
	 */
	X(0, "X", "SetUnknown",
			DefaultValues.UNKNOWN_VDW_RADIUS,
			new Vector3(1, 0, 1),
			DefaultValues.UNKNOWN_COVALENT_RADIUS,
			DefaultValues.UNKNOWN_COMMON_VALENCE,
			0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),

	/**
	 * From here on, constants follow atom number without gaps, so the ordinal is always the atom
	 * number plus one. For example, H has ordinal 2 and UUO has ordinal 119, because UNKNOWN and X
	 * take ordinals 0 and 1.
	 */
	H (1, "H", "Hydrogen", 1.20, new Vector3(1, 1, 1), 0.31, 1, 1.008, 2.2),
	HE(2, "He", "Helium", 1.43, DefaultValues.RARE_ELEMENT_COLOR, 0.28, 0, 4.002602, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	LI(3, "Li", "Lithium", 2.12, new Vector3(0.70f, 0.13f, 0.13f), 1.28, 1, 6.940, 0.98),
	BE(4, "Be", "Beryllium", 1.98, new Vector3(1.00f, 0.08f, 0.60f), 0.96, 2, 9.012182, 1.57),
	B (5, "B", "Boron", 1.91, new Vector3(0.00, 1.00, 0.00), 0.84, 3, 10.810, 2.04),
	C (6, "C", "Carbon", 1.77, new Vector3(0.60f, 0.60f, 0.60f), 0.76, 4, 12.011, 2.55),
	N (7, "N", "Nitrogen", 1.66, new Vector3(0.56f, 0.56f, 1.00f), 0.71, 3, 14.007, 3.04),
	O (8, "O", "Oxygen", 1.50, new Vector3(0.94f, 0.00f, 0.00f), 0.66, 2, 15.999, 3.44),
	F (9, "F", "Fluorine", 1.46, new Vector3(0.85f, 0.65f, 0.13f), 0.57, 1, 18.9984032, 3.98),
	NE(10, "Ne", "Neon", 1.58, DefaultValues.RARE_ELEMENT_COLOR, 0.58, 0, 20.1797, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),

	NA(11, "Na", "Sodium", 2.50, new Vector3(0.00, 0.00, 1.00), 1.66, 1, 22.98976928, 0.93),
	MG(12, "Mg", "Magnesium", 2.51, new Vector3(0.13f, 0.55f, 0.13f), 1.41, 2, 24.3050, 1.31),
	AL(13, "Al", "Aluminium", 2.25, new Vector3(0.40f, 0.40f, 0.40f), 1.21, 3, 26.9815386, 1.61),
	SI(14, "Si", "Silicon", 2.19, new Vector3(0.85f, 0.65f, 0.13f), 1.11, 4, 28.085, 1.90),
	P (15, "P", "Phosphorus", 1.90, new Vector3(1.00f, 0.67f, 0.00f), 1.07, 3, 30.973762, 2.19),
	S (16, "S", "Sulfur", 1.89, new Vector3(1.00, 1.00, 0.00), 1.05, 2, 32.060, 2.58),
	CL(17, "Cl", "Chlorine", 1.82, new Vector3(0.00, 1.00, 0.00), 1.02, 1, 35.450, 3.16),
	AR(18, "Ar", "Argon", 1.83, DefaultValues.RARE_ELEMENT_COLOR, 1.06, 0, 39.948, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),

	K (19, "K", "Potassium", 2.73, new Vector3(1.00f, 0.08f, 0.57f), 2.03, 1, 39.0983, 0.82),
	CA(20, "Ca", "Calcium", 2.62, new Vector3(0.41f, 0.41f, 0.41f), 1.76, 3, 40.078, 1.00),
	SC(21, "Sc", "Scandium", 2.58, DefaultValues.RARE_ELEMENT_COLOR, 1.70, 0, 44.955912, 1.36),
	TI(22, "Ti", "Titanium", 2.46, new Vector3(0.41f, 0.41f, 0.41f), 1.60, 3, 47.867, 1.54),
	V (23, "V", "Vanadium", 2.42, DefaultValues.RARE_ELEMENT_COLOR, 1.53, 2, 50.9415, 1.63),
	CR(24, "Cr", "Chromium", 2.45, new Vector3(0.41f, 0.41f, 0.41f), 1.39, 0, 51.9961, 1.66),
	MN(25, "Mn", "Manganese", 2.45, new Vector3(0.41f, 0.41f, 0.41f), 1.50, 2, 54.938045, 1.55),
	FE(26, "Fe", "Iron", 2.44, new Vector3(1.00f, 0.67f, 0.00f), 1.42, 2, 55.845, 1.83),
	CO(27, "Co", "Cobalt", 2.40, DefaultValues.RARE_ELEMENT_COLOR, 1.38, 2, 58.933195, 1.88),
	NI(28, "Ni", "Nickel", 2.40, new Vector3(0.50f, 0.16f, 0.16f), 1.24, 0, 58.6934, 1.91),
	CU(29, "Cu", "Copper", 2.38, new Vector3(0.78f, 0.50f, 0.20f), 1.32, 1, 63.546, 1.90),
	ZN(30, "Zn", "Zinc", 2.39, new Vector3(0.50f, 0.50f, 0.70f), 1.22, 2, 65.38, 1.65),
	GA(31, "Ga", "Gallium", 2.32, DefaultValues.RARE_ELEMENT_COLOR, 1.22, 3, 69.723, 1.81),
	GE(32, "Ge", "Germanium", 2.29, DefaultValues.RARE_ELEMENT_COLOR, 1.20, 4, 72.63, 2.01),
	AS(33, "As", "Arsenic", 1.88, DefaultValues.RARE_ELEMENT_COLOR, 1.19, 3, 74.92160, 2.18),
	SE(34, "Se", "Selenium", 1.82, DefaultValues.RARE_ELEMENT_COLOR, 1.20, 2, 78.96, 2.55),
	BR(35, "Br", "Bromine", 1.86, new Vector3(0.50f, 0.16f, 0.16f), 1.20, 1, 79.904, 2.96),
	KR(36, "Kr", "Krypton", 2.25, DefaultValues.RARE_ELEMENT_COLOR, 1.16, 0, 83.798, 3.00),

	RB(37, "Rb", "Rubidium", 3.21, DefaultValues.RARE_ELEMENT_COLOR, 2.20, 1, 85.4678, 0.82),
	SR(38, "Sr", "Strontium", 2.84, DefaultValues.RARE_ELEMENT_COLOR, 1.95, 2, 87.62, 0.95),
	Y (39, "Y", "Yttrium", 2.75, DefaultValues.RARE_ELEMENT_COLOR, 1.90, 3, 88.90585, 1.22),
	ZR(40, "Zr", "Zirconium", 2.52, DefaultValues.RARE_ELEMENT_COLOR, 1.75, 0, 91.224, 1.33),
	NB(41, "Nb", "Niobium", 2.56, DefaultValues.RARE_ELEMENT_COLOR, 1.64, 0, 92.90638, 1.60),
	MO(42, "Mo", "Molybdenum", 2.45, DefaultValues.RARE_ELEMENT_COLOR, 1.54, 6, 95.96, 2.16),
	TC(43, "Tc", "Technetium", 2.44, DefaultValues.RARE_ELEMENT_COLOR, 1.47, 0, 98.0, 1.90),
	RU(44, "Ru", "Ruthenium", 2.46, DefaultValues.RARE_ELEMENT_COLOR, 1.46, 8, 101.07, 2.20),
	RH(45, "Rh", "Rhodium", 2.44, DefaultValues.RARE_ELEMENT_COLOR, 1.42, 3, 102.9055, 2.28),
	PD(46, "Pd", "Palladium", 2.15, DefaultValues.RARE_ELEMENT_COLOR, 1.39, 0, 106.42, 2.20),
	AG(47, "Ag", "Silver", 2.53, new Vector3(0.40f, 0.40f, 0.40f), 1.45, 1, 107.8682, 1.93),
	CD(48, "Cd", "Cadmium", 2.49, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 2, 112.411, 1.69),
	IN(49, "In", "Indium", 2.43, DefaultValues.RARE_ELEMENT_COLOR, 1.42, 0, 114.818, 1.78),
	SN(50, "Sn", "Tin", 2.42, DefaultValues.RARE_ELEMENT_COLOR, 1.39, 2, 118.710, 1.96),
	SB(51, "Sb", "Antimony", 2.47, DefaultValues.RARE_ELEMENT_COLOR, 1.39, 3, 121.760, 2.05),
	TE(52, "Te", "Tellurium", 1.99, DefaultValues.RARE_ELEMENT_COLOR, 1.38, 6, 127.60, 2.1),
	I (53, "I", "Iodine", 2.04, new Vector3(0.63f, 0.13f, 0.94f), 1.39, 1, 126.90447, 2.66),
	XE(54, "Xe", "Xenon", 2.06, DefaultValues.RARE_ELEMENT_COLOR, 1.40, 8, 131.293, 2.60),

	CS(55, "Cs", "Caesium", 3.48, DefaultValues.RARE_ELEMENT_COLOR, 2.44, 1, 132.9054519, 0.79),
	BA(56, "Ba", "Barium", 3.03, new Vector3(1.00f, 0.67f, 0.00f), 2.15, 2, 137.327, 0.89),
	LA(57, "La", "Lanthanum", 2.98, DefaultValues.RARE_ELEMENT_COLOR, 2.07, 3, 138.90547, 1.10),
	CE(58, "Ce", "Cerium", 2.88, DefaultValues.RARE_ELEMENT_COLOR, 2.04, 4, 140.116, 1.12),
	PR(59, "Pr", "Praseodymium", 2.92, DefaultValues.RARE_ELEMENT_COLOR, 2.03, 0, 140.90765, 1.13),
	ND(60, "Nd", "Neodymium", 2.95, DefaultValues.RARE_ELEMENT_COLOR, 2.01, 0, 144.242, 1.14),
	PM(61, "Pm", "Promethium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.99, 0, 145.0, 1.13),
	SM(62, "Sm", "Samarium", 2.90, DefaultValues.RARE_ELEMENT_COLOR, 1.98, 3, 150.36, 1.17),
	EU(63, "Eu", "Europium", 2.87, DefaultValues.RARE_ELEMENT_COLOR, 1.98, 3, 151.964, 1.20),
	GD(64, "Gd", "Gadolinium", 2.83, DefaultValues.RARE_ELEMENT_COLOR, 1.96, 3, 157.25, 1.20),
	TB(65, "Tb", "Terbium", 2.79, DefaultValues.RARE_ELEMENT_COLOR, 1.94, 0, 158.92535, 1.20),
	DY(66, "Dy", "Dysprosium", 2.87, DefaultValues.RARE_ELEMENT_COLOR, 1.92, 0, 162.500, 1.22),
	HO(67, "Ho", "Holmium", 2.81, DefaultValues.RARE_ELEMENT_COLOR, 1.92, 3, 164.93032, 1.23),
	ER(68, "Er", "Erbium", 2.83, DefaultValues.RARE_ELEMENT_COLOR, 1.89, 0, 167.259, 1.24),
	TM(69, "Tm", "Thulium", 2.79, DefaultValues.RARE_ELEMENT_COLOR, 1.90, 0, 168.93421, 1.25),
	YB(70, "Yb", "Ytterbium", 2.80, DefaultValues.RARE_ELEMENT_COLOR, 1.87, 3, 173.054, 1.10),

	LU(71, "Lu", "Lutetium", 2.74, DefaultValues.RARE_ELEMENT_COLOR, 1.87, 3, 174.9668, 1.27),
	HF(72, "Hf", "Hafnium", 2.63, DefaultValues.RARE_ELEMENT_COLOR, 1.75, 0, 178.49, 1.30),
	TA(73, "Ta", "Tantalum", 2.53, DefaultValues.RARE_ELEMENT_COLOR, 1.70, 0, 180.94788, 1.50),
	W (74, "W", "Tungsten", 2.57, DefaultValues.RARE_ELEMENT_COLOR, 1.62, 0, 183.84, 2.36),
	RE(75, "Re", "Rhenium", 2.49, DefaultValues.RARE_ELEMENT_COLOR, 1.51, 7, 186.207, 1.90),
	OS(76, "Os", "Osmium", 2.48, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 8, 190.23, 2.20),
	IR(77, "Ir", "Iridium", 2.41, DefaultValues.RARE_ELEMENT_COLOR, 1.41, 8, 192.217, 2.20),
	PT(78, "Pt", "Platinum", 2.29, DefaultValues.RARE_ELEMENT_COLOR, 1.36, 0, 195.084, 2.28),
	AU(79, "Au", "Gold", 2.32, new Vector3(0.85f, 0.65f, 0.13f), 1.36, 1, 196.966569, 2.54),
	HG(80, "Hg", "Mercury", 2.45, DefaultValues.RARE_ELEMENT_COLOR, 1.32, 1, 200.592, 2.00),
	TL(81, "Tl", "Thallium", 2.47, DefaultValues.RARE_ELEMENT_COLOR, 1.45, 4, 204.38, 1.62),
	PB(82, "Pb", "Lead", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.46, 4, 207.2, 1.87),
	BI(83, "Bi", "Bismuth", 2.54, DefaultValues.RARE_ELEMENT_COLOR, 1.48, 0, 208.98040, 2.02),
	PO(84, "Po", "Polonium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.40, 0, 209.0, 2.00),
	AT(85, "At", "Astatine", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.50, 0, 210.0, 2.20),
	RN(86, "Rn", "Radon", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.50, 0, 222.0, 2.20),

	FR(87, "Fr", "Francium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 2.60, 0, 223.0, 0.70),
	RA(88, "Ra", "Radium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 2.21, 0, 226.0, 0.90),
	AC(89, "Ac", "Actinium", 2.80, DefaultValues.RARE_ELEMENT_COLOR, 2.15, 0, 227.0, 1.10),
	TH(90, "Th", "Thorium", 2.93, DefaultValues.RARE_ELEMENT_COLOR, 2.06, 0, 232.03806, 1.30),
	PA(91, "Pa", "Protactinium", 2.88, DefaultValues.RARE_ELEMENT_COLOR, 2.00, 0, 231.03588, 1.50),
	U (92, "U", "Uranium", 2.71, DefaultValues.RARE_ELEMENT_COLOR, 1.96, 3, 238.02891, 1.38),
	NP(93, "Np", "Neptunium", 2.82, DefaultValues.RARE_ELEMENT_COLOR, 1.90, 0, 237.0, 1.36),
	PU(94, "Pu", "Plutonium", 2.81, DefaultValues.RARE_ELEMENT_COLOR, 1.87, 0, 244.0, 1.28),
	AM(95, "Am", "Americium", 2.83, DefaultValues.RARE_ELEMENT_COLOR, 1.80, 0, 243.0, 1.13),
	CM(96, "Cm", "Curium", 3.05, DefaultValues.RARE_ELEMENT_COLOR, 1.69, 0, 247.0, 1.28),
	BK(97, "Bk", "Berkelium", 3.40, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 247.0, 1.30),

	CF(98, "Cf", "Californium", 3.05, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 251.0, 1.30),
	ES(99, "Es", "Einsteinium", 2.70, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 252.0, 1.30),
	FM(100, "Fm", "Fermium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 257.0, 1.30),
	MD(101, "Md", "Mendelevium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 258.0, 1.30),
	NO(102, "No", "Nobelium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 259.0, 1.30),
	LR(103, "Lr", "Lawrencium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 266.0, 1.30),
	/**
	 * From Rf to the end of the table, every entry uses the placeholder electronegativity instead
	 * of a measured value.
	 */
	RF(104, "Rf", "Rutherfordium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 267.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	DB(105, "Db", "Dubnium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 268.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	SG(106, "Sg", "Seaborgium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 269.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	BH(107, "Bh", "Bohrium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 270.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	HS(108, "Hs", "Hassium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 269.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	MT(109, "Mt", "Meitnerium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 278.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	DS(110, "Ds", "Darmstadtium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 281.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	RG(111, "Rg", "Roentgenium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 281.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),

	CN(112, "Cn", "Copernicium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 285.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	/**
	 * The constant names here are three letters long, so fromString("Uut") upper-cases the input
	 * to "UUT" and matches this constant directly.
	 */
	UUT(113, "Uut", "Ununtrium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 286.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	FL(114, "Fl", "Flerovium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 289.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	UUP(115, "Uup", "Ununpentium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 289.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	LV(116, "Lv", "Livermorium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 293.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	UUS(117, "Uus", "Ununseptium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 294.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY),
	UUO(118, "Uuo", "Ununoctium", 2.60, DefaultValues.RARE_ELEMENT_COLOR, 1.44, 0, 294.0, DefaultValues.UNKNOWN_ELECTRONEGATIVITY);

	/**
	 * Each field is assigned once in the constructor and afterwards only read through the getters
	 * below.
	 */
	private int atomNumber;
	private String symbol;
	private double vanDerWaalsRadius;
	private Vector3 rgbColor;
	private String name;
	private double covalentRadius;
	private int commonValence;
	private double atomicWeight;
	private double electroNegativity;



	/**
	 * Runs once per constant while the enum class initializes. Each argument is copied into the
	 * field of the same meaning, so the assignment order has no effect.
	 */
	private Element(int atomNumber, String symbol, String name, double vanDerWaalsRadius, Vector3 rgbColor, double covalentRadius, int commonValence, double atomicWeight, double electroNegativity) {
		this.atomNumber = atomNumber;
		this.symbol = symbol;
		this.covalentRadius = covalentRadius;
		this.commonValence = commonValence;
		this.vanDerWaalsRadius = vanDerWaalsRadius;
		this.electroNegativity = electroNegativity;
		this.rgbColor = rgbColor;
		this.name = name;
		this.atomicWeight = atomicWeight;
	}

	/**
	 * A null argument fails with NullPointerException at toUpperCase before any lookup happens.
	 * Locale.ENGLISH keeps the case mapping the same on every default locale; under a Turkish
	 * locale, for example, "li" would not become "LI". Traces: "cl" becomes "CL" and returns CL,
	 * while "Hydrogen" becomes "HYDROGEN", matches nothing and returns UNKNOWN.
	 */
	public static Element fromString(String strElement) {
		String upperCase = strElement.toUpperCase(Locale.ENGLISH);
		// No constant is named D, so without this step "D" or "d" would fall through to UNKNOWN;
		// here it is folded into H before the lookup.
		if (upperCase.equals("D"))
			upperCase = "H";
		try {
			// valueOf compares against constant names, not the symbol field. "*" therefore reaches
			// UNKNOWN only through the catch below, and an empty string also throws
			// IllegalArgumentException and ends up as UNKNOWN.
			return valueOf(upperCase);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}

	public int getAtomNumber(){
		return this.atomNumber;
	}

	/**
	 * Returns the stored Vector3 reference. Every element built with RARE_ELEMENT_COLOR hands back
	 * the very same instance.
	 */
	public Vector3 getRGBColor(){
		return this.rgbColor;
	}

	public double getVdwRadius(){
		return this.vanDerWaalsRadius;
	}

	public String getSymbol(){
		return this.symbol;
	}

	public String getName(){
		return this.name;
	}

	/**
	 * For entries built with UNKNOWN_ELECTRONEGATIVITY this returns Double.MIN_VALUE, which is a
	 * tiny positive number rather than zero or a negative value.
	 */
	public double getElectroNegativity(){
		return this.electroNegativity;
	}

	public double getAtomicWeight(){
		return this.atomicWeight;
	}

	public double getCovalentRadius(){
		return this.covalentRadius;
	}

	/**
	 * Serves as the baseline that getValency compares against and returns in most cases.
	 */
	public int getCommonValency(){
		return this.commonValence;
	}

	/**
	 * Returns an adequate valency for this atom type. Only depends on the actual valency on
	 * very few element types
	 */
	public int getValency(double actualValency) {
		// Any observed valency at or below the common one returns the common one; for example, C
		// with 3.0 returns 4. Only phosphorus and sulfur can return something higher.
		int commonValency = getCommonValency();
		if (actualValency<=commonValency) return commonValency;
		// Reached for P only when the observed valency exceeds 3. For example, 3.5 or 5.0 both
		// give 5, while 3.0 was already answered above with 3.
		if (this==P) return 5;
		// Every element other than S returns its common valency here, however large the observed
		// value is.
		if (this!=S) return commonValency; // actualValency has no impact
		// Sulfur whose observed valency exceeds 2 goes up in steps. For example, 2.5 and 4.0 both
		// give 4, while 4.1 and above give 6.
		if (actualValency<=4.0) return 4;
		return 6;
	}

	/**
	 * Tests the atom number rather than identity, so H is the only element that is not heavy;
	 * UNKNOWN and X, both with atom number 0, count as heavy.
	 */
	public boolean isHeavy(){
		return this.atomNumber != 1;
	}


	/**
	 * Enum constants are singletons, so comparing identity is enough. A constant obtained from
	 * fromString("D") also answers true here.
	 */
	public boolean isH () {
		return this == H;
	}

	public boolean isLi () {
		return this == LI;
	}

	public boolean isC () {
		return this == C;
	}

	public boolean isN () {
		return this == N;
	}

	public boolean isO () {
		return this == O;
	}

	public boolean isF () {
		return this == F;
	}

	public boolean isNa () {
		return this == NA;
	}

	public boolean isMg () {
		return this == MG;
	}

	public boolean isAl () {
		return this == AL;
	}

	public boolean isSi () {
		return this == SI;
	}

	public boolean isP () {
		return this == P;
	}

	public boolean isS () {
		return this == S;
	}

	public boolean isCl () {
		return this == CL;
	}

	public boolean isK () {
		return this == K;
	}

	public boolean isCa () {
		return this == CA;
	}

	public boolean isCr () {
		return this == CR;
	}

	public boolean isMn () {
		return this == MN;
	}

	public boolean isFe () {
		return this == FE;
	}

	public boolean isCo () {
		return this == CO;
	}

	public boolean isCu () {
		return this == CU;
	}

	public boolean isZn () {
		return this == ZN;
	}

	public boolean isSe () {
		return this == SE;
	}

	public boolean isBr () {
		return this == BR;
	}

	public boolean isTi () {
		return this == TI;
	}

	public boolean isMo () {
		return this == MO;
	}

	public boolean isRu () {
		return this == RU;
	}

	public boolean isSn () {
		return this == SN;
	}

	public boolean isI () {
		return this == I;
	}

	/**
	 * Keeping these values in a separate nested class means they are initialized when first used,
	 * which happens while the enum constants above are being built. A plain static field of the
	 * enum itself holding a new Vector3 would still be null at that point, because enum constants
	 * initialize before the enum's other static fields.
	 */
	private static class DefaultValues {
		private static final int UNKNOWN_COMMON_VALENCE = 0;
		private static final double UNKNOWN_VDW_RADIUS = 2.6;
		private static final double UNKNOWN_COVALENT_RADIUS = 1.44;
		/**
		 * Double.MIN_VALUE is the smallest positive double, roughly 4.9e-324. It is not negative
		 * and not zero.
		 */
		private static final double UNKNOWN_ELECTRONEGATIVITY = Double.MIN_VALUE;
		/**
		 * A single instance is shared by every constant built with this colour, and getRGBColor
		 * returns that same instance.
		 */
		private static final Vector3 RARE_ELEMENT_COLOR = new Vector3(1, 0.08f, 0.58f);
	}
}
