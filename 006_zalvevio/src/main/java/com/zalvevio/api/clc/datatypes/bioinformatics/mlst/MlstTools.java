package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Static helpers for MLST typing: matching a query sequence to a scheme's alleles, picking the
 * best allele alignments, and merging one scheme into another.
 */
public class MlstTools {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MlstTools");

	/**
	 * Determines a {@link AlleleProfile} in the supplied {@link MlstScheme} at the specified gene.
	 * This is done by comparing the specified {@link Sequence} against the sequences with the gene in the {@link MlstScheme}.
	 * If no exact match is found, a profile is built from the sequence and the lengths of the scheme sequences.
	 *
	 * @param scheme The {@link MlstScheme} containing the sequences to match.
	 * @param sequence The sequence to be tested.
	 * @param gene The gene whose alleles are compared.
	 * @return The allele profile.
	 */
	private static AlleleProfile getAlleleProfile(MlstScheme scheme, Sequence sequence, String gene) {
		// The gene's allele list must be a SequenceList, as the cast requires.
		SequenceList list = (SequenceList) scheme.getAlleles().get(gene);
		// Sorted and without duplicates, so each distinct allele length is kept once. It holds
		// only the alleles scanned before an exact match.
		SortedSet<Integer> lengths = new TreeSet<>();
		MovableSequenceIterator iter = list.getSequenceIterator();
		while(iter.hasNext()) {
			Sequence schemeSeq = iter.next();
			// The first exact match wins, and no lengths are needed then.
			if(isSequenceEqual(schemeSeq, sequence))
				return new AlleleProfile(scheme.getAllelicType(gene, schemeSeq)); // we have an exact match
			lengths.add(schemeSeq.getLength());
		}
		// No allele is identical, so the profile carries the query and the allele lengths seen,
		// e.g. {450, 453}.
		return new AlleleProfile(sequence, lengths);
	}

	/**
	 * Determines a {@link AlleleProfile}, using the {@link MlstScheme}, the instance Id and from a specified starting allele profile.
	 * @param scheme	The {@link MlstScheme} containing the sequences to match.
	 * @param lastAlleleProfile The variable is provided as guidance to compare against a specified gene in a {@link MlstScheme} at first.
	 * If no match is found, it will scan through the remaining alleles to find a possible exact match.
	 * @return	Returns {@link AlleleProfile} at a specified gene.
	 */
	public static AlleleProfile getAlleleProfile(MlstScheme scheme, Sequence sequence, String gene, AlleleProfile lastAlleleProfile) {
		// An allele number of -1 gives no hint, so a missing or unnumbered profile goes straight
		// to the full scan.
		if(lastAlleleProfile != null && lastAlleleProfile.getAlleleNumber() != -1){
			// Each entry holds the sequence id at [0] and the allele number as text at [1].
			List<String[]> list =  scheme.getAllelicTypes(gene);
			for (String[] array : list) {
				try {
					if(Integer.parseInt(array[1]) != lastAlleleProfile.getAlleleNumber())
						continue;
					String seqId = array[0];
					// The cache key is the scheme id followed directly by the sequence id, e.g.
					// "s1" and "7" give "s17".
					ClcObject cached = UsageCache.getInstance().getCached(scheme.getId()+seqId);
					if(! (cached instanceof Sequence))
						continue; // the referenced sequence isn't cached
					if ( isSequenceEqual(sequence, (Sequence) cached) )
						return lastAlleleProfile;
				}
				catch(NumberFormatException e) {
					// A non-numeric allele number skips only that entry, and the loop goes on.
					LOGGER.warn("",e);
				}
			}
		}

		// The hint is missing or unconfirmed, so every allele of the gene is scanned.
		return getAlleleProfile(scheme, sequence, gene);
	}

