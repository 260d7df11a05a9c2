package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A repository for {@link Translator}s, and convenience methods for access,
 * creation, and translation of sequences.
 */
public class TranslatorTools {

	private final static Logger LOGGER =
		ClcLogger.getLogger(ClcLogger.Core, TranslatorTools.class);

	private static final String GENETIC_CODE_RESOURCE_URL = "genetic/gencode.dmp";

	private static final String STANDARD_CODON_TABLE;

	private static final Alphabet RNA;

	private static final Alphabet DNA;

	private static final Alphabet PROTEIN;

	private static Map<Alphabet, Map<Alphabet, List<TranslationTableEntry>>> translatorTableEntries;

	private static Map<Alphabet, Map<Alphabet, Translator>> standardTranslators;

	static {
		STANDARD_CODON_TABLE =
			"1   |       |   Standard    |   FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG    |   ---M---------------M---------------M----------------------------    |";

		RNA = AlphabetTools.getRnaAlphabet();
		DNA = AlphabetTools.getDnaAlphabet();
		PROTEIN = AlphabetTools.getProteinAlphabet();

		translatorTableEntries =
			new LinkedHashMap<Alphabet, Map<Alphabet, List<TranslationTableEntry>>>();

		standardTranslators =
			new LinkedHashMap<Alphabet, Map<Alphabet, Translator>>();
	}

	/**
	 * Convenience method to look up translation table number from an
	 * {@link Annotatable} object that has a <code>transl_table</code>
	 * annotation, for instance a sequence.
	 * 
	 * @param annotatable
	 *            Any object on which annotations can be added.
	 * @return A {@link com.zalvevio.api.base.translation.Translator Translator}
	 *         instance. If no annotation object was found, then the
	 *         translator for translation table 1 is returned.
	 */
	public static Translator getTranslatorFromAnnotation(Annotatable annotatable) {
		Object annotations[] =
			annotatable.getAnnotation(TRANSLATION_TABLE_ANNOTATION);
		if (annotations.length == 0) {
			return getRnaToProteinTranslator(1);
		}
		return getRnaToProteinTranslator(Integer.parseInt(annotations[0]
			.toString()));
	}

	/**
	 * Returns a standard translator that translates DNA to RNA.
	 */
	public static Translator getDnaToRnaTranslator() {
		return getStandardTranslator(DNA, RNA, new Source<Translator>() {
			public Translator get() {
				return new NucleotideTranslator(DNA, RNA, new byte[] {
					0, 1, 2, 3
				});
			}
		});
	}

	/**
	 * Returns a standard translator that translates RNA to DNA.
	 */
	public static Translator getRnaToDnaTranslator() {
		return getStandardTranslator(RNA, DNA, new Source<Translator>() {
			public Translator get() {
				return new NucleotideTranslator(RNA, DNA, new byte[] {
					0, 1, 2, 3
				});
			}
		});
	}

	/**
	 * Returns a standard translator, i.e. {@link #getRnaToProteinTranslator(int)},
	 * that translates ribonucleotides to proteins according to translation
	 * table 1.
	 */
	public static Translator getStandardRnaToProteinTranslator() {
		return getStandardTranslator(RNA, PROTEIN, new Source<Translator>() {
			public Translator get() {
				return getRnaToProteinTranslator(1);
			}
		});
	}

	/**
	 * Returns a standard translator, i.e. {@link #getProteinToRnaTranslator(int)},
	 * that translates proteins to ribonucleotides according to translation
	 * table 1.
	 */
	public static Translator getStandardProteinToRnaTranslator() {
		return getStandardTranslator(PROTEIN, RNA, new Source<Translator>() {
			public Translator get() {
				return getProteinToRnaTranslator(1);
			}
		});
	}

	/**
	 * Returns a standard translator, i.e. {@link #getDnaToProteinTranslator(int)},
	 * that translates nucleotides to proteins according to translation table 1.
	 */
	public static Translator getStandardDnaToProteinTranslator() {
		return getStandardTranslator(DNA, PROTEIN, new Source<Translator>() {
			public Translator get() {
				return getDnaToProteinTranslator(1);
			}
		});
	}

	/**
	 * Returns a standard translator, i.e. {@link #getProteinToDnaTranslator(int)},
	 * that translates proteins to nucleotides according to translation table
	 * 1.
	 */
	public static Translator getStandardProteinToDnaTranslator() {
		return getStandardTranslator(PROTEIN, DNA, new Source<Translator>() {
			public Translator get() {
				return getProteinToDnaTranslator(1);
			}
		});
	}

