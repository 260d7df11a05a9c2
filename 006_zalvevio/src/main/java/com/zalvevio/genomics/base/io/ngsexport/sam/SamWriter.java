/*
 * Writes the read mappings held by SamWritable sources to SAM, BAM or CRAM output through htsjdk.
 * Every public write overload ends in the six-argument write. It builds a header (program record,
 * read groups, and a sequence dictionary with one entry per writable) and picks an htsjdk writer
 * from the settings type. It then sums match counts as the progress total, streams records through
 * writeReads, closes the writer and returns warning messages. writeReads turns each match into one
 * or two SAMRecords, joins split mates found within the same reference, unmaps reads that run past
 * the reference end when required, and computes NM and MD tags by walking each alignment column by
 * column.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.util.iterator.CombinedBulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import htsjdk.samtools.BAMFileWriter;
import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.CRAMFileWriter;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTextWriter;
import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Holds static members only; all per-export state lives in the settings object and in locals
 * passed between the helpers.
 */
public final class SamWriter {
	public static final Type DEFAULT_TYPE = Type.SAM;
	public static final boolean DEFAULT_CIRCULAR_WRAP_UNMAPPED = true;

	/**
	 * Read names shorter than this get a numeric suffix in checkReadName, and names longer than
	 * MAX_NAME_LENGTH are cut to that length.
	 */
	private static final int MIN_NAME_LENGTH = 8;
	private static final int MAX_NAME_LENGTH = 254;


	public static enum Type {
		SAM,
		BAM,
		CRAM,
	}

	/**
	 * Fluent settings holder; create() starts from DEFAULT_TYPE and
	 * DEFAULT_CIRCULAR_WRAP_UNMAPPED, and each setter returns this so calls can be chained.
	 */
	public static class SamWriterSettings {
		private Type type = DEFAULT_TYPE;
		private boolean circularWrapUnmapped = DEFAULT_CIRCULAR_WRAP_UNMAPPED;

		public SamWriterSettings type(Type type) {
			this.type = type;
			return this;
		}

		/**
		 * When true, reads that run past the end of a circular reference are written as unmapped;
		 * when false they keep their position and NM/MD are computed across the origin.
		 */
		public SamWriterSettings circularWrapUnmapped(boolean circularWrapUnmapped) {
			this.circularWrapUnmapped = circularWrapUnmapped;
			return this;
		}

		public Type getType() {
			return type;
		}

		public boolean isCircularWrapUnmapped() {
			return circularWrapUnmapped;
		}

		public static SamWriterSettings create() {
			return new SamWriterSettings();
		}
	}


	public static List<String> write(File file, List<AssemblySequenceClusterSource> clusters, SamWriterSettings settings, Activity act) throws InterruptedException, FileNotFoundException {
		return write(file, SamWritables.createIterable(clusters), settings, act);
	}

	public static List<String> write(File file, AssemblySequenceCluster cluster, SamWriterSettings settings, Activity act) throws InterruptedException, FileNotFoundException {
		return write(file, SamWritables.createIterableFromCluster(cluster), settings, act);
	}

	/**
	 * The file is opened here, so a path that cannot be opened fails with FileNotFoundException
	 * before any header work is done.
	 */
	private static List<String> write(File file, Iterable<SamWritable> writableIterable, SamWriterSettings settings, Activity act) throws InterruptedException, FileNotFoundException{
		FileOutputStream os = new FileOutputStream(file);
		return write(os, writableIterable, settings, act);
	}

	/**
	 * No index stream is requested, so BAM output gets no injected indexer and CRAM output gets a
	 * null index stream.
	 */
	public static List<String> write(OutputStream os, Iterable<SamWritable> writableIterable, SamWriterSettings settings, Activity act) throws InterruptedException {
		return write(os, Optional.empty(), writableIterable, settings, act);
	}

	/**
	 * Passes a null reference source, so a CRAM type reaching the main write throws
	 * IllegalStateException.
	 */
	public static List<String> write(OutputStream os, Optional<OutputStream> indexOs, Iterable<SamWritable> writableIterable, SamWriterSettings settings, Activity act) throws InterruptedException {
		return write(os, indexOs, writableIterable, settings, null, act);
	}