	/**
	 * Compares whether two sequences are equal, residue by residue.
	 *
	 * @param seq1 The first sequence to compare.
	 * @param seq2 The second sequence to compare.
	 * @return Whether the two sequences are equal.
	 */
	private static boolean isSequenceEqual(Sequence seq1, Sequence seq2) {
		// Sequences of different lengths never match. This check also lets the loop below assume
		// both iterators end together.
		if(seq1.getLength() != seq2.getLength())
			return false;
		MovableByteIterator iter1 = seq1.getResidueIterator();
		MovableByteIterator iter2 = seq2.getResidueIterator();
		while(iter1.hasNext() && iter2.hasNext()) {
			// Residues are compared as raw bytes, with no case folding.
			if(iter1.next() != iter2.next())
				return false;
		}
		return true;
	}

	/**
	 * Finds out of a list of alignments, which one(s) are the best for determining allele profiles.
	 *
	 * @param alignments The alignments to find the best alignment(s) out of.
	 * @param measurer The measurer to use progress monitoring on.
	 * @return The list of alignments that are the best, or null if stopped.
	 */
	public static List<Alignment> getBestAlignments(List<Alignment> alignments, Activity measurer) {
		final List<Alignment> bestAlignments = new ArrayList<>();
		// Starting at 0 means alignments with zero identities still tie and are kept.
		int maxIdentitiesSeen = 0;

		// With one alignment or none, progress is shown as indeterminate instead of in steps.
		if(measurer != null && alignments.size() <= 1) {
			measurer.setProgress(Double.NaN);
		}
		// Progress per alignment, e.g. 4 alignments give 0.25 each. An empty list gives Infinity,
		// but the loop never uses it then.
		final double step = 1.0 / alignments.size();
		double progress = 0;
		// determine the best alignment(s)
		for(final Alignment alignment : alignments) {
			// Identities are counted between the alignment's first two sequences.
			final int ids = AlignmentTools.numIdentities(alignment, 0, 1);
			// Ties are all kept, so several alignments can be returned.
			if(ids == maxIdentitiesSeen) {
				// current alignment parity with best seen
				bestAlignments.add(alignment);
			} else if(ids > maxIdentitiesSeen) {
				// current alignment is better than last seen
				bestAlignments.clear();
				bestAlignments.add(alignment);
				maxIdentitiesSeen = ids;
			}

			if(measurer != null) {
				if(alignments.size() > 1) {
					progress += step;
					measurer.setProgress(progress);
				}
				if(measurer.shouldStop()) {
					// Null tells a stopped run apart from an empty result.
					return null;
				}
			}
		}
		// finished calculating best alignments
		return bestAlignments;
	}