	/**
	 * Returns a translator for the specified translation table. For standard
	 * proteins use {@link #getStandardRnaToProteinTranslator()}. For the list
	 * of IUPAC standard tables see <a
	 * href="ftp://ftp.ncbi.nlm.nih.gov/pub/taxonomy/class/gencode.html">ftp
	 * </a>. Or use {@link TranslatorTools#getRnaToProteinTranslationTableString(int)}
	 * to see the translation table.
	 * 
	 * @param translationTable
	 *            A number corresponding to an IUPAC standard translation table,
	 *            e.g. 1 is the standard translation table. Check if the table
	 *            number is available using {@link TranslatorTools#getRnaToProteinTranslatorName(int)}
	 *            .
	 * @return The corresponding translator, or null if the translation
	 *         table is not found.
	 */
	public static Translator getRnaToProteinTranslator(
		final int translationTable)
	{
		for (TranslationTableEntry tte : getRnaToProteinTranslationTable()) {
			if (tte.number == translationTable) {
				return tte.translator;
			}
		}
		return null;
	}

	/**
	 * Returns a protein to RNA (reverse) translator for the specified
	 * translation table. For standard proteins use
	 * {@link #getStandardProteinToRnaTranslator()}. For the list of IUPAC
	 * standard tables see <a
	 * href="http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi">http://www.
	 * ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi</a>. Or use {@link TranslatorTools#getRnaToProteinTranslationTableString(int)}
	 * to see the translation table.
	 * 
	 * @param translationTable
	 *            A number corresponding to an IUPAC standard translation table,
	 *            e.g. 1 is the standard translation table. Check if the table
	 *            number is available using {@link TranslatorTools#getRnaToProteinTranslatorName(int)}
	 *            .
	 * @return The corresponding translator, or null if the translation
	 *         table is not found.
	 */
	public static Translator getProteinToRnaTranslator(
		final int translationTable)
	{
		for (TranslationTableEntry tte : getProteinToRnaTranslationTable()) {
			if (tte.number == translationTable) {
				return tte.translator;
			}
		}
		return null;
	}

	/**
	 * Returns a standard translator that translates DNA to proteins according
	 * to a genetic code table. Note that this method performs translation in
	 * two steps (DNA -> RNA -> AA). For the list of IUPAC standard tables
	 * see <a
	 * href="ftp://ftp.ncbi.nlm.nih.gov/pub/taxonomy/class/gencode.html">ftp
	 * </a>.
	 * 
	 * @param translationTable
	 *            A number corresponding to an IUPAC standard translation table,
	 *            e.g. 1 is the standard translation table. Check if the table
	 *            number is available using {@link TranslatorTools#getRnaToProteinTranslatorName(int)}
	 *            .
	 * @return The corresponding translator.
	 */
	public static Translator getDnaToProteinTranslator(
		final int translationTable)
	{
		return new CompoundTranslator(getDnaToRnaTranslator(),
			getRnaToProteinTranslator(translationTable));
	}

	/**
	 * Returns a standard translator that translates proteins to DNA according
	 * to a genetic code table. Note that this method performs translation in
	 * two steps (AA -> RNA -> DNA). Use a {@link CodonFrequencyTable} to
	 * create a {@link ProteinTranslator} with a codon usage. See
	 * also {@link #getProteinToDnaTranslator(CodonFrequencyTable, ProteinTranslator.CodonUsageModel)}.
	 * For the list of IUPAC standard tables see <a
	 * href="ftp://ftp.ncbi.nlm.nih.gov/pub/taxonomy/class/gencode.html">ftp
	 * </a>.
	 * 
	 * @param translationTable
	 *            A number corresponding to an IUPAC standard translation table,
	 *            e.g. 1 is the standard translation table. Check if the table
	 *            number is available using {@link TranslatorTools#getRnaToProteinTranslatorName(int)}
	 *            .
	 * @return The corresponding translator.
	 */
	public static Translator getProteinToDnaTranslator(
		final int translationTable)
	{
		return new CompoundTranslator(getProteinToRnaTranslator(translationTable),
			getRnaToDnaTranslator());
	}

	/**
	 * Returns a translator that translates proteins to RNA according
	 * to the genetic code table of the codon frequency table, with a codon
	 * usage specific to the source organism.
	 * 
	 * @param codonFrequencyTable
	 *            A codon frequency table.
	 * @see ProteinTranslator.CodonUsageModel
	 * @return The corresponding translator.
	 */
	public static Translator getProteinToRnaTranslator(
		CodonFrequencyTable codonFrequencyTable,
		ProteinTranslator.CodonUsageModel codonUsageModel)
	{
		ProteinTranslator proteinTranslator =
			(ProteinTranslator) getProteinToRnaTranslator(codonFrequencyTable
				.getGenCode());
		return new ProteinTranslator(proteinTranslator, codonUsageModel,
			codonFrequencyTable);
	}