	/**
	 * The input is traversed four times: for read groups, for the dictionary, to count matches and
	 * to write records.
	 */
	public static List<String> write(OutputStream os, Optional<OutputStream> indexOs, Iterable<SamWritable> writableIterable, SamWriterSettings settings, ReferenceSource refSource, Activity act) throws InterruptedException {
		SamWritables writables = new SamWritables(writableIterable);

		SAMFileWriter samWriter = null;
		SAMFileHeader header = getHeader(writables);
		// Each writer is built with presorted set to false, so htsjdk sorts records by coordinate
		// itself and writeReads may emit them in any order.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		Type type = settings.getType();
		if(type == Type.SAM) {
			SAMTextWriter textWriter = new SAMTextWriter(os);
			textWriter.setSortOrder(header.getSortOrder(), false);
			textWriter.setHeader(header);
			samWriter = textWriter;
		} else if(type == Type.CRAM) {
			// CRAM stores bases relative to the reference, so a reference source is required
			// before the writer can be created.
			if(refSource == null) {
				throw new IllegalStateException("Reference source is missing, so cannot export to CRAM.");
			}
			// A missing index stream becomes null, which tells the CRAM writer not to write an
			// index.
			OutputStream idxOs = (indexOs.isPresent() ? indexOs.get() : null);
			samWriter = new CRAMFileWriter(os, idxOs, false, refSource, header, "ExportCramFile");
		} else {
			SAMFileWriterFactory factory = new SAMFileWriterFactory();
			if(indexOs.isPresent()) {
				factory.setCreateIndex(true);
			}
			samWriter = factory.makeBAMWriter(header, false, os);
			// The indexer is injected only after the BAM writer exists, because the field it
			// replaces belongs to that writer instance.
			if(indexOs.isPresent()) {
				setIndexer(samWriter, header, indexOs);
			}
		}

		// Writables without a match list add nothing; a total of zero makes setProgress skip
		// progress reports but still check for stop requests.
		long count = 0L;
		for(SamWritable sw : writableIterable) {
			if(sw.getMatchList() != null) {
				count += sw.getMatchList().getMatchCount();
			}
		}
		writeReads(samWriter, writables.getIterator(), settings, act, count);
		// Closing flushes the sorted records and finishes any index; messages are gathered only
		// after all records are written.
		samWriter.close();

		List<String> msgs = new ArrayList<>();
		if(writables.hasDuplicateNames()){
			String duplicateNames = writables.getDuplicateNames();
			msgs.add("Not all mappings could be exported, because they have duplicate names (" + duplicateNames + ")");
		}
		if(writables.haveToRenameReference()){
			msgs.add(getRenameReferenceWarning(type));
		}
		return msgs;
	}

	public static String getRenameReferenceWarning(Type type){
		return "During export of the " + getTypeString(type) + " file, reference sequence(s) were renamed because of disallowed characters";
	}

	/**
	 * The default branch cannot be reached with the three current constants and only guards
	 * against new ones.
	 */
	private static String getTypeString(Type type) {
		switch(type){
			case SAM:
				return "SAM";
			case BAM:
				return "BAM";
			case CRAM:
				return "CRAM";
			default:
				throw new IllegalArgumentException("Unexpected type " + type);
		}
	}