	/**
	 * Returns list of alignments, from a {@link MlstScheme} gene alleles to the specified sequence.
	 * @param scheme The {@link MlstScheme} scheme to read alleles from.
	 * @param gene The gene specify which of the scheme alleles.
	 * @param sequence The query sequence to align against.
	 * @param measurer Progress is reported to this measurer.
	 * @return	List of {@link Alignment}.
	 */
	public static List<Alignment> getAlleleAlignments(MlstScheme scheme, Sequence sequence, String gene, Activity measurer) throws AlgoException, InterruptedException {

		final List<Alignment> alignments = new ArrayList<>();
		final SequenceList list = (SequenceList) scheme.getAlleles().get(gene);
		// One algorithm and one parameter set are reused for every allele of the gene.
		Algo algorithm = AlignmentAlgoFacade.getInstance().createAlignmentAlgo(WorkbenchManager.getSharedInstance());
		AlgoParameters parameters = algorithm.createNewDefaultParameterObject();
		Collection<Key<?>> allKeys = Keys.getAllKeys(algorithm, parameters);

		// The thread count is set to the processor count only when it has no value, so an explicit
		// setting is kept.
		for(Key<?> key : allKeys) {
			if (key.getKey().equals("resources-key-available-threads")) {
				Parameter<Integer> integerParameter = parameters.getIntegerParameter(key.getUniqueKey());
				if(integerParameter.getValue() == null) {
					integerParameter.setValue(Platform.getMaxProcessorCount());
				}
			}
		}
		algorithm.setParameters(parameters);

		// As in getBestAlignments, one allele or none gives indeterminate progress.
		if(measurer != null && list.size() <= 1) {
			measurer.setProgress(Double.NaN);
		}
		final double step = 1.0 / list.size();
		double progress = 0;
		MovableSequenceIterator iter = list.getSequenceIterator();
		while(iter.hasNext()) {

			Sequence schemeSeq = iter.next();
			Sequence schemeSequence = (Sequence) schemeSeq.createObject();
			Sequence testSequence = (Sequence) sequence.createObject();
			// Each allele is aligned with the query, giving one alignment per allele in list
			// order.
			algorithm.setInputObjectsIteratorProvider(KnownEndIteratorProvider.of(
					schemeSequence, testSequence));

			// A fresh handler per allele keeps each run's output apart.
			CollectingOutputHandler handler = new CollectingOutputHandler();
			try {
				algorithm.calculate(handler, null);
			} catch (AlgoException e) {
				LOGGER.error("", e );
			}
			// Only the first output object is kept as the allele's alignment.
			Alignment mainAlignment = (Alignment)handler.getOutputObjects().get(0);
			alignments.add(mainAlignment);
			if(measurer != null) {
				if(list.size() > 1) {
					progress += step;
					measurer.setProgress(progress);
				}
				measurer.checkStop();
			}
		}
		return alignments;
	}

	/**
	 * Generates a new MlstScheme by adding the scheme into the mainScheme.
	 * The parameters cannot be null.
	 *
	 * @param mainScheme MlstScheme to merge into.
	 * @param scheme Scheme to add to the MlstScheme.
	 * @throws NullPointerException On null input parameters.
	 * @return merged scheme if the genes are equal, else null.
	 */
	public static MlstScheme getMergedScheme(MlstScheme mainScheme, MlstScheme scheme){
		// Both schemes must hold the same gene names, in any order, or no merge is done.
		if(!checkEquality(mainScheme.getGenes(), scheme.getGenes()))
			return null;
		final MlstScheme mainSchemeTemp = (MlstScheme)mainScheme.createObject();
		final MlstScheme schemeTemp = (MlstScheme)scheme.createObject();
		// Order matters. Matching scheme alleles first take main's allele numbers, then the
		// remaining ones are added and may be renumbered, and only then are profiles merged in
		// main's numbering.
		final Map<String, boolean[]> seqsInScheme = makeTempConsistentToMain(mainSchemeTemp, schemeTemp);
		addSeqsToMain(mainSchemeTemp, seqsInScheme, scheme, schemeTemp);
		addProfilesToMain(mainSchemeTemp, schemeTemp.getProfile());
		return mainSchemeTemp;
	}