	/**
	 * Returns a translator that translates proteins to DNA according
	 * to the genetic code table of the codon frequency table, with a codon
	 * usage specific to the source organism.
	 * 
	 * @param codonFrequencyTable
	 *            A codon frequency table.
	 * @return The corresponding translator.
	 */
	public static Translator getProteinToDnaTranslator(
		CodonFrequencyTable codonFrequencyTable,
		ProteinTranslator.CodonUsageModel codonUsageModel)
	{
		return new CompoundTranslator(getProteinToRnaTranslator(
			codonFrequencyTable, codonUsageModel), getRnaToDnaTranslator());
	}

	/**
	 * Utility method for debugging, writes out a table suitable for manual
	 * inspection.
	 * 
	 * @param translationTable
	 *            The number of the IUPAC translation table to write out. Check
	 *            if the table number is available using
	 *            {@link TranslatorTools#getRnaToProteinTranslatorName(int)}.
	 * @return A string representation of the translation table, or null if
	 *         the translation table is not found.
	 */
	public static String getRnaToProteinTranslationTableString(
		final int translationTable)
	{
		for (TranslationTableEntry tte : getRnaToProteinTranslationTable()) {
			if (tte.number == translationTable) {
				return tte.toString();
			}
		}
		return null;
	}

	/**
	 * Returns the name of the translation table number that can be used to
	 * instantiate a translator using {@link #getRnaToProteinTranslator(int)}.
	 * 
	 * @param translationTable
	 *            The number of the IUPAC translation table. For the list of
	 *            IUPAC standard tables see <a href=
	 *            "http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi">
	 *            http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi</a>.
	 * @return A name describing the translation table, or null if the
	 *         translation table is not found.
	 */
	public static String getRnaToProteinTranslatorName(int translationTable) {
		for (TranslationTableEntry tte : getRnaToProteinTranslationTable()) {
			if (tte.number == translationTable) {
				return tte.names[0];
			}
		}
		return null;
	}

	/**
	 * Returns the start codons for the specified IUPAC
	 * translation table. For the list of IUPAC standard tables see <a href=
	 * "http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi">http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi
	 * </a>.
	 * 
	 * @param translationTable
	 *            The number of the IUPAC translation table.
	 * @return A list of start codons or null if the translation table is not
	 *         found.
	 */
	public static List<byte[]> getRnaToProteinStartCodons(int translationTable) {
		for (TranslationTableEntry tte : getRnaToProteinTranslationTable()) {
			if (tte.number == translationTable) {
				return tte.startCodons;
			}
		}
		return null;
	}

	/**
	 * Returns a list of RNA to protein translators. Falls back to the
	 * standard table if the genetic code resource cannot be read.
	 * 
	 * @return A list of IUPAC translators.
	 */
	public static List<TranslationTableEntry> getRnaToProteinTranslationTable()
	{
		try {
			return getTranslators(RNA, PROTEIN);
		} catch (IOException e) {
			LOGGER.warn("", e);
			try {
				return Collections.unmodifiableList(readTranslators(new BufferedReader(
					new StringReader(STANDARD_CODON_TABLE)), RNA, PROTEIN,
					ProteinTranslator.CODONUSAGEMODEL_NONE));
			} catch (IOException cannotHappen) {
				throw new AssertionError();
			}
		}
	}

	/**
	 * Returns a list of reverse translators for protein to RNA. Falls back to
	 * the standard table if the genetic code resource cannot be read.
	 * 
	 * @return A list of IUPAC reverse translators.
	 */
	public static List<TranslationTableEntry> getProteinToRnaTranslationTable()
	{
		try {
			return getTranslators(PROTEIN, RNA);
		} catch (IOException e) {
			LOGGER.warn("", e);
			try {
				return Collections.unmodifiableList(readTranslators(new BufferedReader(
					new StringReader(STANDARD_CODON_TABLE)), PROTEIN, RNA,
					ProteinTranslator.CODONUSAGEMODEL_NONE));
			} catch (IOException cannotHappen) {
				throw new AssertionError();
			}
		}
	}

