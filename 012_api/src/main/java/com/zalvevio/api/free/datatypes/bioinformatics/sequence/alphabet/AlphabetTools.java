/*
 * Builds three symbol alphabets for DNA, RNA and protein, caches them, and offers static helpers
 * that convert, compare, search and classify sequences held as byte indices into an Alphabet. Each
 * getter builds its Alphabet on the first call from lists of residues, ambiguity codes and
 * synonyms. The DNA and RNA getters also pass a complement map. Each getter stores the result in a
 * static field and then attaches named annotation tables such as compounds and colours; later
 * calls return the cached object. A static initializer forces all three alphabets to be built and
 * reads the nucleotide byte constants from them. The remaining helpers move data between strings
 * and byte arrays through an Alphabet's indices, and several resolve or follow synonyms so that
 * alternative letters line up with their base symbols.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.ChemicalCharge;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.ChemicalCompound;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.HalfLife;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SpecialSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Various tool methods used to get alphabets or do manipulations on sequences. All methods are static and the class
 * cannot be instantiated.
 */
public final class AlphabetTools
{
    /**
     * AlphabetTools should only contain static build-in tools, so the constructor is private.
     */
    private AlphabetTools()
    {
    }

    /**
     * Field holding the alphabet for DNA sequences
     */
    private static Alphabet dnaAlphabet;
    /**
     * Field holding the alphabet for RNA sequences
     */
    private static Alphabet rnaAlphabet;
    /**
     * Field holding the alphabet for protein sequences
     */
    private static Alphabet proteinAlphabet;
    /**
     * The name of the RNA type alphabet. Only use alphabets with this name if you want them to be recognized as RNA
     * alphabets
     */
    public static final String RNATYPE = id("RNA");
    /**
     * The name of the DNA type alphabet. Only use alphabets with this name if you want them to be recognized as DNA
     * alphabets
     */
    public static final String DNATYPE = id("DNA");
    /**
     * The name of the Protein type alphabet. Only use alphabets with this name if you want them to be recognized as
     * Protein alphabets
     */
    public static final String PROTEINTYPE = id("Protein");
    /**
     * The nucleic acid Adenine.
     */
    public static final byte A;
    /**
     * The nucleic acid Thymine.
     */
    public static final byte T;
    /**
     * The nucleic acid Uracil.
     */
    public static final byte U;
    /**
     * The nucleic acid Cytosine.
     */
    public static final byte C;
    /**
     * The nucleic acid Guanine.
     */
    public static final byte G;
    /**
     * The wildcard symbol (any nucleotide).
     */
    public static final byte N;
    /**
     * The gap symbol.
     */
    public static final byte GAP;
    /**
     * The amino acid symbol for protein stop.
     */
    public static final char PROTEIN_STOP = '*';

    /**
     * Runs when the class is first initialised. Java runs static initialisers in textual order, so
     * this block runs after the type-name constants above have been assigned. If RNATYPE, DNATYPE
     * or PROTEINTYPE were moved below this block, the alphabets would be built while those fields
     * are still null, because they are set through a method call rather than a literal.
     */
    static
    {
        // Each getter returns early once its field is set, so these three calls build all
        // alphabets here and the lookups below reuse the cached instances.
        getDnaAlphabet();
        getRnaAlphabet();
        getProteinAlphabet();
        // A, T, C and G are indices in the DNA alphabet, so compare them only against bytes
        // produced with getDnaAlphabet(); the same letter need not have the same index in another
        // alphabet.
        A = getDnaAlphabet().getSymbolIndex('A');
        T = getDnaAlphabet().getSymbolIndex('T');
        // U is read from the RNA alphabet, where uracil is a residue; in the DNA alphabet 'U' is
        // only a synonym of thymine.
        U = getRnaAlphabet().getSymbolIndex('U');
        C = getDnaAlphabet().getSymbolIndex('C');
        G = getDnaAlphabet().getSymbolIndex('G');
        // N is taken from getMostAmbiguousSymbolIndex rather than looked up by letter;
        // getDnaAlphabet passes symN as the last constructor argument.
        N = getDnaAlphabet().getMostAmbiguousSymbolIndex();
        // The gap constant is resolved through the character the DNA alphabet reports as its gap
        // symbol, so it follows whatever gap character Alphabet defines instead of a hard-coded
        // one.
        GAP = getDnaAlphabet().getSymbolIndex(getDnaAlphabet().getGapSymbol());
    }

    /**
     * Returns its argument unchanged. Because RNATYPE, DNATYPE and PROTEINTYPE are initialised
     * through this call instead of a plain literal, they are not compile-time constants. They are
     * therefore assigned during class initialisation in declaration order, and other classes read
     * the fields at run time rather than inlining the text.
     */
    private static String id(String s)
    {
        return s;
    }

    /**
     * Retrieves the alphabet of the given type.
     *
     * @param type Attention: the type has to have one of the following names: RNATYPE, DNATYPE or PROTEINTYPE. Returns
     * null if called with an unknown type.
     */
    public static Alphabet getAlphabet(final String type)
    {
        // The comparison ignores case, so "dna" or "PROTEIN" also match; a null type throws
        // NullPointerException because equalsIgnoreCase is called on the argument itself.
        if (type.equalsIgnoreCase(RNATYPE))
        {
            return getRnaAlphabet();
        }
        if (type.equalsIgnoreCase(DNATYPE))
        {
            return getDnaAlphabet();
        }
        if (type.equalsIgnoreCase(PROTEINTYPE))
        {
            return getProteinAlphabet();
        }
        // Any other name, including the empty string, falls through to null, so callers must check
        // the result before using it.
        return null;
    }

