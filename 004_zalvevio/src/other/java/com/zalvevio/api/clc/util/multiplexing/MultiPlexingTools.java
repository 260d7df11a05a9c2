package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlexingTools {
	public static final String NOT_BINNED = "Not grouped";

	private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
	private static final SequenceListFactory SEQUENCE_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();
	
	/**
	 * Return value : a list of demultiplexed sequences, one per read.
	 * Reads that match no barcode are reported under NOT_BINNED.
	 * 
	 * @param sequences
	 * @param sequenceCount
	 * @param tagModel
	 * @param demultiplexingNamingProtocol
	 * @param useReverseComplementIfNoMatch
	 * @param useMismatchTolerantDemultiplexing
	 * @param activity
	 * @throws InterruptedException
	 */
	public static List<DemultiplexedSequence> multiplexByTag(List<BasicSequence> sequences, int sequenceCount, 
			MultiPlexingTagListModel tagModel, MultiPlexByTagNamingProtocol demultiplexingNamingProtocol, boolean useReverseComplementIfNoMatch, 
			boolean useMismatchTolerantDemultiplexing, Activity activity) throws InterruptedException{
		
		// Extract regex from tag models to search against
		final String regex = tagModel.getRegex();
		final String mismatchRegex = tagModel.getMismatchTolerantRegex();
		final int[] tagNameGroupIdxs = tagModel.getBarcodeRegexGroupIdxs();
		final int[] sequenceGroupIdxs = tagModel.getSequenceRegexGroupIdxs();

		final MatchCheckerSingle matcher = new MatchCheckerSingle(regex, tagNameGroupIdxs, sequenceGroupIdxs);
		final MatchCheckerSingle mismatchTolerantMatcher = new MatchCheckerSingle(mismatchRegex, tagNameGroupIdxs, sequenceGroupIdxs);

		long sequencesProcessed = 0;
		final Iterator<BasicSequence> iter = sequences.iterator();
		
		final List<DemultiplexedSequence> results = new ArrayList<DemultiplexedSequence>();
		// Reads beyond sequenceCount are ignored even if the list holds more. sequenceCount is
		// also the denominator for progress.
		while (iter.hasNext() && sequencesProcessed < sequenceCount) {
			// Progress is reported and cancellation checked only every 1024 reads (counter values
			// 0, 1024, 2048, ...). A sequenceCount of zero never enters the loop, so it never
			// divides by zero.
			if((sequencesProcessed & 0x3FF) == 0) {
				activity.setProgress((double) sequencesProcessed / sequenceCount);
				activity.checkStop();
			}
			sequencesProcessed += 1;
			final BasicSequence sequence = iter.next();
			// Check Matches
			if (matcher.checkMatch(sequence)) {
				// If there is a match we add the demultiplexed sequence to the result list.
				results.add(createDemultiplexedSequence(matcher, demultiplexingNamingProtocol));
			}
			// 	If we have a match we continue.
			else if (useReverseComplementIfNoMatch && matcher.checkMatch(SEQUENCE_FACTORY.createReverseComplement(sequence))) {
				results.add(createDemultiplexedSequence(matcher, demultiplexingNamingProtocol));
			}else if (useMismatchTolerantDemultiplexing && mismatchTolerantMatcher.checkMatch(sequence)) {
				results.add(createDemultiplexedSequence(mismatchTolerantMatcher, demultiplexingNamingProtocol));
			}else if (useMismatchTolerantDemultiplexing && useReverseComplementIfNoMatch && mismatchTolerantMatcher.checkMatch(SEQUENCE_FACTORY.createReverseComplement(sequence))) {
				results.add(createDemultiplexedSequence(mismatchTolerantMatcher, demultiplexingNamingProtocol));
			}
			else{
				// If we don't find a match, we add a copy of the read under the unassigned key, so it is reported back to the user.
				results.add(new DemultiplexedSequence(NOT_BINNED, SEQUENCE_FACTORY.createBasicSequence(sequence)));
			}
		}
		return results;
	}
	/**
	 * Makes the demultiplexedSequence from the information the matcher is holding.
	 * @param matcher should be a single match matcher
	 * @param demultiplexingNamingProtocol
	 */
	private static DemultiplexedSequence createDemultiplexedSequence(MatchCheckerSingle matcher, MultiPlexByTagNamingProtocol demultiplexingNamingProtocol){
		// Must be called straight after a successful checkMatch, because the checker reuses one
		// Matcher and remembers only the last read. After a reverse-complement match, the
		// extracted sequence is cut from the reverse complement, not from the input read.
		BasicSequence seq = matcher.getSequence();
		String seqName = demultiplexingNamingProtocol.getName(matcher.getKey());
		return new DemultiplexedSequence(seqName,seq);
	}
	// return value : a list of demultiplexed read pairs, one per pair
	public static List<DemultiplexedSequence> multiplexByTagPaired(List<BasicSequence> sequences, int sequenceCount, MultiPlexingTagListModel tagModel1, MultiPlexingTagListModel tagModel2, 
			MultiPlexByTagNamingProtocol demultiplexingNamingProtocol, boolean useReverseComplementIfNoMatch, boolean useMismatchTolerantDemultiplexing, Activity activity) throws InterruptedException{
		// Extract regexes from tag models to search against
		final String regex = tagModel1.getRegex();
		final String mismatchRegex = tagModel1.getMismatchTolerantRegex();
		final int[] tagNameGroupIdxs = tagModel1.getBarcodeRegexGroupIdxs();
		final int[] sequenceGroupIdxs = tagModel1.getSequenceRegexGroupIdxs();
		final String regex2 = tagModel2.getRegex();
		final String mismatchRegex2 = tagModel2.getMismatchTolerantRegex();
		final int[] tagNameGroupIdxs2 = tagModel2.getBarcodeRegexGroupIdxs();
		final int[] sequenceGroupIdxs2 = tagModel2.getSequenceRegexGroupIdxs();
		
		final MatchCheckerPaired matcher = new MatchCheckerPaired(regex, tagNameGroupIdxs, sequenceGroupIdxs, regex2, tagNameGroupIdxs2, sequenceGroupIdxs2);
		final MatchCheckerPaired mismatchTolerantMatcher = new MatchCheckerPaired(mismatchRegex, tagNameGroupIdxs, sequenceGroupIdxs, mismatchRegex2, tagNameGroupIdxs2, sequenceGroupIdxs2);
		
		long sequencesProcessed = 0;
		final Iterator<BasicSequence> iter = sequences.iterator();
		final List<DemultiplexedSequence> demultiplexedSequenceList = new ArrayList<DemultiplexedSequence>();
		while (iter.hasNext() && sequencesProcessed < sequenceCount) {
			if((sequencesProcessed & 0x3FF) == 0) {
				activity.setProgress((double) sequencesProcessed / sequenceCount);
				activity.checkStop();
			}
			// Reads are taken two at a time, left mate then right mate, so the list must alternate
			// mates and the count reached must be even. The counter stays even, so the 0x3FF check
			// still fires every 512 pairs.
			sequencesProcessed += 2;
			final BasicSequence seqL = iter.next();
			final BasicSequence seqR = iter.next();
			// Check Matches
			if (matcher.checkMatch(seqL, seqR)) {
				// If have a match we add the sequences for that match. We return the same order as they were given as input.
				demultiplexedSequenceList.add(createDemultiplexedSequence(matcher, demultiplexingNamingProtocol));
			}
			// 	If this does not fly, we try reverse complementing and see if that works. if we have a match we continue.
			else if (useReverseComplementIfNoMatch && matcher.checkMatch(SEQUENCE_FACTORY.createReverseComplement(seqL), SEQUENCE_FACTORY.createReverseComplement(seqR))){
				demultiplexedSequenceList.add(createDemultiplexedSequence(matcher, demultiplexingNamingProtocol));
			}
			else if (useMismatchTolerantDemultiplexing && mismatchTolerantMatcher.checkMatch(seqL, seqR)) {
				demultiplexedSequenceList.add(createDemultiplexedSequence(mismatchTolerantMatcher, demultiplexingNamingProtocol));
			}else if (useMismatchTolerantDemultiplexing && useReverseComplementIfNoMatch && mismatchTolerantMatcher.checkMatch(SEQUENCE_FACTORY.createReverseComplement(seqL), SEQUENCE_FACTORY.createReverseComplement(seqR))) {
				demultiplexedSequenceList.add(createDemultiplexedSequence(mismatchTolerantMatcher, demultiplexingNamingProtocol));
			}
			else{
				// If we don't find a match, we add copies of the reads under the unassigned key, so they are reported back to the user.
				demultiplexedSequenceList.add(new DemultiplexedSequence(NOT_BINNED ,SEQUENCE_FACTORY.createBasicSequence(seqL), SEQUENCE_FACTORY.createBasicSequence(seqR)));
			}
			
		}
		return demultiplexedSequenceList;
	}
	
	private static DemultiplexedSequence createDemultiplexedSequence(MatchCheckerPaired matcher, MultiPlexByTagNamingProtocol demultiplexingNamingProtocol){
		BasicSequence seq1 = matcher.getSequence();
		BasicSequence seq2 = matcher.getSequence2();
		String seqName = demultiplexingNamingProtocol.getName(matcher.getKey());
		return new DemultiplexedSequence(seqName,seq1,seq2);
	}

	public static void addDemultiplexedSequences(Map<String, SequenceListBuilder> builders, List<DemultiplexedSequence> demultiplexedSequenceList, TemporaryObjectManager objectManager){
		for (DemultiplexedSequence seq : demultiplexedSequenceList) {
			String seqName = seq.getKey();
			// Builders are created lazily, one per distinct key, and are registered for cleanup
			// until finishBuilders takes them over.
			if (!builders.containsKey(seqName)){
				MultiPlexingTools.initializeBuilderByName(seqName, builders, objectManager);
			}
			// Mates of a pair are added one after the other to the same builder, so a paired list
			// keeps them adjacent. Null sequences, which come from models without sequence groups,
			// are skipped.
			if (seq.getSequence1() != null) {
				builders.get(seqName).addSequence(seq.getSequence1());
			}
			if (seq.getSequence2() != null) {
				builders.get(seqName).addSequence(seq.getSequence2());
			}
		}
	}
	
	private static void initializeBuilderByName(String name, Map<String, SequenceListBuilder> builders, TemporaryObjectManager objectManager){
		SequenceListBuilder builder = SEQUENCE_LIST_FACTORY.createBuilder();
		builders.put(name, builder);
		objectManager.registerCleanupable(builder);
	}
	
	public static List<SequenceList> finishBuilders(Map<String, SequenceListBuilder> builders, TemporaryObjectManager objectManager, boolean makePairedResultlist){
		// Make the sequence lists
		
		List<SequenceList> results = new ArrayList<SequenceList>(builders.size());
		// Without this, an empty unassigned list would not appear in the results.
		if (!builders.containsKey(NOT_BINNED)){ // The unassigned list is always part of the output, even if empty
			MultiPlexingTools.initializeBuilderByName(NOT_BINNED, builders, objectManager);
		}
		
		for (String name : builders.keySet()){
			SequenceListBuilder builder = builders.get(name);
			// The builder is taken off the cleanup list before finish, and the finished list is
			// registered instead while the remaining names are processed.
			objectManager.deregisterCleanupable(builder);
			SequenceList seqList = builder.finish();
			objectManager.registerClcObject(seqList);
			if (makePairedResultlist){
				PairedSequenceListTools.setPairedSequenceList(seqList);
			}
			// The rename happens inside a no-undo block, so it is not recorded as an undoable
			// edit.
			seqList.startNoUndoBlock();
			seqList.setName(name);
			seqList.endNoUndoBlock();
			results.add(seqList);
		}
			
		// All lists are released together only after every builder has finished, and from then on
		// the caller owns them. The output order follows the builders map's iteration order.
		objectManager.deregisterClcObjects(results);
		return results;
	}
	
	/**
	 * This returns true for a single sequence or an unpaired nucleotide list. Paired lists, other
	 * object types and a null array do not count.
	 */
	public static boolean inputContainsNormalReads(ClcObject[] inputs){
		if (inputs == null){
			return false;
		}
		for (int i = 0 ; i < inputs.length;i++){
			if (inputs[i] instanceof BasicSequence){
				return true;
			}else if (inputs[i] instanceof NucleotideSequenceList && !PairedSequenceListTools.isPairedSequenceList(inputs[i])){
				return true;
			}
		}
		return false;
	}	
	private static BasicSequence getSequence(Matcher matcher, BasicSequence seq, int[] seqIdx) {
		// A null result is skipped by addDemultiplexedSequences, so a model without sequence
		// groups adds no read for that match.
		if (seqIdx.length==0){ // No sequence groups given, so there is no sequence to extract
			return null;
		}
		final List<SimpleInterval> intervals = new ArrayList<SimpleInterval>(seqIdx.length);
		for (int i : seqIdx) {
			int t1 = matcher.start(i);
			int t2 = matcher.end(i);
			intervals.add(new SimpleInterval(t1, t2));
		}
		final Region region = new Region(intervals);
		return SEQUENCE_FACTORY.createSubSequence(seq, region);
	}
	
	
	private static String getKey(Matcher matcher, int[] nameIdx) {
		// We combine the match from each group with a '-' inbetween.
		if (nameIdx.length==1){
			// if we only have one match, we assume plain version
			return matcher.group(nameIdx[0]);
		}else if (nameIdx.length > 1){
			// The key format must equal the keys built in DefaultNamingProtocol: groups joined
			// with '-', for example "ACGT" and "TTGA" give "ACGT-TTGA".
			final StringBuilder ret = new StringBuilder();
			boolean first = true;
			for (int idx : nameIdx) {
				if (first) {
					first = false;
				} else {
					ret.append('-');
				}
				ret.append(matcher.group(idx));
			}
			return ret.toString();
		}
		else{
			// With no key groups, every match is reported under NOT_BINNED.
			return NOT_BINNED;
		}
	}
	
	/**
	 * Gets a key from matchers. The order is taken from the given lists.
	 * @param matcher1
	 * @param matcher2
	 * @param idxs1
	 * @param idxs2
	 */
	private static String getKey(Matcher matcher1, Matcher matcher2, int[] idxs1, int[] idxs2) {
		// Read-1 groups come before read-2 groups. This matches createNamingProtocol, which
		// appends model1 barcodes before model2 barcodes, so paired keys can find their names.
		final List<String> key = new ArrayList<String>(idxs1.length+idxs2.length);
		for (int i : idxs1){
			key.add(matcher1.group(i));
		}
		for (int i: idxs2){
			key.add(matcher2.group(i));
		}
		
		if (key.size()==1){
			// if we only have one match, we assume plain version
			return key.get(0);
		// if we have a key with more than one string, we combine the match from each group with a '-' inbetween.
		}else if (key.size() > 1){
			final StringBuilder ret = new StringBuilder();
			for (int i=0; i<key.size();i++) {
				if (i==0){
					ret.append(key.get(i));
				}
				else {
					ret.append('-');
					ret.append(key.get(i));
				}
			}
			return ret.toString();
		}
		// When no tags given, we return NOT_BINNED as the key.
		else{
			return NOT_BINNED;
		}
	}
	
	
	public static MultiPlexByTagNamingProtocol createDefaultNamingProtocol(final List<Pair<List<String>, String>> mapping){
		return new MultiPlexingTools.DefaultNamingProtocol(mapping);
	}

	
	/**
	 * The naming protocol used gives no names, it just uses "Barcode : sequence".
	 */
	public static MultiPlexByTagNamingProtocol createDefaultNamingProtocol(){
		return new MultiPlexingTools.MultiPlexByTagNamingProtocol(){
			@Override
			public String getName(String key) {
				// The key is shown unchanged, for example "Barcode : ACGT-TTGA".
				return "Barcode : " + key;
			}
		};
	}
	
	private static class MatchCheckerSingle{
		protected final Matcher matcher;
		protected final int[] keyGroupIdxs;
		protected final int[] sequenceGroupIdxs;
		
		private BasicSequence lastSequence = null;
		private String lastSequenceAsString = null;

		public MatchCheckerSingle(String regex, int[] keyGroupIdxs, int[] sequenceGroupIdxs){
			// Each pattern is compiled once, and the Matcher is reset for every read. This makes a
			// checker stateful, so it must not be shared between concurrent calls.
			this.matcher = Pattern.compile(regex).matcher("");
			this.keyGroupIdxs = keyGroupIdxs;
			this.sequenceGroupIdxs = sequenceGroupIdxs;
		}
	
		public boolean checkMatch(BasicSequence seq) {
			// the upper-cased read is kept for the matcher
			this.lastSequenceAsString = seq.getString().toUpperCase();
			this.lastSequence = seq;
			matcher.reset(this.lastSequenceAsString);
			return matcher.matches();
		}

		public String getKey(){
			return MultiPlexingTools.getKey(matcher, keyGroupIdxs);
		}
		
		public BasicSequence getSequence(){
			return MultiPlexingTools.getSequence(matcher, lastSequence, sequenceGroupIdxs);
		}
	}
	private static final class MatchCheckerPaired extends MatchCheckerSingle{
		private final Matcher matcher2;
		private final int[] keyGroupIdxs2;
		private final int[] sequenceGroupIdxs2;

		private  BasicSequence lastSequence2 = null;
		private String lastSequence2AsString = null;

		public MatchCheckerPaired(String regex, int[] keyGroupIdxs, int[] sequenceGroupIdxs, String regex2, int[] keyGroupIdxs2, int[] sequenceGroupIdxs2) {
			super(regex, keyGroupIdxs, sequenceGroupIdxs);
			this.matcher2 = Pattern.compile(regex2).matcher("");
			this.keyGroupIdxs2 = keyGroupIdxs2;
			this.sequenceGroupIdxs2 = sequenceGroupIdxs2;
		}
		
		public boolean checkMatch(BasicSequence seq1, BasicSequence seq2){
			boolean match1 = super.checkMatch(seq1); 
			// If read 1 fails, matcher2 is not reset and still holds the previous pair. getKey and
			// getSequence2 are only meaningful after a true result.
			if (!match1){
				return false;
			}
			this.lastSequence2AsString = seq2.getString().toUpperCase();
			this.lastSequence2 = seq2;
			matcher2.reset(this.lastSequence2AsString);
			return match1 && matcher2.matches();
		}
		@Override
		public String getKey(){
			return MultiPlexingTools.getKey(matcher, matcher2, keyGroupIdxs, keyGroupIdxs2);
		}
		public BasicSequence getSequence2(){
			return MultiPlexingTools.getSequence(matcher2, lastSequence2, sequenceGroupIdxs2);
		}
	}
	private static final class DefaultNamingProtocol implements MultiPlexByTagNamingProtocol {
		Map<String, String> mapping = new HashMap<String, String>();
		
		@Override
		public String toString() {
			return "DefaultNamingProtocol [mapping=" + mapping + "]";
		}
		/**
		 * Each barcode list is upper-cased and joined with '-', so (["acgt","ttga"], "S1") maps
		 * "ACGT-TTGA" to "S1". If two pairs give the same joined key, the later pair's name
		 * replaces the earlier one.
		 */
		public DefaultNamingProtocol(List<Pair<List<String>, String>> mapping){
			StringBuilder sb = new StringBuilder();
			for (Pair<List<String>, String> pair : mapping){
				sb.setLength(0);
				for (String s : pair.left()){
					if (sb.length() > 0){
						sb.append('-');
					}
					sb.append(s.toUpperCase());
				}
				this.mapping.put(sb.toString(), pair.right());
			}
		}
		
		@Override
		public String getName(String key) {
			final String simpleKey = key.toUpperCase();
			String toReturn = mapping.get(simpleKey);
			if (toReturn != null) {
				return toReturn;
			}
			else{
				// make the closest match
				// if a tag sequence is compatible with the key (no conflicting residues), its name is used
				// otherwise the tag with the fewest conflicts is used, unless several share the minimum,
				// in which case the read is not grouped.
				for (Map.Entry<String, String> entry : mapping.entrySet()){
					// The first compatible entry found in HashMap iteration order is returned, so
					// if several tags are compatible, which name wins depends on that order.
					if (SequenceTools.areResiduesCompatible(key, entry.getKey(), AlphabetTools.getDnaAlphabet())){
						return entry.getValue();
					}
				}
				// didn't find a compatible tag sequence, so we find the one with the minimum conflicts.
				int minConflicts = Integer.MAX_VALUE;
				String minConflictName = "";
				// A tie at the current minimum clears uniqueness, and a later, strictly lower
				// count sets it again. Counts 2,1,1 give NOT_BINNED, and 1,1,0 give the third
				// name. An empty mapping also gives NOT_BINNED.
				boolean uniqueMin = false;
				for (Map.Entry<String, String> entry : mapping.entrySet()){
					int i = SequenceTools.numberOfIncompatibleResidues(key, entry.getKey(), AlphabetTools.getDnaAlphabet());
					if (i < minConflicts){
						minConflicts = i;
						minConflictName = entry.getValue();
						uniqueMin = true;
					}else if (i == minConflicts){
						uniqueMin = false;
					}
				}
				if (uniqueMin){
					return minConflictName;
				}else{
					return NOT_BINNED;
				}
			}
		}
	}
	public static MultiPlexByTagNamingProtocol createNamingProtocol(MultiPlexingTagListModel model) {
		return createNamingProtocol(model, null);
	}

	public static MultiPlexByTagNamingProtocol createNamingProtocol( MultiPlexingTagListModel model1, MultiPlexingTagListModel model2) {
		// collect all names from both (first names preferred)
		Set<String> models = new LinkedHashSet<String>(model1.getNames());
		if (model2 != null) {
			models.addAll(model2.getNames());
		}
		
		List<String> names = new ArrayList<String>(models);
		
		List<Pair<List<String>, String>> mapping = new ArrayList<Pair<List<String>, String>>(names.size());
		// nameIdx indexes every barcode list of both models. Each list must therefore have an
		// entry at every position of the merged name list, including names that only model2
		// contributes.
		for (int nameIdx = 0; nameIdx < names.size(); nameIdx++) {
			List<String> r = new ArrayList<String>();
			// collect the barcodes from model1
			for (int i = 0; i < model1.getBarcodesCount(); i++) {
				r.add(model1.getBarcode(i).get(nameIdx));
			}
			// collect the barcodes from model2
			if (model2 != null) {
				for (int i = 0; i < model2.getBarcodesCount(); i++) {
					r.add(model2.getBarcode(i).get(nameIdx));
				}
			}
			// we now have a merged list of barcodes
			mapping.add(Pair.of(r, names.get(nameIdx)));
		}
		return new MultiPlexingTools.DefaultNamingProtocol(mapping);
	}
	
	public static interface MultiPlexByTagNamingProtocol{
		public String getName(String key);
	}

	private static InterruptedException rethrowable(InterruptedException e) {
		return e;
	}
}