	// Replaces the writer's private index writer so the index goes to the given stream.
	private static void setIndexer(final SAMFileWriter samWriter,
			final SAMFileHeader header, Optional<OutputStream> indexOs) {
		if(indexOs.isPresent()) {
			final BAMIndexer indexer = new BAMIndexer(indexOs.get(), header);
			try {
				// The reflective lookup depends on htsjdk keeping a field of this name in
				// BAMFileWriter; every lookup or access failure is rethrown as
				// IllegalArgumentException.
				Field bamIndexerField = BAMFileWriter.class.getDeclaredField("bamIndexer");
				bamIndexerField.setAccessible(true);
				bamIndexerField.set(samWriter, indexer);
			} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalArgumentException("Failed to set the BAM indexer", e);
			}
		}
	}

	/**
	 * The order matters only for readability; the dictionary uses the same checkReferenceName
	 * conversion that getReferenceNameAndIndex later uses to find sequence indices.
	 */
	public static SAMFileHeader getHeader(SamWritables writables) {
		SAMFileHeader header = new SAMFileHeader();
		setProgramRecord(header);
		setReadGroups(header, writables.getIterator());
		header.setSequenceDictionary(getSequenceDictonary(writables.getIterator()));
		return header;
	}

	/**
	 * Read groups from every writable go into one indexer first, and only the groups it reports
	 * back are turned into header records.
	 */
	private static ReadGroupIndexer setReadGroups(SAMFileHeader header, Iterator<SamWritable> iterator) {
		ReadGroupIndexerImpl readGroupIndexer = new ReadGroupIndexerImpl();
		while(iterator.hasNext()) {
			for(ReadGroup readGroup : iterator.next().getReadGroups()) {
				readGroupIndexer.add(readGroup);
			}
		}
		for(ReadGroup readGroup : readGroupIndexer.getReadGroups()) {
			SAMReadGroupRecord samReadGroup = SamTools.convertReadGroup(readGroup);
			header.addReadGroup(samReadGroup);
		}
		return readGroupIndexer;
	}

	/**
	 * The program record carries the product id and a version built as major.minor, for example
	 * 12.3.
	 */
	private static void setProgramRecord(SAMFileHeader header) {
		SAMProgramRecord rec = header.createProgramRecord();
		rec.setProgramName(ProgramInfo.getProductId());
		String version = ProgramInfo.getMajorVersion() + "." + ProgramInfo.getMinorVersion();
		rec.setProgramVersion(version);
	}

	/**
	 * Entries are added in iteration order, so a reference's sequence index is its position among
	 * the writables.
	 */
	private static SAMSequenceDictionary getSequenceDictonary(Iterator<SamWritable> writables) {
		SAMSequenceDictionary dict = new SAMSequenceDictionary();
		while(writables.hasNext()) {
			SamWritable writable = writables.next();
			String name = SamTools.checkReferenceName(writable.getName());
			SAMSequenceRecord rec = new SAMSequenceRecord(name, getReferenceLength(writable));
			SymbolSource mainSequence = writable.getMainSequence();
			String species = null;
			if(mainSequence instanceof Sequence) {
				species = ((Sequence) mainSequence).getLatinName();
			}
			// A species is set only when the main sequence is a Sequence with a non-empty Latin
			// name.
			if(species != null && species.length() > 0) {
				rec.setSpecies(species);
			}
			// The TP:circular attribute written here is read back by isUnmappedIfExtendsOrigin to
			// decide how reads past the origin are handled.
			if(!mainSequence.isLinear()) {
				rec.setAttribute("TP", "circular");
			}
			dict.addSequence(rec);
		}
		return dict;
	}

	/**
	 * Cleaning the name the same way as getSequenceDictonary keeps the lookup consistent with the
	 * dictionary entry.
	 */
	private static Pair<String, Integer> getReferenceNameAndIndex(SamWritable writable, SAMFileHeader header) {
		String referenceName = SamTools.checkReferenceName(writable.getName());
		int referenceIndex = header.getSequenceIndex(referenceName);
		return Pair.of(referenceName, referenceIndex);
	}

	/**
	 * readNameNumber is shared by all writables, so generated names and suffixes stay unique
	 * across the whole output; counter counts written records or pairs for progress.
	 */
	static void writeReads(final SAMFileWriter samWriter, Iterator<SamWritable> iterator, SamWriterSettings settings, Activity act, long count) throws InterruptedException {
		SAMFileHeader header = samWriter.getFileHeader();
		SingleLong readNameNumber = new SingleLong(1);
		long counter = 0L;
		while(iterator.hasNext()) {
			SamWritable currentWritable = iterator.next();
			MatchList matchList = currentWritable.getMatchList();
			boolean isBisulfite = currentWritable.isBisulfite();
			// Writables without a match list produce no records.
			if(matchList == null) {
				continue;
			}
			// Unjoined split mates are kept per writable, so mates are only joined when both map
			// to the same reference; leftovers are flushed after the match loop.
			Map<String, ScatteredLocalAlignment> brokenpairs = new HashMap<>();
			int mainLen = matchList.getMainSequenceLength();
			Pair<String, Integer> referenceNameAndIndex = getReferenceNameAndIndex(currentWritable, header);
			String referenceName = referenceNameAndIndex.left();
			int referenceIndex = referenceNameAndIndex.right();
			SAMSequenceRecord seq = header.getSequence(referenceIndex);
			int n = matchList.getMatchCount();
			for(int i = 0; i < n; i++) {
				ScatteredLocalAlignment match = matchList.getMatch(i);
				String readGroupId = getReadGroupId(match, matchList);
				PairedEndAnnotation brokenPairInfo = (PairedEndAnnotation)match.getBasicSequence().getAnnotation("assembly_paired_end_info");
				// Only an annotation whose reference number is -1 is kept; any other value clears
				// it, so the match takes the single-read path like an unannotated match.
				if(brokenPairInfo != null && brokenPairInfo.getReferenceNr() != -1) {
					brokenPairInfo = null;
				}

				// A match found once gets quality 60; any other multi-match count, for example 3,
				// gets 0.
				int mappingQuality = match.getMultiMatchCount() == 1 ? 60 : 0;
				if(match instanceof PairedEndLocalAlignment) {
					PairedEndLocalAlignment pairedMatch = (PairedEndLocalAlignment)match;
					SAMRecord rec1 = new SAMRecord(header);
					SAMRecord rec2 = new SAMRecord(header);
					rec1.setReferenceName(referenceName);
					mateIsOnTheSameReference(rec1, referenceIndex);
					rec1.setMappingQuality(mappingQuality);
					rec1.setAttribute("NH", match.getMultiMatchCount());
					setReadGroup(rec1, readGroupId);
					rec2.setReferenceName(referenceName);
					mateIsOnTheSameReference(rec2, referenceIndex);
					rec2.setMappingQuality(mappingQuality);
					rec2.setAttribute("NH", match.getMultiMatchCount());
					setReadGroup(rec2, readGroupId);

					addPairedMatchInfo(isBisulfite, pairedMatch, rec1, rec2, readNameNumber);

					// If either mate runs past the end and unmapping applies, both records are
					// unmapped together so their mate fields stay consistent; otherwise each mate
					// gets NM/MD from its own alignment.
					if((extendsOrigin(rec1, mainLen) || extendsOrigin(rec2, mainLen)) && isUnmappedIfExtendsOrigin(seq, settings)) {
						removeMappedInformation(rec1, rec2);
					} else {
						setEditDistanceAndMismatchString(rec1, currentWritable.getMainSequence(), pairedMatch.getBasicSequence(), pairedMatch.getLeftLocalAlignment());
						setEditDistanceAndMismatchString(rec2, currentWritable.getMainSequence(), pairedMatch.getBasicSequence(), pairedMatch.getRightLocalAlignment());
					}
					samWriter.addAlignment(rec1);
					samWriter.addAlignment(rec2);
					counter++;
					setProgress(act, count, counter);
				} else if(brokenPairInfo == null) {
					SAMRecord rec1 = new SAMRecord(header);
					rec1.setReferenceName(referenceName);
					rec1.setMappingQuality(mappingQuality);
					rec1.setAttribute("NH", match.getMultiMatchCount());
					setReadGroup(rec1, readGroupId);

					addMatchInfo(isBisulfite, match, rec1, readNameNumber, matchList);

					if(extendsOrigin(rec1, mainLen) && isUnmappedIfExtendsOrigin(seq, settings)) {
						removeMappedInformation(rec1);
					} else {
						setEditDistanceAndMismatchString(rec1, currentWritable.getMainSequence(), match.getBasicSequence(), match);
					}
					samWriter.addAlignment(rec1);
					counter++;
					setProgress(act, count, counter);
				} else {
					// The first mate seen is stored under its pair id; when the second arrives it
					// is removed from the map and both are written as a pair with quality 0.
					PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(match);

					ScatteredLocalAlignment mate = brokenpairs.remove(pea.getPairId(match));
					if(mate != null) {
						SAMRecord rec1 = new SAMRecord(header);
						SAMRecord rec2 = new SAMRecord(header);
						rec1.setReferenceName(referenceName);
						mateIsOnTheSameReference(rec1, referenceIndex);
						rec1.setMappingQuality(0);
						rec1.setAttribute("NH", match.getMultiMatchCount());
						setReadGroup(rec1, readGroupId);
						rec2.setReferenceName(referenceName);
						mateIsOnTheSameReference(rec2, referenceIndex);
						rec2.setMappingQuality(0);
						rec2.setAttribute("NH", mate.getMultiMatchCount());
						setReadGroup(rec2, readGroupId);
						boolean matchIsFirst;
						// Annotations of version 1 or later record the side; isLeft true marks the
						// match as second of pair. Older annotations always treat the match as
						// first.
						if(1 <= brokenPairInfo.getVersion()) {
							matchIsFirst = !brokenPairInfo.isLeft();
						} else {
							matchIsFirst = true;
						}
						addBrokenMatchInfo(isBisulfite, match, rec1, mate, rec2, readNameNumber, matchIsFirst);

						if((extendsOrigin(rec1, mainLen) || extendsOrigin(rec2, mainLen)) && isUnmappedIfExtendsOrigin(seq, settings)) {
							removeMappedInformation(rec1, rec2);
						} else {
							setEditDistanceAndMismatchString(rec1, currentWritable.getMainSequence(), match.getBasicSequence(), match);
							setEditDistanceAndMismatchString(rec2, currentWritable.getMainSequence(), mate.getBasicSequence(), mate);
						}
						samWriter.addAlignment(rec1);
						samWriter.addAlignment(rec2);
						counter++;
						setProgress(act, count, counter);
					} else {
						brokenpairs.put(brokenPairInfo.getPairId(match), match);
					}
				}
			}
			// Broken-pair reads whose mate was not found are written as single reads.
			for(ScatteredLocalAlignment la : brokenpairs.values()) {
				// Mapping quality follows the single-read rule, 60 for a unique match and 0
				// otherwise.
				int mappingQuality = la.getMultiMatchCount() == 1 ? 60 : 0;
				SAMRecord rec = new SAMRecord(header);
				rec.setReferenceName(referenceName);
				rec.setMappingQuality(mappingQuality);
				rec.setAttribute("NH", la.getMultiMatchCount());
				setReadGroup(rec, getReadGroupId(la, matchList));
				addMatchInfo(isBisulfite, la, rec, readNameNumber, matchList);
				if(extendsOrigin(rec, mainLen) && isUnmappedIfExtendsOrigin(seq, settings)) {
					removeMappedInformation(rec);
				} else {
					setEditDistanceAndMismatchString(rec, currentWritable.getMainSequence(), la.getBasicSequence(), la);
				}
				samWriter.addAlignment(rec);
				counter++;
				setProgress(act, count, counter);
			}
		}
	}

	/**
	 * Returns false only for a circular reference with circularWrapUnmapped off; in that case the
	 * read keeps its mapping and getWrappingIterator reads reference bases across the origin.
	 */
	private static boolean isUnmappedIfExtendsOrigin(SAMSequenceRecord seq, SamWriterSettings settings) {
		boolean circularReference = "circular".equals(seq.getAttribute("TP"));
		if(!circularReference) {
			return true;
		}
		if(settings.isCircularWrapUnmapped()) {
			return true;
		}
		return false;
	}

	/**
	 * The XR and XG tags are GA when the matching conversion flag is present and CT otherwise.
	 */
	private static void setBisulfite(SAMRecord rec1, Set<AlignmentFlag> flags) {
		String readConversion = (flags.contains(AlignmentFlag.READ_CONVERSION) ? "GA" : "CT");
		rec1.setAttribute("XR", readConversion);
		String referenceConversion = (flags.contains(AlignmentFlag.REFERENCE_CONVERSION) ? "GA" : "CT");
		rec1.setAttribute("XG", referenceConversion);
	}

	/**
	 * Acts only when the low 12 bits of counter are zero, that is every 4096 records, such as 4096
	 * and 8192; checkStop can end the export with InterruptedException.
	 */
	private static void setProgress(Activity act, long count, long counter) throws InterruptedException {
		if((counter & 0xfff) == 0) {
			act.checkStop();
			if(count != 0) {
				act.setProgress(counter, count);
			}
		}
	}

	/**
	 * Walks each child alignment column by column: reference and read both present gives a match
	 * or mismatch, reference only gives a deletion, read only gives an insertion. For reference
	 * ACGT against read A-GA the calls are match, deletion C, match, mismatch T, giving MD 1^C1T0
	 * and NM 2.
	 */
	private static void setEditDistanceAndMismatchString(SAMRecord record, SymbolSource referenceSequence, BasicSequence readSequence, CompoundLocalAlignment overallAlignment) {
		Alphabet alphabet = referenceSequence.getAlphabet();
		MismatchStringAndEditDistanceCalculator calculator = new MismatchStringAndEditDistanceCalculator();
		int n = overallAlignment.getChildLocalAlignmentCount();
		for(int i = 0; i < n; i++) {
			BasicLocalAlignment childAlignment = overallAlignment.getChildLocalAlignment(i);
			int alignmentLength = childAlignment.getMatchLength();
			boolean[] referenceResidueGapInfo = childAlignment.getMainResidues(0, alignmentLength);
			boolean[] readResidueGapInfo = childAlignment.getMatchResidues(0, alignmentLength);
			int startInReference = childAlignment.getMainStartPosition();
			int endInReference = childAlignment.getMainEndPosition();

			// The span end may exceed the reference length on circular references, which the
			// wrapping iterator handles.
			byte[] referenceResidueSymbolIndices = new byte[endInReference - startInReference];
			BulkByteIterator referenceResidueSymbolIndexIterator = getWrappingIterator(referenceSequence, startInReference, endInReference);
			referenceResidueSymbolIndexIterator.fill(referenceResidueSymbolIndices);
			// The whole read is loaded, because child alignments index into it from their own
			// match start positions.
			byte[] readResidueSymbolIndices = new byte[readSequence.getLength()];
			BulkByteIterator readResidueSymbolIndexIterator = readSequence.getResidueIterator();
			readResidueSymbolIndexIterator.fill(readResidueSymbolIndices);
			// referenceIndex counts from 0 because the array starts at the child's main start,
			// while readIndex starts at the child's match start within the full read.
			int referenceIndex = 0;
			int readIndex = childAlignment.getMatchStartPosition();
			for(int j = 0; j < referenceResidueGapInfo.length; j++) {
				boolean referenceHasResidueInAlignment = referenceResidueGapInfo[j];
				boolean readHasResidueInAlignment = readResidueGapInfo[j];
				if(referenceHasResidueInAlignment) {
					byte referenceResidueSymbolIndex = referenceResidueSymbolIndices[referenceIndex];
					if(readHasResidueInAlignment) {
						byte readResidueSymbolIndex = readResidueSymbolIndices[readIndex];
						if(isUnambiguousMatch(alphabet, referenceResidueSymbolIndex, readResidueSymbolIndex)) {
							calculator.match();
						} else {
							calculator.mismatch(alphabet.getSymbol(referenceResidueSymbolIndex).getCharName());
						}
						readIndex++;
					} else {
						calculator.deletion(alphabet.getSymbol(referenceResidueSymbolIndex).getCharName());
					}
					referenceIndex++;
				} else {
					if(readHasResidueInAlignment) {
						calculator.insertion();
						readIndex++;
					}
				}
			}
		}
		calculator.finish();
		record.setAttribute("NM", calculator.getEditDistance());
		record.setAttribute("MD", calculator.getMismatchString());
	}

	/**
	 * Past the end, the tail and head are joined; for length 100, start 95 and end 105 this reads
	 * 95 to 100, then 0 to 5.
	 */
	private static BulkByteIterator getWrappingIterator(SymbolSource referenceSequence, int start, int end) {
		if(end <= referenceSequence.getLength()) {
			return referenceSequence.getResidueIterator(start, end);
		} else {
			return new CombinedBulkByteIterator(
				referenceSequence.getResidueIterator(start, referenceSequence.getLength()),
				referenceSequence.getResidueIterator(0, end - referenceSequence.getLength()));
		}
	}

	/**
	 * Builds the MD string as match counts separated by mismatched bases and ^-prefixed deletion
	 * runs; matchCount is flushed before a mismatch or a new deletion run.
	 */
	private static final class MismatchStringAndEditDistanceCalculator {
		private static enum State {
			MATCH,
			MISMATCH,
			DELETION,
		};
		
		private StringBuilder mismatchString = new StringBuilder();
		private int matchCount = 0;
		private int editDistance = 0;
		/**
		 * Starting as null makes an opening mismatch or deletion flush a count of 0, so MD always
		 * starts with a number.
		 */
		private State currentState = null;

		public MismatchStringAndEditDistanceCalculator() {
		}

		public void match() {
			matchCount++;
			currentState = State.MATCH;
		}

		public void mismatch(char mismatchedResidue) {
			editDistance++;
			if(currentState != State.MISMATCH) {
				writeMatch();
			}
			mismatchString.append(mismatchedResidue);
			currentState = State.MISMATCH;
		}

		/**
		 * Insertions count toward NM only; they leave the state and matchCount alone, so a match
		 * run continues across them in MD.
		 */
		public void insertion() {
			editDistance++;
		}

		public void deletion(char deletedResidue) {
			editDistance++;
			if(currentState != State.DELETION) {
				writeMatch();
				mismatchString.append('^');
			}
			mismatchString.append(deletedResidue);
			currentState = State.DELETION;
		}

		/**
		 * Must be called once at the end so the trailing match count, possibly 0, is written.
		 */
		public void finish() {
			writeMatch();
		}

		public String getMismatchString() {
			return mismatchString.toString();
		}

		public int getEditDistance() {
			return editDistance;
		}

		private void writeMatch() {
			mismatchString.append(matchCount);
			matchCount = 0;
		}
	}

	/**
	 * Equal symbol indices at or above the alphabet size count as mismatches.
	 */
	private static boolean isUnambiguousMatch(Alphabet alphabet, byte referenceResidueIndex, byte readResidueIndex) {
		return referenceResidueIndex == readResidueIndex && referenceResidueIndex < alphabet.size();
	}

	/**
	 * getAlignmentEnd is 1-based and inclusive; with mainLen 100, a 10-base read starting at 95
	 * ends at 104, and 103 >= 100 marks it as running past the end.
	 */
	private static boolean extendsOrigin(SAMRecord record, int mainLen) {
		return record.getAlignmentEnd() - 1 >= mainLen;
	}

	/**
	 * Index 0 means no read group; other values are 1-based, so index 2 selects element 1 of the
	 * match list's groups.
	 */
	private static String getReadGroupId(ScatteredLocalAlignment match, MatchList matchList) {
		return match.getReadGroupIndex() == 0 ? null : matchList.getReadGroups().get(match.getReadGroupIndex() - 1).getId().asString();
	}

	private static void setReadGroup(SAMRecord rec, String readGroupId) {
		if(readGroupId != null) {
			rec.setAttribute("RG", readGroupId);
		}
	}

	/**
	 * The mate name = means the same reference as the read; the index is set as well so both
	 * fields agree.
	 */
	private static void mateIsOnTheSameReference(SAMRecord record, int referenceIndex) {
		record.setMateReferenceName("=");
		record.setMateReferenceIndex(referenceIndex);
	}

	/**
	 * Writes an unpaired record: a 1-based start, strand from the assembly_reverse annotation,
	 * bases converted through the read's alphabet, qualities only when present, a generated or
	 * cleaned name, and a CIGAR from SamTools.
	 */
	private static void addMatchInfo(boolean isBisulfite, ScatteredLocalAlignment match, SAMRecord rec1,
			SingleLong readNameNumber, MatchList matchList) {
		BasicSequence bs = match.getBasicSequence();
		boolean reversed = bs.hasAnnotation("assembly_reverse");
		rec1.setAlignmentStart(match.getMainStartPosition() + 1);
		rec1.setReadNegativeStrandFlag(reversed);
		Alphabet alphabet = bs.getAlphabet();
		rec1.setReadString(AlphabetTools.convertToString(AlphabetTools.convertToBytes(bs.getString(), alphabet), alphabet));
		if(TraceDataTools.hasQualityScores(bs)) {
			rec1.setBaseQualities(getConfidence(bs));
		}
		if(isBisulfite) {
			setBisulfite(rec1, match.getFlags());
		}
		rec1.setReadName(getReadName(bs, readNameNumber));
		rec1.setReadPairedFlag(false);
		rec1.setReadNegativeStrandFlag(reversed);
		rec1.setCigar(SamTools.createCigar(match));
	}

	/**
	 * Anonymous reads get read_ plus the shared counter, which is then incremented; named reads
	 * may also take a counter value inside checkReadName.
	 */
	public static String getReadName(BasicSequence bs, SingleLong readNumber) {
		if(bs.isAnonymous()) {
			return "read_" + readNumber.n++;
		}
		return checkReadName(bs.getName(), readNumber);
	}

	/**
	 * Strips a mate suffix so both mates share one name: name/1 becomes name, and name_F3 becomes
	 * name.
	 */
	public static String getReadNamePair(BasicSequence bs1, SingleLong readNumber) {
		if(bs1.isAnonymous()) {
			return "read_pair_" + readNumber.n++;
		}
		String name = bs1.getName();
		if(isIlluminaName(name)) {
			name = name.substring(0, name.length() - 2);
		} else if(isSolidName(name)) {
			name = name.substring(0, name.length() - 3);
		}
		return checkReadName(name, readNumber);
	}

	/**
	 * True for names of at least three characters ending in /1 or /2.
	 */
	private static boolean isIlluminaName(String name) {
		if(name.length() < 3) {
			return false;
		} else {
			return name.endsWith("/1") || name.endsWith("/2");
		}
	}

	/**
	 * True for names of at least four characters ending in an underscore, then F or R, then 3 or
	 * 5, such as bead_R5.
	 */
	private static boolean isSolidName(String name) {
		if(name.length() < 4) {
			return false;
		} else {
			char thirdLastChar = name.charAt(name.length() - 3);
			if(thirdLastChar == '_') {
				char secondLastChar = name.charAt(name.length() - 2);
				char lastChar = name.charAt(name.length() - 1);
				return (secondLastChar == 'F' || secondLastChar == 'R') && (lastChar == '3' || lastChar == '5');
			} else {
				return false;
			}
		}
	}

	/**
	 * Spaces become underscores. A name under 8 characters gets the counter appended, so r1 with
	 * counter 7 becomes r1_7. A name over 254 characters is cut to 254.
	 */
	private static String checkReadName(String name, SingleLong readNumber) {
		if(0 <= name.indexOf(' ')) {
			name = name.replace(' ', '_');
		}
		if(name.length() < MIN_NAME_LENGTH) {
			return name + "_" + readNumber.n++;
		}
		if(name.length() > MAX_NAME_LENGTH) {
			name = name.substring(0, MAX_NAME_LENGTH);
		}
		return name;
	}

	/**
	 * Both mates share the name derived from the left sequence; each record points at the other's
	 * 1-based start, and the span size is positive on the left record and negative on the right.
	 */
	static void addPairedMatchInfo(boolean isBisulfite, PairedEndLocalAlignment match, SAMRecord recordleft,
			SAMRecord recordright, SingleLong readNameNumber) {
		BasicSequence leftbs = match.getLeftSequence();
		BasicSequence rightbs = match.getRightSequence();
		CompoundLocalAlignment leftAlignment = match.getLeftLocalAlignment();
		CompoundLocalAlignment rightAlignment = match.getRightLocalAlignment();
		
		Set<AlignmentFlag> leftFlags = leftAlignment.getFlags();
		Set<AlignmentFlag> rightFlags = rightAlignment.getFlags();

		String query = getReadNamePair(leftbs, readNameNumber);

		setRecordNameAndFlags(recordleft, query, leftFlags);
		int leftStart = leftAlignment.getMainStartPosition() + 1;
		int rightStart = rightAlignment.getMainStartPosition() + 1;

		recordleft.setAlignmentStart(leftStart);
		recordleft.setMateAlignmentStart(rightStart);
		recordleft.setInferredInsertSize(match.getMainSpanSize());

		if(TraceDataTools.hasQualityScores(leftbs)) {
			recordleft.setBaseQualities(getConfidence(leftbs));
		}
		recordleft.setReadString(leftbs.getString());
		recordleft.setCigar(SamTools.createCigar(match.getLeftLocalAlignment()));
		if(isBisulfite) {
			setBisulfite(recordleft, leftAlignment.getFlags());
		}

		setRecordNameAndFlags(recordright, query, rightFlags);
		recordright.setAlignmentStart(rightStart);
		recordright.setMateAlignmentStart(leftStart);
		recordright.setInferredInsertSize(-match.getMainSpanSize());
		if(TraceDataTools.hasQualityScores(rightbs)) {
			recordright.setBaseQualities(getConfidence(rightbs));
		}
		recordright.setReadString(rightbs.getString());
		recordright.setCigar(SamTools.createCigar(match.getRightLocalAlignment()));
		if(isBisulfite) {
			setBisulfite(recordright, rightAlignment.getFlags());
		}
	}

	/**
	 * Clears position, strand, proper-pair flag, CIGAR, reference index and quality, but keeps the
	 * read name, bases and qualities.
	 */
	private static void removeMappedInformation(SAMRecord record) {
		record.setReadUnmappedFlag(true);
		record.setProperPairFlag(false);
		record.setReadNegativeStrandFlag(false);
		record.setAlignmentStart(0);
		record.setCigarString("*");
		record.setReferenceIndex(-1);
		record.setMappingQuality(0);
	}

	private static void removeMateMappedInformation(SAMRecord record) {
		record.setMateUnmappedFlag(true);
		record.setMateNegativeStrandFlag(false);
		record.setMateAlignmentStart(0);
		record.setMateReferenceIndex(-1);
	}

	/**
	 * Both records and their mate fields are cleared, so neither record points at a position that
	 * was removed.
	 */
	private static void removeMappedInformation(SAMRecord rec1, SAMRecord rec2) {
		removeMappedInformation(rec1);
		removeMateMappedInformation(rec1);
		removeMappedInformation(rec2);
		removeMateMappedInformation(rec2);
	}

	/**
	 * Records reached through this method are marked as properly paired, and their strand and
	 * segment flags come straight from the alignment flags.
	 */
	private static void setRecordNameAndFlags(SAMRecord record, String name, Set<AlignmentFlag> flags) {
		record.setReadName(name);
		record.setProperPairFlag(true);
		record.setReadPairedFlag(true);
		record.setReadNegativeStrandFlag(flags.contains(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED));
		record.setMateNegativeStrandFlag(flags.contains(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED));
		record.setFirstOfPairFlag(flags.contains(AlignmentFlag.FIRST_SEGMENT));
		record.setSecondOfPairFlag(flags.contains(AlignmentFlag.LAST_SEGMENT));
	}

	/**
	 * Split mates are paired but never proper; insert size is 0, strands come from each read's
	 * assembly_reverse annotation, and matchIsFirst sets the first and second segment flags on
	 * opposite records.
	 */
	static void addBrokenMatchInfo(boolean isBisulfite, ScatteredLocalAlignment match, SAMRecord recordleft,
			ScatteredLocalAlignment mate, SAMRecord recordright, SingleLong readNameNumber, boolean matchIsFirst) {
		BasicSequence leftbs = match.getBasicSequence();
		BasicSequence rightbs = mate.getBasicSequence();
		boolean leftReverse = leftbs.hasAnnotation("assembly_reverse");
		boolean rightReverse = rightbs.hasAnnotation("assembly_reverse");
		String query = getReadNamePair(leftbs, readNameNumber);
		recordleft.setReadName(query);
		recordleft.setProperPairFlag(false);
		recordleft.setReadPairedFlag(true);
		recordleft.setReadNegativeStrandFlag(leftReverse);
		recordleft.setMateNegativeStrandFlag(rightReverse);
		recordleft.setFirstOfPairFlag(matchIsFirst);
		recordleft.setSecondOfPairFlag(!matchIsFirst);
		recordleft.setAlignmentStart(match.getMainStartPosition() + 1);
		recordleft.setMateAlignmentStart(mate.getMainStartPosition() + 1);
		recordleft.setInferredInsertSize(0);
		if(TraceDataTools.hasQualityScores(leftbs)) {
			recordleft.setBaseQualities(getConfidence(leftbs));
		}
		recordleft.setReadString(leftbs.getString());
		recordleft.setCigar(SamTools.createCigar(match));

		recordright.setReadName(query);
		recordright.setProperPairFlag(false);
		recordright.setReadPairedFlag(true);
		recordright.setReadNegativeStrandFlag(rightReverse);
		recordright.setMateNegativeStrandFlag(leftReverse);
		recordright.setFirstOfPairFlag(!matchIsFirst);
		recordright.setSecondOfPairFlag(matchIsFirst);
		recordright.setAlignmentStart(mate.getMainStartPosition() + 1);
		recordright.setMateAlignmentStart(match.getMainStartPosition() + 1);
		recordright.setInferredInsertSize(0);
		if(TraceDataTools.hasQualityScores(rightbs)) {
			recordright.setBaseQualities(getConfidence(rightbs));
		}
		recordright.setReadString(rightbs.getString());
		recordright.setCigar(SamTools.createCigar(mate));
		if(isBisulfite) {
			setBisulfite(recordleft, match.getFlags());
			setBisulfite(recordright, mate.getFlags());
		}
	}

	/**
	 * Throws when scores are missing, so callers test for them first; scores marked reversed are
	 * reversed before they are returned.
	 */
	private static byte[] getConfidence(BasicSequence bs) {
		if(!TraceDataTools.hasQualityScores(bs)) {
			throw new IllegalArgumentException("Sequence does not contain qualityscores.");
		}
		QualityScores qs = TraceDataTools.getQualityScores(bs);
		QualityScores qsCopy = new QualityScores(qs.getConfidence());
		if(qs.isReverse()) {
			ArrayTools.reverse(qsCopy.getConfidence());
		}
		return qsCopy.getConfidence();
	}

	/**
	 * The dictionary length comes from the writable itself, while extendsOrigin compares against
	 * the match list's main sequence length.
	 */
	private static int getReferenceLength(SamWritable writable) {
		return writable.getLength();
	}
}