	/**
	 * Helper method that takes into account the denotation order when adding profiles.
	 * Profiles that are new are added as new sequence types to the main scheme profile.
	 * If a profile has the same gene alleles as a main profile, the extra columns of the main profile are filled from it.
	 *
	 * @param mainScheme MlstScheme to merge into.
	 * @param profile Profile to add to the profiles table in the Main Scheme.
	 */
	protected static void addProfilesToMain(MlstScheme mainScheme, Profile profile){
		Set<Integer> schemeSTs  = profile.getAllSequenceTypes();
		Set<Integer> mainSchemeSTs = mainScheme.getProfile().getAllSequenceTypes();
		String[] schemeDenotation = profile.getDenotation();
		// Main's denotation keeps its order, and the scheme's extra columns are appended after it.
		String[] newDenotation = getMergedDenotation(mainScheme.getProfile().getDenotation(),schemeDenotation,mainScheme.getGenes().length);
		mainScheme.getProfile().setDenotation(newDenotation);
		Iterator<Integer> stIter = schemeSTs.iterator();
		while(stIter.hasNext()){
			Integer schemeST = stIter.next();
			String[] schemeContent = profile.getProfileContent(schemeST);
			boolean add = true;
			boolean modify = false;
			Integer seqtype = null;
			// A scheme ST is skipped when some main ST has identical content. If only the gene
			// columns match, the last such main ST gets its extra columns filled.
			for(Integer mainST : mainSchemeSTs){
				String[] mainContent = mainScheme.getProfile().getProfileContent(mainST);
				if (Arrays.equals(mainContent, schemeContent)){
					add = false;
					continue;
				}else if(areGenesContentEqual(mainContent, schemeContent, mainScheme.getGenes().length)){
					modify = true;
					seqtype = mainST;
				}
			}
			if(add && !modify ) {
				//PROFILES ARE DIFFERENT, ST IS NEW, ADDED IN MAIN SCHEME ***
				String[] newContent = new String[mainScheme.getProfile().getDenotation().length];

				for(int i = 0; i < schemeContent.length; i++){ // until all alleles of the profile are added to the ST
					String content = schemeContent[i];
					String schemeDeno = schemeDenotation [i];
					List<String> mainDenotation = Arrays.asList(mainScheme.getProfile().getDenotation());
					int pos = mainDenotation.indexOf(schemeDeno);
					if(pos != -1)
						newContent[pos] = content;
				}
				// The scheme's own ST number is not passed on here.
				mainScheme.addNewSequenceType(newContent);
			}else if(add && modify)
				if(seqtype != null) {
					String[] main = mainScheme.getProfile().getProfileContent(seqtype);
					// Only the columns after the gene columns are overwritten. Gene alleles stay
					// as main has them.
					for(int i = mainScheme.getGenes().length; i < main.length; i++){
						String entry = mainScheme.getProfile().getDenotation()[i];
						Integer schemePos = profile.getDenotationPosition(entry);
						if(schemePos != -1){
							main[i] = schemeContent[schemePos];
						}
					}
				}
		}
	}

	/**
	 * Helper method, it compares only the gene alleles of the profiles
	 */
	private static boolean areGenesContentEqual(String[] content1, String[] content2, final int genesCount){
		// Only the first genesCount entries are compared, and both arrays must hold at least that
		// many.
		String[] genes1 = new String[genesCount];
		String[] genes2 = new String[genesCount];
		for(int i=0; i < genesCount; i++){
			genes1[i] = content1[i];
			genes2[i] = content2[i];
		}
		return Arrays.equals(genes1, genes2);
	}

	/**
	 * Helper method, implementing denotation name handling
	 */
	protected static String[] getMergedDenotation(final String[] mainDenotation, final String[] denotation, final int geneCount) {
		// The result starts as a copy of main's denotation. Only the scheme's columns after
		// geneCount are merged, since the gene columns already agree.
		List<String> newDenotation  = new ArrayList<String>();
		int multiple;
		for(int i=0; i < mainDenotation.length; i++)
			newDenotation.add(mainDenotation[i]);
		for(int i=geneCount; i < denotation.length; i++){
			multiple = hasPartlyEntry(newDenotation.toArray(new String[newDenotation.size()]), denotation[i]);
			if( !newDenotation.contains( denotation[i]) && (multiple == -1) )
				newDenotation.add(denotation[i]);
			else if(newDenotation.contains(denotation[i])){
				// On an exact clash, main's column gets "_1" and the scheme's "_2", e.g. "source"
				// becomes "source_1" and "source_2". The passed-in denotation is changed in place,
				// so later lookups by name use the new names.
				int index = newDenotation.indexOf(denotation[i]);
				newDenotation.set(index,denotation[i]+"_1");
				denotation[i] = denotation[i]+"_2";
				newDenotation.add(denotation[i]);
			}else if(multiple != -1){
				// For a case-insensitive or numbered match, the existing entry's trailing number
				// sets the count. For example, existing "source_2" and a new "source" give
				// "source_3", while an unnumbered "Source" becomes "Source_1" and the new entry
				// "source_2".
				String entry = newDenotation.get(multiple);
				String[] split = entry.split("[0-9]*$");
				int number = 0;
				if(split.length == 1){
					// The prefix is used here as a regular expression.
					String[] splitTemp = entry.split(split[0]);
					if(splitTemp.length > 1)
						number = Integer.parseInt(splitTemp[1]);
					else
						number = 1;
				}
				String[] split2 = denotation[i].split("_[0-9]*$");
				String[] split3 = newDenotation.get(multiple).split("_[0-9]*$");
				denotation[i] = split2[0]+"_"+(number+1);
				newDenotation.set(multiple,split3[0]+"_"+number);
				newDenotation.add(denotation[i]);
			}
		}
		return newDenotation.toArray(new String[newDenotation.size()]);

	}