    /**
     * Generates the Protein alphabet. The stop symbol '*' is defined as a synonym rather than as a separate residue.
     *
     * @return The Protein alphabet.
     */
    public static Alphabet getProteinAlphabet()
    {
        // This is a lazy cache. The first call builds everything below and stores it in
        // proteinAlphabet. Every later call returns that same instance, together with the
        // annotations attached on the first call.
        if (proteinAlphabet != null)
        {
            return proteinAlphabet;
        }

        // These three lists feed the Alphabet constructor. res receives the twenty plain residues,
        // amb the ambiguity codes defined over them, and syn every symbol that stands for another
        // symbol, lowercase forms included.
        final List<Symbol> res = new ArrayList<Symbol>();
        final List<AmbiguousSymbol> amb = new ArrayList<AmbiguousSymbol>();
        final List<SynonymousSymbol> syn = new ArrayList<SynonymousSymbol>();

        // Each Symbol carries a one-letter character, a short name and a long name.
        // getCharForShortName, getCharForLongName and getLongName search on these last two
        // strings.
        final Symbol symA = new Symbol('A', "Ala", "Alanine");
        final Symbol symC = new Symbol('C', "Cys", "Cysteine");
        final Symbol symD = new Symbol('D', "Asp", "Aspartic Acid");
        final Symbol symE = new Symbol('E', "Glu", "Glutamic Acid");
        final Symbol symF = new Symbol('F', "Phe", "Phenylalanine");
        final Symbol symG = new Symbol('G', "Gly", "Glycine");
        final Symbol symH = new Symbol('H', "His", "Histidine");
        final Symbol symI = new Symbol('I', "Ile", "Isoleucine");
        final Symbol symK = new Symbol('K', "Lys", "Lysine");
        final Symbol symL = new Symbol('L', "Leu", "Leucine");
        final Symbol symM = new Symbol('M', "Met", "Methionine");
        final Symbol symN = new Symbol('N', "Asn", "Asparagine");
        final Symbol symP = new Symbol('P', "Pro", "Proline");
        final Symbol symQ = new Symbol('Q', "Gln", "Glutamine");
        final Symbol symR = new Symbol('R', "Arg", "Arginine");
        final Symbol symS = new Symbol('S', "Ser", "Serine");
        final Symbol symT = new Symbol('T', "Thr", "Threonine");
        final Symbol symV = new Symbol('V', "Val", "Valine");
        final Symbol symW = new Symbol('W', "Trp", "Tryptophan");
        final Symbol symY = new Symbol('Y', "Tyr", "Tyrosine");
        // These calls fix the order in which the constructor receives the residues. Reordering
        // them can change the byte indices that already encoded sequences depend on.
        res.add(symA);
        res.add(symC);
        res.add(symD);
        res.add(symE);
        res.add(symF);
        res.add(symG);
        res.add(symH);
        res.add(symI);
        res.add(symK);
        res.add(symL);
        res.add(symM);
        res.add(symN);
        res.add(symP);
        res.add(symQ);
        res.add(symR);
        res.add(symS);
        res.add(symT);
        res.add(symV);
        res.add(symW);
        res.add(symY);

        final AmbiguousSymbol symB = new AmbiguousSymbol('B', "Asx", "Aspartic acid or asparagine", new Symbol[]
                {
                        symD, symN
                });
        final AmbiguousSymbol symZ = new AmbiguousSymbol('Z', "Glx", "Glutamic acid or glutamine", new Symbol[]
                {
                        symE, symQ
                });
        // X lists all twenty residues, so it covers the whole residue set. It is also the last
        // argument of the Alphabet constructor below, the role symN plays for the nucleotide
        // alphabets.
        final AmbiguousSymbol symX = new AmbiguousSymbol('X', "Xaa", "Any amino acid", new Symbol[]
                {
                        symA, symC, symD, symE, symF, symG, symH, symI, symK, symL, symM, symN, symP, symQ, symR, symS,
                        symT, symV, symW, symY
                });
        final AmbiguousSymbol symJ = new AmbiguousSymbol('J', "I/L", "Leucine or isoleucine", new Symbol[]
                {
                        symI, symL
                });
        // Only these four codes go into amb; every other non-residue symbol of this alphabet is
        // registered as a synonym.
        amb.add(symB);
        amb.add(symZ);
        amb.add(symX);
        amb.add(symJ);

        // U, O and '*' are SpecialSymbol instances rather than plain synonyms. guessAlphabet
        // counts them as special and stops following their chain there, while each still stands
        // for the symbol passed last: C, K and X respectively.
        final SynonymousSymbol symU = new SpecialSymbol('U', "Sec", "Selenocysteine", symC);
        final SynonymousSymbol symO = new SpecialSymbol('O', "Pyl", "Pyrrolysine", symK);
        // The stop symbol stands for X, so following its synonym chain ends at the any-amino-acid
        // code. It still has an index of its own, which the group colour scheme below uses.
        final SynonymousSymbol stop = new SpecialSymbol('*', "Stp", "Stop", symX);
        syn.add(symU);
        syn.add(symO);
        syn.add(stop);

        // Each lowercase letter is a synonym of its uppercase symbol and copies that symbol's
        // short and long names. A lookup by name can therefore match both the uppercase entry and
        // the lowercase one.
        final SynonymousSymbol syma = new SynonymousSymbol('a', "Ala", "Alanine", symA);
        final SynonymousSymbol symc = new SynonymousSymbol('c', "Cys", "Cysteine", symC);
        final SynonymousSymbol symd = new SynonymousSymbol('d', "Asp", "Aspartic Acid", symD);
        final SynonymousSymbol syme = new SynonymousSymbol('e', "Glu", "Glutamic Acid", symE);
        final SynonymousSymbol symf = new SynonymousSymbol('f', "Phe", "Phenylalanine", symF);
        final SynonymousSymbol symg = new SynonymousSymbol('g', "Gly", "Glycine", symG);
        final SynonymousSymbol symh = new SynonymousSymbol('h', "His", "Histidine", symH);
        final SynonymousSymbol symi = new SynonymousSymbol('i', "Ile", "Isoleucine", symI);
        final SynonymousSymbol symk = new SynonymousSymbol('k', "Lys", "Lysine", symK);
        final SynonymousSymbol syml = new SynonymousSymbol('l', "Leu", "Leucine", symL);
        final SynonymousSymbol symm = new SynonymousSymbol('m', "Met", "Methionine", symM);
        final SynonymousSymbol symn = new SynonymousSymbol('n', "Asn", "Asparagine", symN);
        final SynonymousSymbol symp = new SynonymousSymbol('p', "Pro", "Proline", symP);
        final SynonymousSymbol symq = new SynonymousSymbol('q', "Gln", "Glutamine", symQ);
        final SynonymousSymbol symr = new SynonymousSymbol('r', "Arg", "Arginine", symR);
        final SynonymousSymbol syms = new SynonymousSymbol('s', "Ser", "Serine", symS);
        final SynonymousSymbol symt = new SynonymousSymbol('t', "Thr", "Threonine", symT);
        final SynonymousSymbol symv = new SynonymousSymbol('v', "Val", "Valine", symV);
        final SynonymousSymbol symw = new SynonymousSymbol('w', "Trp", "Tryptophan", symW);
        final SynonymousSymbol symy = new SynonymousSymbol('y', "Tyr", "Tyrosine", symY);

        final SynonymousSymbol symb = new SynonymousSymbol('b', "Asx", "Aspartic acid or asparagine", symB);
        final SynonymousSymbol symz = new SynonymousSymbol('z', "Glx", "Glutamic acid or glutamine", symZ);
        final SynonymousSymbol symx = new SynonymousSymbol('x', "Xaa", "Any amino acid", symX);
        final SynonymousSymbol symj = new SynonymousSymbol('j', "I/L", "Leucine or isoleucine", symJ);
        // Lowercase u and o point at the special symbols U and O, not directly at C and K. This
        // gives two-step chains such as u to U to C, which the synonym-following helpers walk one
        // step at a time.
        final SynonymousSymbol symu = new SynonymousSymbol('u', "Sec", "Selenocysteine", symU);
        final SynonymousSymbol symo = new SynonymousSymbol('o', "Pyl", "Pyrrolysine", symO);

        // All twenty-six lowercase synonyms are appended after the three special symbols, so syn
        // ends up with twenty-nine entries.
        syn.add(syma);
        syn.add(symc);
        syn.add(symd);
        syn.add(syme);
        syn.add(symf);
        syn.add(symg);
        syn.add(symh);
        syn.add(symi);
        syn.add(symk);
        syn.add(syml);
        syn.add(symm);
        syn.add(symn);
        syn.add(symp);
        syn.add(symq);
        syn.add(symr);
        syn.add(syms);
        syn.add(symt);
        syn.add(symv);
        syn.add(symw);
        syn.add(symy);
        syn.add(symb);
        syn.add(symz);
        syn.add(symx);
        syn.add(symj);
        syn.add(symu);
        syn.add(symo);
        // No complement map is passed here, unlike in the DNA and RNA getters. The field is
        // assigned before any annotation is attached, so the tables below can be sized and indexed
        // through it.
        proteinAlphabet = new Alphabet(PROTEINTYPE, res, amb, syn, symX);

        // Each annotation table is sized with sizeFull() so that ambiguous and synonym indices fit
        // as well. The group colours below write entries for B, U and '*', none of which are plain
        // residues.
        final ArrayAnnotationData chargeData = new ArrayAnnotationData(proteinAlphabet.sizeFull());
        // Charges are kept in four named sets: standard, standard-nterm, standard-cterm and
        // Lehninger. Each set is keyed by symbol index, and a residue missing from a set simply
        // has no entry in it.
        final String standard = "standard";
        // Only the seven residues listed, plus U, get a standard side-chain entry. Reading any
        // other residue in this set gives no value unless the caller follows synonyms or falls
        // back to another set.
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('R'), new ChemicalCharge(0, 12.0));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('D'), new ChemicalCharge(-1, 4.5));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('C'), new ChemicalCharge(-1, 9.3));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('E'), new ChemicalCharge(-1, 4.6));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('H'), new ChemicalCharge(0, 6.2));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('K'), new ChemicalCharge(0, 10.4));
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('Y'), new ChemicalCharge(-1, 9.7));

        // Selenocysteine has its own entry under its special-symbol index.
        // getResidueAnnotationFollowSynonyms therefore returns this value for 'U' instead of
        // stepping on to cysteine.
        chargeData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('U'), new ChemicalCharge(-1, 5.3));

        final String nterm = "standard-nterm";
        // Per-residue terminal values sit in their own set names rather than in standard. A caller
        // picks a set by name and then indexes it by the residue at the chain end.
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('A'), new ChemicalCharge(0, 9.87));

        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('R'), new ChemicalCharge(0, 9.04));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('D'), new ChemicalCharge(0, 8.8));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('N'), new ChemicalCharge(0, 9.82));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('C'), new ChemicalCharge(0, 10.25));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('E'), new ChemicalCharge(0, 9.47));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('Q'), new ChemicalCharge(0, 9.13));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('G'), new ChemicalCharge(0, 9.78));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('H'), new ChemicalCharge(0, 9.18));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('I'), new ChemicalCharge(0, 9.76));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('L'), new ChemicalCharge(0, 9.74));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('K'), new ChemicalCharge(0, 8.95));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('M'), new ChemicalCharge(0, 9.21));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('F'), new ChemicalCharge(0, 9.24));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('P'), new ChemicalCharge(0, 10.6));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('S'), new ChemicalCharge(0, 9.15));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('T'), new ChemicalCharge(0, 9.1));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('W'), new ChemicalCharge(0, 9.39));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('Y'), new ChemicalCharge(0, 9.11));
        chargeData.setAnnotation(nterm, proteinAlphabet.getSymbolIndex('V'), new ChemicalCharge(0, 9.72));

        final String cterm = "standard-cterm";
        // Every entry in the standard-cterm set uses charge -1 and every entry in the
        // standard-nterm set uses charge 0; only the decimal value differs from residue to
        // residue.
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('A'), new ChemicalCharge(-1, 2.35));

        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('R'), new ChemicalCharge(-1, 2.01));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('D'), new ChemicalCharge(-1, 2.02));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('N'), new ChemicalCharge(-1, 2.1));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('C'), new ChemicalCharge(-1, 2.05));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('E'), new ChemicalCharge(-1, 2.1));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('Q'), new ChemicalCharge(-1, 2.17));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('G'), new ChemicalCharge(-1, 2.35));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('H'), new ChemicalCharge(-1, 1.77));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('I'), new ChemicalCharge(-1, 2.32));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('L'), new ChemicalCharge(-1, 2.33));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('K'), new ChemicalCharge(-1, 2.18));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('M'), new ChemicalCharge(-1, 2.28));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('F'), new ChemicalCharge(-1, 2.58));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('P'), new ChemicalCharge(-1, 2.00));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('S'), new ChemicalCharge(-1, 2.21));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('T'), new ChemicalCharge(-1, 2.09));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('W'), new ChemicalCharge(-1, 2.38));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('Y'), new ChemicalCharge(-1, 2.20));
        chargeData.setAnnotation(cterm, proteinAlphabet.getSymbolIndex('V'), new ChemicalCharge(-1, 2.29));

        final String lehninger = "Lehninger";
        // The Lehninger set repeats the seven side-chain residues with their own values, so both
        // sets give an answer for the same residues.
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('R'), new ChemicalCharge(0, 12.4));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('D'), new ChemicalCharge(-1, 3.86));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('C'), new ChemicalCharge(-1, 8.33));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('E'), new ChemicalCharge(-1, 4.25));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('H'), new ChemicalCharge(0, 6.0));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('K'), new ChemicalCharge(0, 10.5));
        chargeData.setAnnotation(lehninger, proteinAlphabet.getSymbolIndex('Y'), new ChemicalCharge(-1, 10.0));
        // Lehninger stores its terminal values under the string keys nterm and cterm through a
        // different setAnnotation overload, not under a symbol index. The standard scheme keeps
        // its terminal values per residue in the separate standard-nterm and standard-cterm sets
        // instead.
        chargeData.setAnnotation(lehninger, "nterm", new ChemicalCharge(0, 9.69));
        chargeData.setAnnotation(lehninger, "cterm", new ChemicalCharge(-1, 2.34));

        // Tables are attached under fixed names: charge, compound, color, half-life and
        // hydrophobicity. Code that reads them back must use these exact strings.
        proteinAlphabet.setAnnotation("charge", chargeData);

        // Formulas are written as space-separated element symbols, each followed by a count unless
        // the count is one. The strings are passed to ChemicalCompound exactly as given.
        final ChemicalCompound alanine = new ChemicalCompound("alanine", "C 3 H 7 O 2 N");
        final ChemicalCompound arginine = new ChemicalCompound("arginine", "C 6 H 14 O 2 N 4");
        final ChemicalCompound asparagine = new ChemicalCompound("asparagine", "C 4 H 8 O 3 N 2");
        final ChemicalCompound asparticAcid = new ChemicalCompound("aspartic acid", "C 4 H 7 O 4 N");
        final ChemicalCompound cysteine = new ChemicalCompound("cysteine", "C 3 H 7 O 2 N S");
        final ChemicalCompound glumaticAcid = new ChemicalCompound("glumatic acid", "C 5 H 9 O 4 N");
        final ChemicalCompound glutamine = new ChemicalCompound("glutamine", "C 5 H 10 O 3 N 2");
        final ChemicalCompound glycine = new ChemicalCompound("glycine", "C 2 H 5 O 2 N");
        final ChemicalCompound histidine = new ChemicalCompound("histidine", "C 6 H 9 O 2 N 3");
        final ChemicalCompound isoleucine = new ChemicalCompound("isoleucine", "C 6 H 13 O 2 N");
        final ChemicalCompound leucine = new ChemicalCompound("leucine", "C 6 H 13 O 2 N");
        final ChemicalCompound lysine = new ChemicalCompound("lysine", "C 6 H 14 O 2 N 2");
        final ChemicalCompound methionine = new ChemicalCompound("methionine", "C 5 H 11 O 2 N S");
        final ChemicalCompound phenylanine = new ChemicalCompound("phenylanine", "C 9 H 11 O 2 N");
        final ChemicalCompound proline = new ChemicalCompound("proline", "C 5 H 9 O 2 N");
        final ChemicalCompound serine = new ChemicalCompound("serine", "C 3 H 7 O 3 N");
        final ChemicalCompound threonine = new ChemicalCompound("threonine", "C 4 H 9 O 3 N");
        final ChemicalCompound tryptophan = new ChemicalCompound("tryptophan", "C 11 H 12 O 2 N 2");
        final ChemicalCompound tyrosine = new ChemicalCompound("tyrosine", "C 9 H 11 O 3 N");
        final ChemicalCompound valine = new ChemicalCompound("valine", "C 5 H 11 O 2 N");

        // Only the two special amino acids U and O get compounds beyond the twenty residues;
        // ambiguity codes and the stop symbol have no entry.
        final ChemicalCompound selenocysteine = new ChemicalCompound("selenocysteine", "C 3 H 7 O 2 N Se");
        final ChemicalCompound pyrrolysine = new ChemicalCompound("pyrrolysine", "C 12 H 21 O 3 N 3");

        // Compounds use one set, named standard, keyed by symbol index. Lowercase symbols have no
        // entries, so a lookup for them needs getResidueAnnotationFollowSynonyms to reach the
        // uppercase symbol.
        final ArrayAnnotationData compoundData = new ArrayAnnotationData(proteinAlphabet.sizeFull());
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('A'), alanine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('R'), arginine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('N'), asparagine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('D'), asparticAcid);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('C'), cysteine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('E'), glumaticAcid);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('Q'), glutamine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('G'), glycine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('H'), histidine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('I'), isoleucine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('L'), leucine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('K'), lysine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('M'), methionine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('F'), phenylanine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('P'), proline);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('S'), serine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('T'), threonine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('W'), tryptophan);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('Y'), tyrosine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('V'), valine);

        // U and O are stored under their own special-symbol indices, so a synonym walk starting at
        // 'u' or 'o' stops here rather than continuing to cysteine or lysine.
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('U'), selenocysteine);
        compoundData.setAnnotation(standard, proteinAlphabet.getSymbolIndex('O'), pyrrolysine);

        proteinAlphabet.setAnnotation("compound", compoundData);

        // A single colour table holds three named schemes (polarity, rasmol and group). A viewer
        // selects a scheme by set name and then looks up a colour by symbol index.
        final ArrayAnnotationData colorData = new ArrayAnnotationData(proteinAlphabet.sizeFull());

        // Colours by polarity
        final Color hydrophobic = ColorTools.BLACK;
        // The polarity scheme uses four classes: black for hydrophobic, green for polar, red for
        // acidic and blue for basic. It is set only for the twenty residues.
        final Color polar = ColorTools.GREEN;
        final Color acidic = ColorTools.RED;
        final Color basic = ColorTools.BLUE;
        final String polarity = "polarity";
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('A'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('C'), polar);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('D'), acidic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('E'), acidic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('F'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('G'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('H'), basic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('I'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('K'), basic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('L'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('M'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('N'), polar);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('P'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('Q'), polar);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('R'), basic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('S'), polar);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('T'), polar);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('V'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('W'), hydrophobic);
        colorData.setAnnotation(polarity, proteinAlphabet.getSymbolIndex('Y'), polar);

        final String rasmol = "rasmol";
        // Each rasmol entry stores the result of ColorTools.getLighter applied to the RGB triple
        // written here, not the triple itself. Residues that share a triple, such as D and E, end
        // up with equal stored colours.
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('A'), ColorTools.getLighter(new Color(200, 200,
                200)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('C'), ColorTools.getLighter(new Color(230, 230,
                0)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('D'), ColorTools.getLighter(new Color(230, 10,
                10)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('E'), ColorTools.getLighter(new Color(230, 10,
                10)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('F'), ColorTools.getLighter(new Color(50, 50,
                170)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('G'), ColorTools.getLighter(new Color(235, 235,
                235)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('H'), ColorTools.getLighter(new Color(130, 130,
                210)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('I'), ColorTools.getLighter(new Color(15, 130,
                15)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('K'), ColorTools.getLighter(new Color(20, 90,
                255)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('L'), ColorTools.getLighter(new Color(15, 130,
                15)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('M'), ColorTools.getLighter(new Color(230, 230,
                0)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('N'), ColorTools.getLighter(new Color(0, 220,
                220)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('P'), ColorTools.getLighter(new Color(220, 150,
                130)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('Q'), ColorTools.getLighter(new Color(0, 220,
                220)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('R'), ColorTools.getLighter(new Color(20, 90,
                255)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('S'), ColorTools.getLighter(new Color(250, 150,
                0)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('T'), ColorTools.getLighter(new Color(250, 150,
                0)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('V'), ColorTools.getLighter(new Color(15, 130,
                15)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('W'), ColorTools.getLighter(new Color(180, 90,
                180)));
        colorData.setAnnotation(rasmol, proteinAlphabet.getSymbolIndex('Y'), ColorTools.getLighter(new Color(50, 50,
                170)));

        // Colours by residue group
        final Color cyan = new Color(90, 198, 211);
        final Color purple = new Color(233, 27, 231);
        final Color green = new Color(22, 220, 50);
        final Color orange = new Color(228, 164, 27);
        final Color blue = new Color(125, 153, 247);
        final Color red = new Color(230, 53, 0);
        final Color lightGrey = new Color(215, 215, 215);

        // The group scheme uses custom colours. Unlike polarity, it also colours the ambiguity
        // codes, the special symbols U and O, and the stop symbol.
        final String group = "group";

        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('A'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('V'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('L'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('I'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('M'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('F'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('W'), cyan);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('P'), cyan);

        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('S'), purple);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('T'), purple);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('Y'), purple);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('N'), purple);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('Q'), purple);

        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('G'), green);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('P'), green);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('C'), green);

        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('D'), orange);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('E'), orange);

        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('K'), blue);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('R'), blue);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('H'), blue);

        // The ambiguity codes B, Z, X and J share light grey, so this scheme does not tell them
        // apart; U and O reuse the green of G and C.
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('B'), lightGrey);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('Z'), lightGrey);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('X'), lightGrey);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('J'), lightGrey);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('U'), green);
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('O'), green);

        // '*' is a synonym in this alphabet, yet it has its own index and therefore its own red
        // entry here.
        colorData.setAnnotation(group, proteinAlphabet.getSymbolIndex('*'), red);

        proteinAlphabet.setAnnotation("color", colorData);

        // The table is attached under half-life, but its entries use the set name halfLife;
        // readers need both strings.
        final ArrayAnnotationData halfLifeData = new ArrayAnnotationData(proteinAlphabet.sizeFull());

        // Each HalfLife holds three text values. Strings such as ">20 hours" or "Unknown" are
        // stored exactly as written and are never parsed here.
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('A'), new HalfLife("4.4 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('C'), new HalfLife("1.2 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('D'), new HalfLife("1.1 hours", "3 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('E'), new HalfLife("1 hours", "30 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('F'), new HalfLife("1.1 hours", "3 min",
                "2 min"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('G'), new HalfLife("30 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('H'), new HalfLife("3.5 hours", "10 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('I'), new HalfLife("20 hours", "30 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('K'), new HalfLife("1.3 hours", "3 min",
                "2 min"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('L'), new HalfLife("5.5 hours", "3 min",
                "2 min"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('M'), new HalfLife("30 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('N'), new HalfLife("1.4 hours", "3 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('P'), new HalfLife(">20 hours",
                ">20 hours", "Unknown"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('Q'), new HalfLife("0.8 hours", "10 min",
                ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('R'), new HalfLife("1 hours", "2 min",
                "2 min"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('S'), new HalfLife("1.9 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('T'), new HalfLife("7.2 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('V'), new HalfLife("100 hours",
                ">20 hours", ">10 hours"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('W'), new HalfLife("2.8 hours", "3 min",
                "2 min"));
        halfLifeData.setAnnotation("halfLife", proteinAlphabet.getSymbolIndex('Y'), new HalfLife("2.8 hours", "10 min",
                "2 min"));

        // Only the twenty residues have half-life entries. Ambiguous, special and lowercase
        // symbols get null unless the caller follows synonyms.
        proteinAlphabet.setAnnotation("half-life", halfLifeData);

        // Hydrophobicity labels are plain strings in a single set named hydro. The four local
        // strings are reused for every residue, so a caller compares the returned label with
        // equals to find the class.
        final ArrayAnnotationData hydroData = new ArrayAnnotationData(proteinAlphabet.sizeFull());
        final String hydrophobicity = "hydrophob";
        final String hydrophility = "hydrophil";
        final String acid = "acidic";
        final String base = "basic";
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('A'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('C'), hydrophility);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('D'), acid);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('E'), acid);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('F'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('G'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('H'), base);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('I'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('K'), base);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('L'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('M'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('N'), hydrophility);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('P'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('Q'), hydrophility);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('R'), base);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('S'), hydrophility);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('T'), hydrophility);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('V'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('W'), hydrophobicity);
        hydroData.setAnnotation("hydro", proteinAlphabet.getSymbolIndex('Y'), hydrophility);
        // This table is attached under hydrophobicity while its set name is hydro, so readers
        // again need both names.
        proteinAlphabet.setAnnotation("hydrophobicity", hydroData);

        // The alphabet returned here is the fully annotated one; later calls return it through the
        // early exit at the top.
        return proteinAlphabet;
    }

    /**
     * Generates the DNA alphabet.
     *
     * @return The DNA alphabet.
     */
    public static Alphabet getDnaAlphabet()
    {
        // This getter follows the same lazy pattern as the protein getter. It also builds comp, a
        // map from each symbol to its complement, which the Alphabet constructor receives.
        if (dnaAlphabet != null)
        {
            return dnaAlphabet;
        }

        final List<Symbol> res = new ArrayList<Symbol>();
        final List<AmbiguousSymbol> amb = new ArrayList<AmbiguousSymbol>();
        final List<SynonymousSymbol> syn = new ArrayList<SynonymousSymbol>();
        // In this getter, every symbol added to res, amb or syn also gets an entry in comp, so
        // every index the alphabet defines has a complement.
        final Map<Symbol, Symbol> comp = new HashMap<Symbol, Symbol>();

        // The short names of nucleotide residues are their single letters, which is why
        // getLongName and isStandardNucleicAcid can look them up by one-character strings.
        final Symbol symA = new Symbol('A', "A", "Adenine");
        final Symbol symC = new Symbol('C', "C", "Cytosine");
        final Symbol symG = new Symbol('G', "G", "Guanine");
        final Symbol symT = new Symbol('T', "T", "Thymine");
        res.add(symA);
        res.add(symC);
        res.add(symG);
        res.add(symT);
        // These are the Watson-Crick pairs: A with T and C with G. They are entered in both
        // directions, so on these four symbols the map is its own inverse.
        comp.put(symA, symT);
        comp.put(symC, symG);
        comp.put(symG, symC);
        comp.put(symT, symA);

        // The ambiguity codes follow the IUPAC nucleotide convention. R, Y, M, K, S and W each
        // cover two bases, B, D, H and V each cover three, and N covers all four.
        final AmbiguousSymbol symR =
                new AmbiguousSymbol('R', "R", "Purine", new Symbol[]
                        {
                                symA, symG
                        });
        final AmbiguousSymbol symY =
                new AmbiguousSymbol('Y', "Y", "Pyrimidine", new Symbol[]
                        {
                                symC, symT
                        });
        final AmbiguousSymbol symM =
                new AmbiguousSymbol('M', "M", "Adenine or cytosine", new Symbol[]
                        {
                                symA, symC
                        });
        final AmbiguousSymbol symK =
                new AmbiguousSymbol('K', "K", "Guanine or thymine", new Symbol[]
                        {
                                symG, symT
                        });
        final AmbiguousSymbol symS =
                new AmbiguousSymbol('S', "S", "Cytosine or guanine", new Symbol[]
                        {
                                symC, symG
                        });
        final AmbiguousSymbol symW =
                new AmbiguousSymbol('W', "W", "Adenine or thymine", new Symbol[]
                        {
                                symA, symT
                        });
        final AmbiguousSymbol symB =
                new AmbiguousSymbol('B', "B", "Not adenine", new Symbol[]
                        {
                                symC, symG, symT
                        });
        final AmbiguousSymbol symD =
                new AmbiguousSymbol('D', "D", "Not cytosine", new Symbol[]
                        {
                                symA, symG, symT
                        });
        final AmbiguousSymbol symH =
                new AmbiguousSymbol('H', "H", "Not guanine", new Symbol[]
                        {
                                symA, symC, symT
                        });
        final AmbiguousSymbol symV =
                new AmbiguousSymbol('V', "V", "Not thymine", new Symbol[]
                        {
                                symA, symC, symG
                        });
        final AmbiguousSymbol symN =
                new AmbiguousSymbol('N', "N", "Any nucleotide", new Symbol[]
                        {
                                symA, symC, symG, symT
                        });
        // Eleven codes go into amb; the order here is the order the constructor receives them in.
        amb.add(symR);
        amb.add(symY);
        amb.add(symM);
        amb.add(symK);
        amb.add(symS);
        amb.add(symW);
        amb.add(symB);
        amb.add(symD);
        amb.add(symH);
        amb.add(symV);
        amb.add(symN);

        final SynonymousSymbol symI = new SpecialSymbol('I', "I", "Inosine", symG);
        syn.add(symI);

        // Each ambiguity code complements to the code covering the paired bases. For example, R (A
        // or G) pairs with Y (C or T), and B (not A) pairs with V (not T). S, W and N cover sets
        // that are closed under pairing, so they map to themselves.
        comp.put(symR, symY);
        comp.put(symY, symR);
        comp.put(symM, symK);
        comp.put(symK, symM);
        comp.put(symS, symS);
        comp.put(symW, symW);
        comp.put(symB, symV);
        comp.put(symD, symH);
        comp.put(symH, symD);
        comp.put(symV, symB);
        comp.put(symN, symN);
        comp.put(symI, symC);

        // Lowercase forms copy the uppercase short and long names, so lookups by name can hit
        // either case.
        final SynonymousSymbol syma = new SynonymousSymbol('a', "A", "Adenine", symA);
        final SynonymousSymbol symc = new SynonymousSymbol('c', "C", "Cytosine", symC);
        final SynonymousSymbol symg = new SynonymousSymbol('g', "G", "Guanine", symG);
        final SynonymousSymbol symt = new SynonymousSymbol('t', "T", "Thymine", symT);
        final SynonymousSymbol symr = new SynonymousSymbol('r', "R", "Purine", symR);
        final SynonymousSymbol symy = new SynonymousSymbol('y', "Y", "Pyrimidine", symY);
        final SynonymousSymbol symm = new SynonymousSymbol('m', "M", "Adenine or cytosine", symM);
        final SynonymousSymbol symk = new SynonymousSymbol('k', "K", "Guanine or thymine", symK);
        final SynonymousSymbol syms = new SynonymousSymbol('s', "S", "Cytosine or guanine", symS);
        final SynonymousSymbol symw = new SynonymousSymbol('w', "W", "Adenine or thymine", symW);
        final SynonymousSymbol symb = new SynonymousSymbol('b', "B", "Not adenine", symB);
        final SynonymousSymbol symd = new SynonymousSymbol('d', "D", "Not cytosine", symD);
        final SynonymousSymbol symh = new SynonymousSymbol('h', "H", "Not guanine", symH);
        final SynonymousSymbol symv = new SynonymousSymbol('v', "V", "Not thymine", symV);
        final SynonymousSymbol symn = new SynonymousSymbol('n', "N", "Any nucleotide", symN);

        // Synonym for unknowns
        final SynonymousSymbol symX = new SynonymousSymbol('X', "N", "Any nucleotide", symN);
        // X and x are extra synonyms for N, so letters for unknown bases are read as any
        // nucleotide. In comp they map to themselves rather than to N.
        final SynonymousSymbol symx = new SynonymousSymbol('x', "N", "Any nucleotide", symN);

        // U and u are synonyms of thymine here, so RNA-style text can be read as DNA. They
        // complement to A and a, matching T and t.
        final SynonymousSymbol symU = new SynonymousSymbol('U', "U", "Uracil", symT);
        final SynonymousSymbol symu = new SynonymousSymbol('u', "U", "Uracil", symT);

        final SynonymousSymbol symi = new SynonymousSymbol('i', "i", "Inosine", symI);
        syn.add(syma);
        syn.add(symc);
        syn.add(symg);
        syn.add(symt);
        syn.add(symr);
        syn.add(symy);
        syn.add(symm);
        syn.add(symk);
        syn.add(syms);
        syn.add(symw);
        syn.add(symb);
        syn.add(symd);
        syn.add(symh);
        syn.add(symv);
        syn.add(symn);
        syn.add(symX);
        syn.add(symx);
        syn.add(symU);
        syn.add(symu);
        syn.add(symi);

        // Lowercase symbols complement to lowercase symbols, for example a to t. Case survives
        // complementing only for index arrays that still hold the lowercase synonym indices.
        comp.put(syma, symt);
        comp.put(symc, symg);
        comp.put(symg, symc);
        comp.put(symt, syma);
        comp.put(symr, symy);
        comp.put(symy, symr);
        comp.put(symm, symk);
        comp.put(symk, symm);
        comp.put(syms, syms);
        comp.put(symw, symw);
        comp.put(symb, symv);
        comp.put(symd, symh);
        comp.put(symh, symd);
        comp.put(symv, symb);
        comp.put(symn, symn);
        comp.put(symX, symX);
        comp.put(symx, symx);
        comp.put(symU, symA);
        comp.put(symu, syma);
        comp.put(symi, symc);

        // N is the last constructor argument here, as X is for protein. The alphabet is cached in
        // dnaAlphabet before the compound and colour tables are attached.
        dnaAlphabet = new Alphabet(DNATYPE, res, amb, syn, comp, symN);

        // These are the formulas of the four deoxynucleotide monophosphates. Only the residues get
        // compound entries; ambiguous and synonym symbols have none.
        final ChemicalCompound dAmp = new ChemicalCompound("dAMP", "C 10 H 14 N 5 O 6 P");
        final ChemicalCompound dCmp = new ChemicalCompound("dCMP", "C 9 H 14 N 3 O 7 P");
        final ChemicalCompound dGmp = new ChemicalCompound("dGMP", "C 10 H 14 N 5 O 7 P");
        final ChemicalCompound dTmp = new ChemicalCompound("dTMP", "C 10 H 15 N 2 O 8 P");

        final ArrayAnnotationData compoundData = new ArrayAnnotationData(dnaAlphabet.sizeFull());

        compoundData.setAnnotation("standard", dnaAlphabet.getSymbolIndex('A'), dAmp);
        compoundData.setAnnotation("standard", dnaAlphabet.getSymbolIndex('C'), dCmp);
        compoundData.setAnnotation("standard", dnaAlphabet.getSymbolIndex('G'), dGmp);
        compoundData.setAnnotation("standard", dnaAlphabet.getSymbolIndex('T'), dTmp);

        dnaAlphabet.setAnnotation("compound", compoundData);

        final ArrayAnnotationData colorData = new ArrayAnnotationData(dnaAlphabet.sizeFull());

        // DNA has two colour schemes. rasmol stores ColorTools.getLighter results of the triples
        // shown, and trace stores the fixed ColorTools constants, both for the four residues only.
        colorData.setAnnotation("rasmol", dnaAlphabet.getSymbolIndex('A'), ColorTools.getLighter(new Color(200, 0, 0)));
        colorData.setAnnotation("rasmol", dnaAlphabet.getSymbolIndex('C'), ColorTools.getLighter(new Color(0, 0, 200)));
        colorData.setAnnotation("rasmol", dnaAlphabet.getSymbolIndex('G'), ColorTools.getLighter(new Color(200, 200,
                0)));
        colorData.setAnnotation("rasmol", dnaAlphabet.getSymbolIndex('T'), ColorTools.getLighter(new Color(0, 200, 0)));

        colorData.setAnnotation("trace", dnaAlphabet.getSymbolIndex('A'), ColorTools.GREEN);
        colorData.setAnnotation("trace", dnaAlphabet.getSymbolIndex('C'), ColorTools.BLUE);
        colorData.setAnnotation("trace", dnaAlphabet.getSymbolIndex('G'), ColorTools.BLACK);
        colorData.setAnnotation("trace", dnaAlphabet.getSymbolIndex('T'), ColorTools.RED);

        dnaAlphabet.setAnnotation("color", colorData);

        // The cached instance is now fully annotated, and the static initializer reads A, T, C, G,
        // N and GAP from it.
        return dnaAlphabet;
    }

    /**
     * Generates the RNA alphabet.
     *
     * @return The RNA alphabet.
     */
    public static Alphabet getRnaAlphabet()
    {
        // This getter mirrors getDnaAlphabet with U in place of T. The residues, ambiguity codes,
        // inosine handling and complement map match apart from that substitution, and T and t
        // become synonyms of U.
        if (rnaAlphabet != null)
        {
            return rnaAlphabet;
        }
        final List<Symbol> res = new ArrayList<Symbol>();
        final List<AmbiguousSymbol> amb = new ArrayList<AmbiguousSymbol>();
        final List<SynonymousSymbol> syn = new ArrayList<SynonymousSymbol>();
        final Map<Symbol, Symbol> comp = new HashMap<Symbol, Symbol>();
        final Symbol symA = new Symbol('A', "A", "Adenine");
        final Symbol symC = new Symbol('C', "C", "Cytosine");
        final Symbol symG = new Symbol('G', "G", "Guanine");
        final Symbol symU = new Symbol('U', "U", "Uracil");
        res.add(symA);
        res.add(symC);
        res.add(symG);
        res.add(symU);
        // A pairs with U and C with G, in both directions, so on the residues the map is its own
        // inverse.
        comp.put(symA, symU);
        comp.put(symC, symG);
        comp.put(symG, symC);
        comp.put(symU, symA);

        final AmbiguousSymbol symR =
                new AmbiguousSymbol('R', "R", "Purine", new Symbol[]
                        {
                                symA, symG
                        });
        final AmbiguousSymbol symY =
                new AmbiguousSymbol('Y', "Y", "Pyrimidine", new Symbol[]
                        {
                                symC, symU
                        });
        final AmbiguousSymbol symM =
                new AmbiguousSymbol('M', "M", "Adenine or cytosine", new Symbol[]
                        {
                                symA, symC
                        });
        // K, W, B, D, H, V and N list U where the DNA versions list T, and their long names say
        // uracil accordingly.
        final AmbiguousSymbol symK =
                new AmbiguousSymbol('K', "K", "Guanine or uracil", new Symbol[]
                        {
                                symG, symU
                        });
        final AmbiguousSymbol symS =
                new AmbiguousSymbol('S', "S", "Cytosine or guanine", new Symbol[]
                        {
                                symC, symG
                        });
        final AmbiguousSymbol symW =
                new AmbiguousSymbol('W', "W", "Adenine or uracil", new Symbol[]
                        {
                                symA, symU
                        });
        final AmbiguousSymbol symB =
                new AmbiguousSymbol('B', "B", "Not adenine", new Symbol[]
                        {
                                symC, symG, symU
                        });
        final AmbiguousSymbol symD =
                new AmbiguousSymbol('D', "D", "Not cytosine", new Symbol[]
                        {
                                symA, symG, symU
                        });
        final AmbiguousSymbol symH =
                new AmbiguousSymbol('H', "H", "Not guanine", new Symbol[]
                        {
                                symA, symC, symU
                        });
        final AmbiguousSymbol symV =
                new AmbiguousSymbol('V', "V", "Not uracil", new Symbol[]
                        {
                                symA, symC, symG
                        });
        final AmbiguousSymbol symN =
                new AmbiguousSymbol('N', "N", "Any nucleotide", new Symbol[]
                        {
                                symA, symC, symG, symU
                        });
        amb.add(symR);
        amb.add(symY);
        amb.add(symM);
        amb.add(symK);
        amb.add(symS);
        amb.add(symW);
        amb.add(symB);
        amb.add(symD);
        amb.add(symH);
        amb.add(symV);
        amb.add(symN);

        final SynonymousSymbol symI = new SpecialSymbol('I', "I", "Inosine", symG);
        syn.add(symI);

        comp.put(symR, symY);
        comp.put(symY, symR);
        comp.put(symM, symK);
        comp.put(symK, symM);
        comp.put(symS, symS);
        comp.put(symW, symW);
        comp.put(symB, symV);
        comp.put(symD, symH);
        comp.put(symH, symD);
        comp.put(symV, symB);
        comp.put(symN, symN);

        comp.put(symI, symC);

        final SynonymousSymbol syma = new SynonymousSymbol('a', "A", "Adenine", symA);
        final SynonymousSymbol symc = new SynonymousSymbol('c', "C", "Cytosine", symC);
        final SynonymousSymbol symg = new SynonymousSymbol('g', "G", "Guanine", symG);
        final SynonymousSymbol symu = new SynonymousSymbol('u', "U", "Uracil", symU);
        final SynonymousSymbol symr = new SynonymousSymbol('r', "R", "Purine", symR);
        final SynonymousSymbol symy = new SynonymousSymbol('y', "Y", "Pyrimidine", symY);
        final SynonymousSymbol symm = new SynonymousSymbol('m', "M", "Adenine or cytosine", symM);
        final SynonymousSymbol symk = new SynonymousSymbol('k', "K", "Guanine or uracil", symK);
        final SynonymousSymbol syms = new SynonymousSymbol('s', "S", "Cytosine or guanine", symS);
        final SynonymousSymbol symw = new SynonymousSymbol('w', "W", "Adenine or uracil", symW);
        final SynonymousSymbol symb = new SynonymousSymbol('b', "B", "Not adenine", symB);
        final SynonymousSymbol symd = new SynonymousSymbol('d', "D", "Not cytosine", symD);
        final SynonymousSymbol symh = new SynonymousSymbol('h', "H", "Not guanine", symH);
        final SynonymousSymbol symv = new SynonymousSymbol('v', "V", "Not uracil", symV);
        final SynonymousSymbol symn = new SynonymousSymbol('n', "N", "Any nucleotide", symN);
        final SynonymousSymbol symX = new SynonymousSymbol('X', "N", "Any nucleotide", symN);
        final SynonymousSymbol symx = new SynonymousSymbol('x', "N", "Any nucleotide", symN);

        // T and t are accepted as synonyms of uracil, mirroring U and u in the DNA alphabet. They
        // complement to A and a.
        final SynonymousSymbol symT = new SynonymousSymbol('T', "T", "Thymine", symU);
        final SynonymousSymbol symt = new SynonymousSymbol('t', "T", "Thymine", symU);

        final SynonymousSymbol symi = new SynonymousSymbol('i', "i", "Inosine", symI);

        syn.add(syma);
        syn.add(symc);
        syn.add(symg);
        syn.add(symu);
        syn.add(symr);
        syn.add(symy);
        syn.add(symm);
        syn.add(symk);
        syn.add(syms);
        syn.add(symw);
        syn.add(symb);
        syn.add(symd);
        syn.add(symh);
        syn.add(symv);
        syn.add(symn);
        syn.add(symX);
        syn.add(symx);
        syn.add(symT);
        syn.add(symt);
        syn.add(symi);

        comp.put(syma, symu);
        comp.put(symc, symg);
        comp.put(symg, symc);
        comp.put(symu, syma);
        comp.put(symr, symy);
        comp.put(symy, symr);
        comp.put(symm, symk);
        comp.put(symk, symm);
        comp.put(syms, syms);
        comp.put(symw, symw);
        comp.put(symb, symv);
        comp.put(symd, symh);
        comp.put(symh, symd);
        comp.put(symv, symb);
        comp.put(symn, symn);
        comp.put(symX, symX);
        comp.put(symx, symx);
        comp.put(symT, symA);
        comp.put(symt, syma);

        comp.put(symi, symc);

        // The RNA alphabet is cached before its compound and colour tables are attached; it gets a
        // rasmol scheme but no trace scheme.
        rnaAlphabet = new Alphabet(RNATYPE, res, amb, syn, comp, symN);

        // These are the formulas of the four ribonucleotide monophosphates, stored under set
        // standard for the residues only.
        final ChemicalCompound amp = new ChemicalCompound("AMP", "C 10 H 14 N 5 O 7 P");
        final ChemicalCompound cmp = new ChemicalCompound("CMP", "C 9 H 14 N 3 O 8 P");
        final ChemicalCompound gmp = new ChemicalCompound("GMP", "C 10 H 14 N 5 O 8 P");
        final ChemicalCompound ump = new ChemicalCompound("UMP", "C 9 H 13 N 2 O 9 P");

        final ArrayAnnotationData compoundData = new ArrayAnnotationData(rnaAlphabet.sizeFull());

        compoundData.setAnnotation("standard", rnaAlphabet.getSymbolIndex('A'), amp);
        compoundData.setAnnotation("standard", rnaAlphabet.getSymbolIndex('C'), cmp);
        compoundData.setAnnotation("standard", rnaAlphabet.getSymbolIndex('G'), gmp);
        compoundData.setAnnotation("standard", rnaAlphabet.getSymbolIndex('U'), ump);

        rnaAlphabet.setAnnotation("compound", compoundData);

        // The rasmol triples match the DNA ones, with U taking the colour that T has there.
        final ArrayAnnotationData colorData = new ArrayAnnotationData(rnaAlphabet.sizeFull());
        colorData.setAnnotation("rasmol", rnaAlphabet.getSymbolIndex('A'), ColorTools.getLighter(new Color(200, 0, 0)));
        colorData.setAnnotation("rasmol", rnaAlphabet.getSymbolIndex('C'), ColorTools.getLighter(new Color(0, 0, 200)));
        colorData.setAnnotation("rasmol", rnaAlphabet.getSymbolIndex('G'), ColorTools.getLighter(new Color(200, 200,
                0)));
        colorData.setAnnotation("rasmol", rnaAlphabet.getSymbolIndex('U'), ColorTools.getLighter(new Color(0, 200, 0)));

        rnaAlphabet.setAnnotation("color", colorData);

        return rnaAlphabet;
    }

    /**
     * Converts an array of symbols to a string.
     *
     * @param symbols The symbols to convert.
     * @param alpha The alphabet to use to do the conversion.
     * @return A string representation of the symbol array.
     */
    public static String convertToString(final byte[] symbols, final Alphabet alpha)
    {
        // Converts the whole array through the alphabet's character names. A null array throws
        // NullPointerException when its length is read, before getCharNames is called.
        return new String(alpha.getCharNames(symbols, 0, symbols.length));
    }

    /**
     * Converts an array of symbols to a string using the DNA alphabet.
     *
     * @param symbols The symbols to convert.
     * @return A string representation of the symbol array.
     */
    public static String convertDnaToString(final byte... symbols)
    {
        // Because this is a varargs method, callers can pass the class constants directly, as in
        // convertDnaToString(A, C, G), and get back the DNA letters for those indices.
        return convertToString(symbols, getDnaAlphabet());
    }

    /**
     * Converts a BasicSequence to a string.
     *
     * @param seq The BasicSequence to convert.
     * @return A string representation of the sequence.
     */
    public static String convertToString(final BasicSequence seq)
    {
        // Uses the sequence's own alphabet, so the letters come out in whichever alphabet the
        // sequence was built with.
        return convertToString(seq.getSymbols(), seq.getAlphabet());
    }

    /**
     * Range form: only count bytes starting at offset are converted, so a slice can be printed
     * without copying it. This method does no bounds checking of its own.
     */
    public static String convertToString(final byte[] symbols, final int offset, final int count, final Alphabet alpha)
    {
        return new String(alpha.getCharNames(symbols, offset, count));
    }

    /**
     * Creates an array of symbols from a string using a given alphabet.
     *
     * @param seq The sequence to convert.
     * @param alpha The alphabet to use to do the conversion.
     * @return The converted sequence.
     */
    public static byte[] convertToBytes(final CharSequence seq, final Alphabet alpha)
    {
        // Works in two steps. getSymbolIndices maps each character to an index, then
        // resolveSynonyms rewrites that same array in place, so the returned bytes hold resolved
        // indices rather than raw synonym indices.
        final byte[] symbols = alpha.getSymbolIndices(seq);
        alpha.resolveSynonyms(symbols);
        return symbols;
    }

    /**
     * Creates an array of symbols from a string using the DNA alphabet.
     *
     * @param seq The sequence to convert.
     * @return The converted sequence.
     */
    public static byte[] convertToDnaBytes(final CharSequence seq)
    {
        // Shortcut for convertToBytes with the cached DNA alphabet.
        return convertToBytes(seq, getDnaAlphabet());
    }

    /**
     * Guesses the alphabet using the symbols of the string.
     * <p/>
     * The score is calculated like this: (unknown symbols)*1000 + (special symbols)*0 + (ambiguous symbols)*10 +
     * (wildcard symbols) + (symbols resolving to a differently named residue) + (size*alphSize/10). The last item is
     * to make it do something sane if the sequence contains none of the defining symbols
     *
     * @param s The string to guess the alphabet of.
     * @return The name of the guessed alphabet type.
     */
    public static String guessAlphabet(final String s)
    {
        // Candidate types in tie-break order. Only a strictly lower score replaces the current
        // best, so DNA wins ties over RNA and RNA wins ties over protein.
        final String[] type = new String[]
                {
                        DNATYPE, RNATYPE, PROTEINTYPE
                };

        // Only the first 50000 characters are scored. This bounds the running time and keeps
        // unknown * 1000 at no more than 50,000,000, well inside int range.
        final int endPos = Math.min(s.length(), 50000);
        final char[] chars = s.substring(0, endPos).toCharArray();
        double minScore = 0;
        // best starts at -1 so the first alphabet is accepted unconditionally; the initial
        // minScore of 0 is never compared against.
        int best = -1;
        for (int i = 0; i < type.length; i++)
        {
            // getAlphabet is given only the three known type names here, so alpha is never null.
            final Alphabet alpha = getAlphabet(type[i]);
            int unknown = 0;
            int special = 0;
            int ambiguous = 0;
            int wildcard = 0;
            int almostidentical = 0;
            for (int j = 0; j < chars.length; j++)
            {
                // getSymbolIndex gives -1 for characters outside the alphabet. Each such character
                // counts as unknown at a cost of 1000, so one foreign letter outweighs up to
                // ninety-nine narrow ambiguity codes.
                byte index = alpha.getSymbolIndex(chars[j]);
                if (index != -1)
                {
                    Symbol sym = alpha.getSymbol(index);
                    boolean found = false;
                    // Walks the synonym chain one step at a time until it reaches a non-synonym,
                    // but stops at any SpecialSymbol, which is counted as special and skips every
                    // other tally. In DNA, 'x' steps to N, an ambiguous symbol; 'i' steps to I, a
                    // SpecialSymbol, and is counted as special.
                    while (sym instanceof SynonymousSymbol)
                    {
                        if (sym instanceof SpecialSymbol)
                        {
                            special++;
                            found = true;
                            break;
                        }
                        index = alpha.getSynonymOneStep(index);
                        sym = alpha.getSymbol(index);
                    }
                    if (!found)
                    {
                        if (sym instanceof AmbiguousSymbol)
                        {
                            // An ambiguous symbol whose residue array has every flag set counts as
                            // a wildcard and costs 1. Narrower codes such as R or B count as
                            // ambiguous and cost 10 each.
                            final boolean[] residues = alpha.getResidueArray(index);
                            boolean isWildcard = true;
                            for (int k = 0; k < residues.length; k++)
                            {
                                if (!residues[k])
                                {
                                    isWildcard = false;
                                    break;
                                }
                            }
                            if (isWildcard)
                            {
                                wildcard++;
                            }
                            else
                            {
                                ambiguous++;
                            }
                        }
                        else
                        {
                            // A plain residue reached through synonyms adds to almostidentical
                            // only when its letter differs from the input letter, ignoring case.
                            // In DNA, 'a' resolving to A costs nothing, but 'U' resolves to T and
                            // costs 1.
                            if (Character.toUpperCase(sym.getCharName()) != Character.toUpperCase(chars[j]))
                            {
                                almostidentical++;
                            }
                        }
                    }
                }
                else
                {
                    unknown++;
                }
            }
            // special * 0 contributes nothing, and alpha.size() * chars.length / 10 is integer
            // arithmetic. For a 12-character string with no foreign letters, an alphabet reporting
            // size 4 adds 4 * 12 / 10 = 4, while one reporting size 20 adds 24. Larger alphabets
            // therefore lose unless the smaller ones meet unknown characters.
            final double score =
                    unknown * 1000 + special * 0 + ambiguous * 10 + wildcard + almostidentical + alpha.size() *
                            chars.length / 10;
            // An empty string scores 0 for every type, so the first candidate, DNATYPE, is
            // returned.
            if (best == -1 || score < minScore)
            {
                best = i;
                minScore = score;
            }
        }
        return type[best];
    }

    /**
     * Tests whether a given string could contain sequence data.
     * <p/>
     * Letters, digits, white space/control characters, '*' and '-' are accepted; all other characters are rejected.
     *
     * @param input The string to test.
     * @return True if the string could contain sequence data, otherwise false.
     */
    public static boolean couldBeSequenceData(final String input)
    {
        // Each character code is tested against the gaps between accepted ranges. Codes up to 32
        // (control characters and space), 42 ('*'), 45 ('-'), 48 to 57 (digits), 65 to 90 and 97
        // to 122 (ASCII letters) pass. Anything above 122, non-ASCII letters included, fails.
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final int c = chars[i];
            // For example, "AC-G*" passes, while "AC.G" fails at '.', code 46, in the third gap;
            // an empty string passes because the loop never runs.
            if (c > 32 && c < 42)
            {
                return false;
            }
            if (c > 42 && c < 45)
            {
                return false;
            }
            if (c > 45 && c < 48)
            {
                return false;
            }
            if (c > 57 && c < 65)
            {
                return false;
            }
            if (c > 90 && c < 97)
            {
                return false;
            }
            if (c > 122)
            {
                return false;
            }
        }
        // Reaching this point only means no rejected code was seen; whether the letters belong to
        // any alphabet is not checked.
        return true;
    }

    /**
     * Checks if two strings could represent the same sequence.
     *
     * @param s1 First string.
     * @param s2 Second string.
     * @param alphabet The alphabet to use to test the symbols.
     * @return True if the two strings could represent the same sequence.
     */
    public static boolean couldBeIdentical(final String s1, final String s2, final Alphabet alphabet)
    {
        // The length check runs first so strings that cannot match are never converted; the byte
        // overload repeats it for direct callers.
        if (s1.length() != s2.length())
        {
            return false;
        }
        // Both strings go through convertToBytes, so synonyms are resolved before the
        // position-by-position test.
        final byte[] b1 = convertToBytes(s1, alphabet);
        final byte[] b2 = convertToBytes(s2, alphabet);
        return couldBeIdentical(b1, b2, alphabet);
    }

    /**
     * Checks if two arrays could represent the same sequence.
     *
     * @param symbols1 First sequence.
     * @param symbols2 Second sequence.
     * @param alphabet The alphabet to use to test the symbols.
     * @return True if the two arrays could represent the same sequence.
     */
    public static boolean couldBeIdentical(final byte[] symbols1, final byte[] symbols2, final Alphabet alphabet)
    {
        if (symbols1.length != symbols2.length)
        {
            return false;
        }
        for (int i = 0; i < symbols1.length; i++)
        {
            // Each position is tested by the alphabet, and the first failure returns false. Two
            // empty arrays count as identical because the loop never runs.
            if (!alphabet.couldBeIdentical(symbols1[i], symbols2[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an array over the residues of the alphabet holding 1 for every residue the symbol can represent and 0
     * otherwise. The values are not normalized.
     *
     * @param alphabet The alphabet to use.
     * @param symbol The symbol to get the distribution for.
     * @return The unnormalized distribution over the residues.
     */
    public static double[] getDistribution(final Alphabet alphabet, final byte symbol)
    {
        // Each true flag becomes 1.0 and each false flag stays 0.0. A symbol covering two residues
        // therefore gives two ones summing to 2, and callers must divide by that sum to get
        // probabilities.
        final boolean[] residues = alphabet.getResidueArray(symbol);
        final double[] dist = new double[residues.length];
        for (int i = 0; i < residues.length; i++)
        {
            if (residues[i])
            {
                dist[i] = 1;
            }
        }
        return dist;
    }

    /**
     * Gets an annotation for a symbol.
     * <p/>
     * If no annotation was found for the symbol then the synonym of the symbol is tried, then the synonym of the
     * synonym and so on, until an annotation is found or the symbol is its own synonym.
     *
     * @param alphabet The alphabet of the symbol.
     * @param anno The ArrayAnnotationData object to get the annotation from.
     * @param annotationName The name of annotation to get.
     * @param symbol The symbol to get the annotation for.
     * @return The annotation object, or null if no annotation was found.
     */
    public static Object getResidueAnnotationFollowSynonyms(final Alphabet alphabet, final ArrayAnnotationData anno,
                                                            final Object annotationName, byte symbol)
    {
        // Tries the symbol itself first and follows synonyms only while the value is null. For
        // example, in the protein hydrophobicity table 'u' and U have no entry, so the walk
        // reaches C and returns its label. In the compound table, the walk stops at U.
        Object value = anno.getAnnotation(annotationName, symbol);
        while (value == null)
        {
            // oldRes keeps the previous index so the loop can detect a symbol that is its own
            // synonym.
            final int oldRes = symbol;
            symbol = alphabet.getSynonymOneStep(symbol);
            // A step that returns the same index ends the walk; null is returned if no annotation
            // was found on the way.
            if (symbol == oldRes)
            {
                break;
            }
            value = anno.getAnnotation(annotationName, symbol);
        }
        return value;
    }

    public static void reverseComplement(final byte[] symbols, final Alphabet alpha)
    {
        // Throws IllegalArgumentException for alphabets without complement information before the
        // array is touched.
        if (!alpha.isComplementable())
        {
            throw new IllegalArgumentException("The alphabet " + alpha.getType() + " is not complementable");
        }
        // Works in place on the caller's array: every index is first replaced by its complement,
        // then the order is reversed.
        alpha.complement(symbols);
        ArrayTools.reverse(symbols);
    }

    public static String getReverseComplement(final String sequence, final Alphabet alpha)
    {
        // The string is converted to bytes with synonyms resolved, reverse-complemented in place
        // and converted back. The output letters are those of the resolved indices, not
        // necessarily the letters typed.
        final byte[] symbols = convertToBytes(sequence, alpha);
        reverseComplement(symbols, alpha);
        return convertToString(symbols, alpha);
    }

    public static String getComplement(final String sequence, final Alphabet alpha)
    {
        // Same round trip as getReverseComplement but without the reversal, so positions keep
        // their order.
        final byte[] symbols = convertToBytes(sequence, alpha);
        alpha.complement(symbols);
        return convertToString(symbols, alpha);
    }

    public static int[] findMatchingSubstringPositions(final byte[] seqBytes, final byte[] searchBytes,
                                                       final Alphabet alpha)
    {
        final List<Integer> hits = new ArrayList<Integer>();
        // length is the last start index at which the pattern still fits. If the pattern is longer
        // than the sequence, it is negative and the loop never runs, giving an empty array. An
        // empty pattern matches at every start from 0 to seqBytes.length inclusive.
        final int length = seqBytes.length - searchBytes.length;
        for (int i = 0; i <= length; i++)
        {
            boolean hit = true;
            for (int j = 0; j < searchBytes.length; j++)
            {
                // The pattern symbol is passed first and the sequence symbol second; the first
                // failing position ends the inner loop early.
                if (!alpha.gte(searchBytes[j], seqBytes[i + j]))
                {
                    hit = false;
                    break;
                }
            }
            if (hit)
            {
                // Every start that passes is kept, so overlapping matches are reported. For
                // example, ACA can be found at starts 0 and 2 in ACACA.
                hits.add(i);
            }
        }
        // Hits are unboxed into a plain int array in ascending start order.
        final int[] result = new int[hits.size()];
        int i = 0;
        for (final Integer element : hits)
        {
            result[i++] = element;
        }
        return result;
    }

    /**
     * Find the longest common prefix and suffix of a list of sequences.
     * <p/>
     * In case the suffix and prefix overlap, the overlap is given to the prefix, so that the prefix length + suffix
     * length <= minimum sequence length.
     *
     * @param sequences An iterable over byte arrays representing the sequences.
     * @param alpha The alphabet to use for finding the prefix and suffix.
     * @return A pair with the prefix length as key and the suffix length as value.
     */
    public static Pair<Integer, Integer> longestCommonPrefixAndSuffix(final Iterable<byte[]> sequences,
                                                                      final Alphabet alpha)
    {
        // The first sequence serves as the reference rs. prefix and suffix start at its full
        // length and only shrink as each further sequence is compared with it.
        final Iterator<byte[]> it = sequences.iterator();
        if (!it.hasNext())
        {
            // An empty iterable gives (0, 0).
            return Pair.of(0, 0);
        }
        final byte[] rs = it.next();
        int prefix = rs.length;
        int suffix = rs.length;
        int minlength = rs.length;
        while (it.hasNext())
        {
            final byte[] s = it.next();
            // Clamping to the current sequence's length keeps every index used below in range for
            // both arrays.
            prefix = Math.min(prefix, s.length);
            suffix = Math.min(suffix, s.length);
            minlength = Math.min(minlength, s.length);
            for (int i = 0; i < prefix; i++)
            {
                // Symbols are compared after getSynonym, so a synonym and its base symbol count as
                // equal.
                if (alpha.getSynonym(rs[i]) != alpha.getSynonym(s[i]))
                {
                    prefix = i;
                    break;
                }
            }
            for (int i = 0; i < suffix; i++)
            {
                // Suffix positions are counted from each array's own end, so sequences of
                // different lengths are aligned at their last symbol.
                if (alpha.getSynonym(rs[rs.length - 1 - i]) != alpha.getSynonym(s[s.length - 1 - i]))
                {
                    suffix = i;
                    break;
                }
            }
        }
        // With one sequence, or identical ones, prefix and suffix both equal the full length. For
        // example, ACGT alone gives 4 + 4 > 4, so suffix becomes 0 and the result is (4, 0). ACGT
        // with ACTT gives (2, 1), and AAA with AA gives (2, 0).
        if (prefix + suffix > minlength)
        {
            // The overlap is given to the prefix
            suffix = minlength - prefix;
        }
        return Pair.of(prefix, suffix);
    }

    /**
     * Convert Three-letter amino acide abbreviations to single-letter amino acid symbols
     *
     * @param seqString the string that contains the protein sequence
     * @param delim the delimiter that has been used to delimit the sequence string
     * @return the single-letter amino acid sequence
     */
    static public String convert3to1Abbreviation(final String seqString, final String delim)
    {
        // A null input gives an empty string; otherwise each token becomes exactly one character.
        final StringBuilder sb = new StringBuilder();
        if (seqString != null)
        {
            // StringTokenizer treats every character of delim as a separator and skips empty
            // tokens, so "Ala,,Gly" split on "," gives two tokens, not three.
            final StringTokenizer tokens = new StringTokenizer(seqString, delim);
            String thisToken;
            while (tokens.hasMoreTokens())
            {
                thisToken = tokens.nextToken();
                // A token matching no short name still adds a character, 'X', so "Ala-Gly-Foo"
                // split on "-" yields three characters, the last being 'X'.
                sb.append(getCharForShortName(thisToken));
            }
        }
        return sb.toString();
    }

    /**
     * returns the amino acid symbol of a given long name
     *
     * @param longName the long name of an amino acid
     * @return the amino acid symbol that belongs to a given long name
     */
    static public char getCharForLongName(final String longName)
    {
        // Scans every index below sizeFull(), so ambiguous, special and synonym symbols are
        // searched too, and the comparison ignores case.
        final Alphabet proteinAlphabet = getProteinAlphabet();
        final byte alphSize = proteinAlphabet.sizeFull();

        if (longName != null)
        {
            for (byte a = 0; a < alphSize; a++)
            {
                final Symbol thisSymbol = proteinAlphabet.getSymbol(a);
                if (thisSymbol.getLongName().equalsIgnoreCase(longName))
                {
                    // The first matching index wins. Lowercase synonyms repeat the long names of
                    // the uppercase symbols, so the alphabet's index order decides which of the
                    // two characters is returned.
                    return thisSymbol.getCharName();
                }
            }
        }
        // Null and unmatched names both return 'X', the same character as the any-amino-acid code,
        // so a miss looks like a genuine X.
        return 'X';
    }

    /**
     * returns the amino acid symbol of a given three letter name
     *
     * @param shortName the short name of an amino acid (three letter name)
     * @return the single letter amino acid name corresponding to the given short name
     */
    static public char getCharForShortName(final String shortName)
    {
        // Searches short names over the full symbol range, so "Xaa" and "Stp" can match as well as
        // the twenty residue names.
        final Alphabet proteinAlphabet = getProteinAlphabet();
        final byte alphSize = proteinAlphabet.sizeFull();

        if (shortName != null)
        {
            for (byte a = 0; a < alphSize; a++)
            {
                final Symbol thisSymbol = proteinAlphabet.getSymbol(a);
                if (thisSymbol.getShortName().equalsIgnoreCase(shortName))
                {
                    // As in getCharForLongName, an uppercase symbol and its lowercase synonym
                    // share a short name, so the earlier index in the alphabet decides which
                    // character is returned.
                    return thisSymbol.getCharName();
                }
            }
        }

        // Null and unknown short names give 'X', the value convert3to1Abbreviation then appends.
        return 'X';
    }

    /**
     * checks if the given three letter ID is a code known by the protein alphabet (other than the unknown "X")
     *
     * @param id the three letter ID to check
     * @return true if this is a known three letter amino acid code, false otherwise
     */
    static public boolean isStandardAminoResidue(final String id)
    {
        // an unknown amino acid is given the "X" anno
        return !convert3to1Abbreviation(id, ",").equalsIgnoreCase("X") && id.length() == 3;
    }

    /**
     * checks if the given nucleic acid ID is actually one of the standard nucleic acids supported by the available
     * alphabets
     *
     * @param nucid the nucleic acid ID to check
     * @return true if this is a valid code for a standard nucleic acid, false otherwise
     */
    static public boolean isStandardNucleicAcid(final String nucid)
    {
        // Only ids of one or two characters are considered; anything longer is rejected at once.
        if (nucid.length() > 2)
        {
            return false;
        }

        if (nucid.length() == 2)
        {
            // A two-character id must be D followed by A, T, C or G, ignoring case.
            return nucid.equalsIgnoreCase("DA") || nucid.equalsIgnoreCase("DT") || nucid.equalsIgnoreCase("DC")
                    || nucid.equalsIgnoreCase("DG");
        }
        else
        {
            // A single character passes if either nucleotide alphabet's getResidueIndex gives
            // anything other than -1. An empty string throws StringIndexOutOfBoundsException at
            // charAt(0).
            final char id = nucid.charAt(0);
            return getDnaAlphabet().getResidueIndex(id) != -1 || getRnaAlphabet().getResidueIndex(id) != -1;
        }
    }

    /**
     * returns a long name from a given short name of an amino acid or nucleic acid. A default name is returned when the
     * given short name is not found in the available alphabets
     *
     * @param str the short name to look for
     * @return the long name of the given short name if found
     */
    static public String getLongName(final String str)
    {
        // Three-character strings are looked up as amino-acid short names and everything else as
        // nucleotide short names. A one-letter code is therefore never searched in the protein
        // alphabet.
        if (str.length() == 3)
        {
            final Alphabet proteinAlphabet = getProteinAlphabet();
            // Only indices below size() are scanned here, unlike getCharForShortName, which scans
            // up to sizeFull().
            final byte alphSize = proteinAlphabet.size();

            for (byte a = 0; a < alphSize; a++)
            {
                final Symbol thisSymbol = proteinAlphabet.getSymbol(a);
                if (thisSymbol.getShortName().equalsIgnoreCase(str))
                {
                    return thisSymbol.getLongName();
                }
            }
        }
        else
        {
            // RNA is searched before DNA, so a short name found in both returns the RNA long name.
            // Within each alphabet, the first case-insensitive match in index order wins.
            final Alphabet rnaAlphabet = getRnaAlphabet();
            final Alphabet dnaAlphabet = getDnaAlphabet();
            byte alphSize = rnaAlphabet.size();

            for (byte a = 0; a < alphSize; a++)
            {
                final Symbol thisSymbol = rnaAlphabet.getSymbol(a);
                if (thisSymbol.getShortName().equalsIgnoreCase(str))
                {
                    return thisSymbol.getLongName();
                }
            }

            // DNA is searched only when RNA gave no match.
            alphSize = dnaAlphabet.size();

            for (byte a = 0; a < alphSize; a++)
            {
                final Symbol thisSymbol = dnaAlphabet.getSymbol(a);
                if (thisSymbol.getShortName().equalsIgnoreCase(str))
                {
                    return thisSymbol.getLongName();
                }
            }
        }

        // The literal "default" is returned when nothing matches, including three-character
        // strings that name no amino acid.
        return "default";
    }

    /*
     * Returns the first invalid character of the string, or null if all are valid. White space, digits, dashes when
     * not allowed, and characters not in the alphabet are invalid.
     */

    static public String verifyToAlphabet(final String symbols, final Alphabet alphabet, final boolean allowDashes)
    {
        // Returns the first offending character as a one-character string, or null when every
        // character passes, which includes the empty string.
        for (int i = 0; i < symbols.length(); i++)
        {
            final char c = symbols.charAt(i);
            // By operator precedence, the test rejects whitespace, digits, a dash when dashes are
            // not allowed, and any non-dash character unknown to the alphabet. A dash is never
            // checked against the alphabet. For example, "AC-G" with allowDashes false returns
            // "-".
            if (Character.isWhitespace(c) || Character.isDigit(c) || !allowDashes && c == '-'
                    || alphabet.getSymbolIndex(c) == -1 && c != '-')
            {
                return "" + c;
            }
        }
        return null;
    }


    /*
     * Converts a set of symbols to another alphabet
     */
    public static void convert(final Alphabet source, final Alphabet target, final byte[] buffer, final int offset,
                               final int count)
    {
        // Rewrites count bytes in place, starting at offset. Each source index is turned into its
        // character in the source alphabet, and that character is looked up in the target.
        for (int i = 0; i < count; i++)
        {
            // From DNA to RNA, the index of 'T' becomes the RNA index of 'T', which there is a
            // synonym of U, not U itself. A character the target lacks gets whatever
            // getSymbolIndex returns for unknown characters, which other methods here compare
            // against -1.
            buffer[offset + i] = target.getSymbolIndex(source.getSymbol(buffer[offset + i]).getCharName());
        }
    }
}
