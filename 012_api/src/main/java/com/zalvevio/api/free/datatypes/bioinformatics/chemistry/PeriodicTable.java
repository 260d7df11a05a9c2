/*
 * Holds a fixed lookup from element symbol to a shared Atom, filled once by the static initializer
 * when the class is first used. The only way in is getElement, which turns a case-sensitive symbol
 * into its Atom or throws IllegalArgumentException. ChemicalCompound relies on it while parsing a
 * composition string: for "H 2 O 1" it calls getElement("H") and getElement("O"), then reads
 * symbols and masses from the returned Atoms. Each call for the same symbol returns the same Atom
 * instance, so the Atoms are shared by every compound that uses them.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.chemistry;

import java.util.HashMap;
import java.util.Map;

/**
 * A registation of the elements of the periodic table.
 * <p>
 * All elements are stored as {@link Atom}s with their respective properties.
 */
public final class PeriodicTable {

    /**
     * Keyed by the exact symbol text that is also passed to each Atom, so getElement("Fe") finds
     * the Atom whose symbol is "Fe". The map is only written in the static block below; put with a
     * key already present would silently replace the earlier Atom.
     */
    private static Map<String, Atom> table = new HashMap<>();

    static {
        // Entries are ordered by English element name, not by symbol, so Sb (antimony) follows Am
        // (americium). Lookup order does not matter because the map is hashed.
        table.put("Ac", new Atom("actinium", "Ac", 89, 227));
        table.put("Al", new Atom("aluminium", "Al", 13, 26.9815380));
        table.put("Am", new Atom("americium", "Am", 95, 243));
        table.put("Sb", new Atom("antimony", "Sb", 51, 121.760));
        table.put("Ar", new Atom("argon", "Ar", 18, 39.948));
        table.put("As", new Atom("arsenic", "As", 33, 74.92160));
        table.put("At", new Atom("astatine", "At", 85, 210));
        table.put("Ba", new Atom("barium", "Ba", 56, 137.327));
        table.put("Bk", new Atom("berkelium", "Bk", 97, 247));
        table.put("Be", new Atom("beryllium", "Be", 4, 9.012182));
        table.put("Bi", new Atom("bismuth", "Bi", 83, 208.98038));
        table.put("Bh", new Atom("bohrium", "Bh", 107, 264));
        table.put("B", new Atom("boron", "B", 5, 10.811));
        table.put("Br", new Atom("bromine", "Br", 35, 79.904));
        table.put("Cd", new Atom("cadmium", "Cd", 48, 112.411));
        table.put("Cs", new Atom("caesium", "Cs", 55, 132.90545));
        table.put("Ca", new Atom("calcium", "Ca", 20, 40.078));
        table.put("Cf", new Atom("californium", "Cf", 98, 251));
        // One-letter keys like "C" sit beside two-letter keys like "Ca", "Cl" and "Co". Matching
        // is exact and case-sensitive, so "c", "CA" or "CO" all throw in getElement;
        // ChemicalCompound therefore needs "C 1 O 1", not "CO".
        table.put("C", new Atom("carbon", "C", 6, 12.0107));
        table.put("Ce", new Atom("cerium", "Ce", 58, 140.116));
        table.put("Cl", new Atom("chlorine", "Cl", 17, 35.4527));
        table.put("Cr", new Atom("chromium", "Cr", 24, 51.9961));
        table.put("Co", new Atom("cobalt", "Co", 27, 58.9332));
        table.put("Cn", new Atom("copernicium", "Cn", 112, 277));
        table.put("Cu", new Atom("copper", "Cu", 29, 63.546));
        table.put("Cm", new Atom("curium", "Cm", 96, 247));
        table.put("Ds", new Atom("darmstadtium", "Ds", 110, 269));
        table.put("Db", new Atom("dubnium", "Db", 105, 262));
        table.put("Dy", new Atom("dysprosium", "Dy", 66, 162.500));
        table.put("Es", new Atom("einsteinium", "Es", 99, 252));
        table.put("Er", new Atom("erbium", "Er", 68, 167.26));
        table.put("Eu", new Atom("europium", "Eu", 63, 151.964));
        table.put("Fm", new Atom("fermium", "Fm", 100, 257));
        table.put("F", new Atom("fluorine", "F", 9, 18.9984032));
        table.put("Fr", new Atom("francium", "Fr", 87, 223));
        table.put("Gd", new Atom("gadolinium", "Gd", 64, 157.25));
        table.put("Ga", new Atom("gallium", "Ga", 31, 69.723));
        table.put("Ge", new Atom("germanium", "Ge", 32, 72.61));
        table.put("Au", new Atom("gold", "Au", 79, 196.96655));
        table.put("Hf", new Atom("hafnium", "Hf", 72, 178.49));
        table.put("Hs", new Atom("hassium", "Hs", 108, 269));
        table.put("He", new Atom("helium", "He", 2, 4.002602));
        table.put("Ho", new Atom("holmium", "Ho", 67, 164.93032));
        // "H" is the key reached by the water example "H 2 O 1" in ChemicalCompound, which
        // multiplies this Atom's mass by the count 2.
        table.put("H", new Atom("hydrogen", "H", 1, 1.00794));
        table.put("In", new Atom("indium", "In", 49, 114.818));
        table.put("I", new Atom("iodine", "I", 53, 126.90447));
        table.put("Ir", new Atom("iridium", "Ir", 77, 192.217));
        table.put("Fe", new Atom("iron", "Fe", 26, 55.845));
        table.put("Kr", new Atom("krypton", "Kr", 36, 83.800));
        table.put("La", new Atom("lanthanum", "La", 57, 138.9055));
        table.put("Lr", new Atom("lawrencium", "Lr", 103, 262));
        table.put("Pb", new Atom("lead", "Pb", 82, 207.2));
        table.put("Li", new Atom("lithium", "Li", 3, 6.941));
        table.put("Lu", new Atom("lutetium", "Lu", 71, 174.967));
        table.put("Mg", new Atom("magnesium", "Mg", 12, 24.3050));
        table.put("Mn", new Atom("manganese", "Mn", 25, 54.938049));
        table.put("Mt", new Atom("meitnerium", "Mt", 109, 268));
        table.put("Md", new Atom("mendelevium", "Md", 101, 258));
        table.put("Hg", new Atom("mercury", "Hg", 80, 200.59));
        table.put("Mo", new Atom("molybdenum", "Mo", 42, 95.94));
        table.put("Nd", new Atom("neodymium", "Nd", 60, 144.24));
        table.put("Ne", new Atom("neon", "Ne", 10, 20.17970));
        table.put("Np", new Atom("neptunium", "Np", 93, 237));
        table.put("Ni", new Atom("nickel", "Ni", 28, 58.6934));
        table.put("Nb", new Atom("niobium", "Nb", 41, 92.90638));
        table.put("N", new Atom("nitrogen", "N", 7, 14.00674));
        table.put("No", new Atom("nobelium", "No", 102, 259));
        table.put("Os", new Atom("osmium", "Os", 76, 190.23));
        // With "O" and "H" resolved here, ChemicalCompound("water", "H 2 O 1").getMass() sums 2
        // times the H mass plus 1 times the O mass.
        table.put("O", new Atom("oxygen", "O", 8, 15.9994));
        table.put("Pd", new Atom("palladium", "Pd", 46, 106.42));
        table.put("P", new Atom("phosphorus", "P", 15, 30.973762));
        table.put("Pt", new Atom("platinum", "Pt", 78, 195.078));
        table.put("Pu", new Atom("plutonium", "Pu", 94, 244));
        table.put("Po", new Atom("polonium", "Po", 84, 210));
        table.put("K", new Atom("potassium", "K", 19, 39.0983));
        table.put("Pr", new Atom("praseodymium", "Pr", 59, 140.90765));
        table.put("Pm", new Atom("promethium", "Pm", 61, 145));
        table.put("Pa", new Atom("protactinium", "Pa", 91, 231.03588));
        table.put("Ra", new Atom("radium", "Ra", 88, 226));
        table.put("Rn", new Atom("radon", "Rn", 86, 222));
        table.put("Re", new Atom("rhenium", "Re", 75, 186.207));
        table.put("Rh", new Atom("rhodium", "Rh", 45, 102.90550));
        table.put("Rg", new Atom("roentgenium", "Rg", 111, 272));
        table.put("Rb", new Atom("rubidium", "Rb", 37, 85.4678));
        table.put("Ru", new Atom("ruthenium", "Ru", 44, 101.07));
        table.put("Rf", new Atom("rutherfordium", "Rf", 104, 261));
        table.put("Sm", new Atom("samarium", "Sm", 62, 150.36));
        table.put("Sc", new Atom("scandium", "Sc", 21, 44.955910));
        table.put("Sg", new Atom("seaborgium", "Sg", 106, 266));
        table.put("Se", new Atom("selenium", "Se", 34, 78.96));
        table.put("Si", new Atom("silicon", "Si", 14, 28.0855));
        table.put("Ag", new Atom("silver", "Ag", 47, 107.8682));
        table.put("Na", new Atom("sodium", "Na", 11, 22.98977));
        table.put("Sr", new Atom("strontium", "Sr", 38, 87.62));
        table.put("S", new Atom("sulfur", "S", 16, 32.066));
        table.put("Ta", new Atom("tantalum", "Ta", 73, 180.9479));
        table.put("Tc", new Atom("technetium", "Tc", 43, 98.0));
        table.put("Te", new Atom("tellurium", "Te", 52, 127.60));
        table.put("Tb", new Atom("terbium", "Tb", 65, 158.92534));
        table.put("Tl", new Atom("thallium", "Tl", 81, 204.3833));
        table.put("Th", new Atom("thorium", "Th", 90, 232.0381));
        table.put("Tm", new Atom("thulium", "Tm", 69, 168.93421));
        table.put("Sn", new Atom("tin", "Sn", 50, 118.71));
        table.put("Ti", new Atom("titanium", "Ti", 22, 47.867));
        table.put("W", new Atom("tungsten", "W", 74, 183.84));
        table.put("U", new Atom("uranium", "U", 92, 238.0289));
        table.put("V", new Atom("vanadium", "V", 23, 50.9415));
        table.put("Xe", new Atom("xenon", "Xe", 54, 131.29));
        table.put("Yb", new Atom("ytterbium", "Yb", 70, 173.04));
        table.put("Y", new Atom("yttrium", "Y", 39, 88.90585));
        table.put("Zn", new Atom("zinc", "Zn", 30, 65.39));
        table.put("Zr", new Atom("zirconium", "Zr", 40, 91.224));
    }
    
    /**
     * The private constructor stops instantiation; everything goes through the static map and
     * getElement.
     */
    private PeriodicTable() {
         
    }

    /**
     * Resolves one symbol token into its Atom. The argument must match a key character for
     * character, with no surrounding spaces and the same letter case.
     */
    public static Atom getElement(String symbol) {
        // A null symbol also reaches this line; HashMap.get(null) returns null because no null key
        // is stored, so it takes the same error path as an unknown symbol.
        final Atom a = table.get(symbol);
        // The >> and << markers make stray whitespace visible in the message: the token "H " is
        // reported as ">>H <<", and a null symbol as ">>null<<".
        if (a==null)
            throw new IllegalArgumentException("Element not found: >>"+symbol+"<<");
        else 
            return a;
    }

}
// end class PeriodicTable