	/**
	 * Helper method, finds the last denotation entry that matches the test entry, ignoring case and a numbered suffix.
	 * @return the position of the entry, or -1 if there is none.
	 */
	protected static int hasPartlyEntry(final String[] denotation, final String test){
		// The scan runs from the end, so the last matching entry wins. The test text is used as a
		// regular expression, so its special characters act as regex syntax.
		final String toLowerTest = test.toLowerCase();
		for(int i = denotation.length-1; i >= 0;i--){
			final String toLowerDenotation = denotation[i].toLowerCase();
			final String[] toLowerTestSplit = toLowerTest.split("_[0-9]*$");
			// A match is the test plus an optional "_" and digits, the test alone, or the test
			// with its numbered suffix stripped.
			if(Pattern.matches(toLowerTest+"_[0-9]*$",toLowerDenotation)){
				return i;
			} else if(Pattern.matches(toLowerTest,toLowerDenotation)){
				return i;
			} else if(toLowerTestSplit.length == 1)
				if(Pattern.matches(toLowerTestSplit[0],toLowerDenotation))
					return i;
		}

		// no match -1
		return -1;
	}

	/**
	 * Helper method. Only allelic types that don't exists in the main will be added.
	 */
	protected static void addSeqsToMain(MlstScheme mainScheme, Map<String, boolean[]> flags, MlstScheme scheme, MlstScheme schemeTemp){
		// A true flag at i means schemeTemp's allele i has no equal sequence in main and must be
		// added.
		Iterator<String> iter = flags.keySet().iterator();
		while(iter.hasNext()){
			String gene = iter.next();
			boolean[] adding = flags.get(gene);
			for(int i=0; i < adding.length; i++){
				if(true == adding[i]){
					Sequence seq = schemeTemp.getSequences(gene).getSequence(i);
					int oldAT = schemeTemp.getAllelicType(gene, seq);
					Sequence seqAdded = mainScheme.addSequencesToGene(new Sequence[] {seq},gene )[0];
					// Main may give the added sequence a different allele number than it had in
					// schemeTemp.
					int newAT = mainScheme.getAllelicType(gene,seqAdded);
					if(oldAT != newAT){
						Profile schemeTempProf = schemeTemp.getProfile();
						Profile schemeProf = scheme.getProfile();
						// Rows are chosen by the value in scheme's profile, and the new number is
						// written into schemeTemp's profile.
						Set<Integer> schemeSTs = schemeProf.getAllSequenceTypes();
						Iterator<Integer> stIter = schemeSTs.iterator();
						while(stIter.hasNext()){
							Integer schemeST = stIter.next();
							if( schemeProf.getProfileContent(gene,schemeST).compareTo( String.valueOf(oldAT) ) == 0)
								schemeTempProf.changeEntry(gene, schemeST, String.valueOf(newAT));
						}
					}
				}
			}//for i
		}//while
	}