	private static List<TranslationTableEntry> getTranslators(
		Alphabet alphabetFrom, Alphabet alphabetTo) throws IOException
	{
		List<TranslationTableEntry> translators;
		synchronized (translatorTableEntries) {
			translators = get(translatorTableEntries, alphabetFrom, alphabetTo);
		}
		if (translators == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			URL url = loader.getResource(GENETIC_CODE_RESOURCE_URL);
			if (url == null) {
				throw new IOException("Resource not found on class path: " +
					GENETIC_CODE_RESOURCE_URL);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
				url.openStream()));
			translators = readTranslators(in, alphabetFrom, alphabetTo,
				ProteinTranslator.CODONUSAGEMODEL_NONE);
			in.close();
			if (translators != null) {
				synchronized (translatorTableEntries) {
					if (!containsKey(translatorTableEntries, alphabetFrom,
						alphabetTo))
					{
						put(translatorTableEntries, alphabetFrom, alphabetTo,
							Collections.unmodifiableList(translators));
					}
				}
			}
		}
		return translators;
	}

	private static List<TranslationTableEntry> readTranslators(
		BufferedReader in, Alphabet alphabetFrom, Alphabet alphabetTo,
		ProteinTranslator.CodonUsageModel model) throws IOException
	{
		String line = in.readLine();
		List<TranslationTableEntry> ttes = new ArrayList<TranslationTableEntry>();

		while (line != null) {
			String elements[] = line.split("\\s*\\|\\s*");
			if (elements.length >= 5) {
				TranslationTableEntry tte = new TranslationTableEntry();
				tte.number = Integer.parseInt(elements[0]);
				tte.names = elements[2].split("\\s*;\\s*");
				tte.aminos = elements[3].toCharArray();
				tte.starts = elements[4].toCharArray();

				ttes.add(tte);
			}
			line = in.readLine();
		}

		int size = 4;
		int nucleotideMapping[] = new int[] {
			3, 1, 0, 2
		};

		// For each TTE create the begin codons and translator 
		for (TranslationTableEntry tte : ttes) {
			List<byte[]> startCodons = new ArrayList<byte[]>();

			byte translationTable[][][] = new byte[size][size][size];

			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					for (int k = 0; k < size; k++) {
						int ii = i * size * size + j * size + k;
						translationTable[nucleotideMapping[i]][nucleotideMapping[j]][nucleotideMapping[k]] =
							PROTEIN.getSymbolIndex(tte.aminos[ii]);

						char start = tte.starts[ii];
						if (start == 'M') {
							startCodons.add(new byte[] {
								(byte) nucleotideMapping[i],
								(byte) nucleotideMapping[j],
								(byte) nucleotideMapping[k]
							});
						}
					}
				}
			}

			// if both are null, we do not need to create a translator
			if (alphabetFrom == null && alphabetTo == null) {
				continue;
			}

			tte.startCodons = startCodons;

			if (alphabetFrom == RNA) {
				tte.translator =
					new NucleotideTranslator(alphabetFrom, alphabetTo,
						translationTable);
			}
			else if (alphabetFrom == PROTEIN) {
				tte.translator =
					new ProteinTranslator(model, translationTable, null);
			}
			else {
				throw new IllegalArgumentException(
					"Sequence alphabet does not match Translator, should be type of RNA or PROTEIN");
			}
		}
		return ttes;
	}

	private static Translator getStandardTranslator(Alphabet alphabetFrom,
		Alphabet alphabetTo, Source<Translator> translatorSource)
	{
		Translator translator;
		synchronized (standardTranslators) {
			translator = get(standardTranslators, alphabetFrom, alphabetTo);
		}
		if (translator == null) {
			translator = translatorSource.get();
			if (translator != null) {
				synchronized (standardTranslators) {
					if (!containsKey(standardTranslators, alphabetFrom,
						alphabetTo))
					{
						put(standardTranslators, alphabetFrom, alphabetTo,
							translator);
					}
				}
			}
		}
		return translator;
	}

	private final static <K1, K2, V> boolean containsKey(Map<K1, Map<K2, V>> map,
		K1 key1, K2 key2)
	{
		Map<K2, V> m = map.get(key1);
		return m == null ? false : m.containsKey(key2);
	}

	private final static <K1, K2, V> V get(Map<K1, Map<K2, V>> map, K1 key1,
		K2 key2)
	{
		Map<K2, V> m = map.get(key1);
		return m == null ? null : m.get(key2);
	}

	private final static <K1, K2, V> V put(Map<K1, Map<K2, V>> map, K1 key1,
		K2 key2, V value)
	{
		Map<K2, V> m = map.get(key1);
		if (m == null) {
			m = new LinkedHashMap<K2, V>(1);
			map.put(key1, m);
		}
		return m.put(key2, value);
	}

	/**
	 * Transl_table constant.
	 */
	public static final String TRANSLATION_TABLE_ANNOTATION = "transl_table";
}