	/**
	 * Helper method. Changes the profiles in the schemeTemp according to the gene allele numbers in
	 * the MainScheme.
	 * @return a map, that indicate which of what sequences from the schemeTemp aren't in the mainScheme thus, have to be added.
	 * @throws NumberFormatException
	 */
	protected static Map<String,boolean[]> makeTempConsistentToMain(MlstScheme mainScheme, MlstScheme schemeTemp) throws NumberFormatException{
		Map<String,boolean[]> schemeSeq = new HashMap<String,boolean[]> ();
		// Genes are taken from main, so schemeTemp must hold the same genes, which getMergedScheme
		// checks first.
		Iterator<String> iter = mainScheme.getAlleles().keySet().iterator();
		while(iter.hasNext()){
			String gene = iter.next();
			SequenceList mainList = mainScheme.getSequences(gene);
			SequenceList list = schemeTemp.getSequences(gene);
			boolean[] adding = new boolean[ list.size() ];
			// Every allele starts flagged for adding. The flag is cleared when main holds the same
			// residues, ignoring case.
			Arrays.fill(adding, true);
			MovableSequenceIterator seqIter = mainList.getSequenceIterator();
			while(seqIter.hasNext()){
				Sequence mainSeq = seqIter.next();
				for(int i=0, n = list.size(); i < n; i++){
					Sequence seq = list.getSequence(i);
					if(mainSeq.getString().equalsIgnoreCase(seq.getString())){
						adding[i] = false;
						// The matching scheme allele takes main's allele number, so profiles can
						// be compared directly.
						int schemeTempAT = mainScheme.getAllelicType(gene, mainSeq);
						schemeTemp.changeAlleleType(gene, seq,schemeTempAT);
					}
				}// i
				// The map entry is written only inside this loop. A gene with no alleles in main
				// gets no entry, and none of its scheme alleles are added.
				schemeSeq.put(gene, adding);
			}//while seqs
		}//while genes
		return schemeSeq;
	}

	/**
	 * checks two String arrays if they are equal.
	 *
	 * @return false, if the one is null, the other is not. True, if both are null, otherwise their content is checked.
	 */
	public static boolean checkEquality(String[] s, String[] b){

		// One array null and the other not gives false, and both null gives true.
		if(( null != s && null == b) || (null == s && null != b) )
			return false;
		else if(s == null && b == null)
			return true;

		if(s.length != b.length)
			return false;

		// Order does not matter: each entry of s must occur somewhere in b, e.g. {a,b} equals
		// {b,a}. The comparison is case-sensitive.
		for(int i=0; i < s.length; i++){
			String sSub = s[i];
			for(int j = 0; j < b.length; j++){
				String bSub = b[j];
				if(sSub.compareTo(bSub) == 0){
					break;
				}else if (j == b.length-1){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True only when the gene counts agree and every scheme gene has a position in the list.
	 */
	public  static boolean canSchemeEvaluateIsolate(IsolateClcObjectsList list, MlstScheme scheme){
		String[] genesScheme = scheme.getGenes();
		if(genesScheme.length != list.getGeneCount())
			return false;
		for (int i = 0; i < genesScheme.length; i++) {
			int pos = list.getGenePosition(genesScheme[i]);
			if(pos == -1)
				return false;
		}
		return true;
	}


	/**
	 * Helper method to remove nullpointers in sequence arrays.
	 * @return a sequence array with the non-null values.
	 */
	public static NucleotideSequence[] removeNull(NucleotideSequence[] array){
		// An empty array is returned as it is, not copied.
		if (array.length == 0) return array;
		List<NucleotideSequence> newArray = new ArrayList<NucleotideSequence>();
		for (int i = 0; i < array.length; i++) {
			if(null != array[i])
				newArray.add(array[i]);
		}
		return newArray.toArray( new NucleotideSequence[newArray.size()] );
	}

}
