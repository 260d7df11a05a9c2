/*
 * Base for FASTA header consumers that turn each header of an immune reference file into sequences
 * collected per receptor type. The constructor opens one DNA sequence-list consumer for each
 * requested output type. consumeHeader splits each header on the separator into exactly
 * expectedElementCount elements and passes them to the subclass, which looks up the consumer for a
 * gene's receptor type and applies the allele filter. getSequenceList runs the subclass finish,
 * takes one type's list and marks its consumer done, so cleanup releases only consumers whose
 * lists were never taken.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.eclipse.collections.api.map.primitive.MutableObjectBooleanMap;
import org.eclipse.collections.impl.factory.primitive.ObjectBooleanMaps;

abstract class ImmuneSequenceConsumer implements FastaReader.FastaConsumer {

	protected final Map<ReceptorType, SequenceListSequenceConsumer> consumers = new EnumMap<>(ReceptorType.class);
	/**
	 * Records per receptor type whether its list has been taken, which decides whether cleanup
	 * must still release that consumer.
	 */
	private MutableObjectBooleanMap<ReceptorType> isConsumerFinished = ObjectBooleanMaps.mutable.empty();
	protected final boolean onlyFirstAllele;
	private final boolean checkFileValidityOnly;
	/**
	 * Set only after a header was split and consumed without throwing.
	 */
	private boolean hasProcessedAtLeastOneHeader = false; //used to enforce checkFileValidityOnly
	
	
	private static final char SEPARATOR = '|';
	
	ImmuneSequenceConsumer(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) {
		String sample = NgsImportHelper.getObjectName(param.file.getFile());
		for (ReceptorType type : param.getOutputTypes()) {
			put(type, sample);
		}
		this.onlyFirstAllele = (Boolean) param.onlyFirstAllele.get();
		this.checkFileValidityOnly = checkFileValidityOnly;
	}
	
	private void put(ReceptorType type, String sample) {
		// Each type gets its own read group with a fresh random id, though all share the sample
		// name derived from the input file.
		SequenceListSequenceConsumer consumer = FactoryManager.getInstance(). getSequenceListFactory().createSequenceConsumer(createDefaultReadGroup(sample));
		consumer.setAlphabet(AlphabetTools.getDnaAlphabet());
		this.consumers.put(type, consumer);
		this.isConsumerFinished.put(type, false);
	}
	
	private static ReadGroup createDefaultReadGroup(String sample) {
		ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
		readGroupBuilder.setId(UUID.randomUUID().toString());
		readGroupBuilder.setSample(sample);
		readGroupBuilder.setPlatform(null);
		return readGroupBuilder.finish();
	}	
	
	abstract int expectedElementCount();
	
	abstract boolean shouldHeaderEndInSeparator();
	
	@Override
	public void consumeHeader(String header) {
		// Splitting and element-count errors are thrown before the try, so only errors from the
		// subclass get the header prefix.
		String[] elements = splitToElements(header, expectedElementCount(), shouldHeaderEndInSeparator());
		try {
			consumeHeader(elements);
		} catch (ImmuneFastaReader.ImmuneParseException e) {
			// prefix the message with the header line for more precise user feedback
			throw new ImmuneFastaReader.ImmuneParseException(header.substring(1) + ": " + e.getMessage());
		}
		hasProcessedAtLeastOneHeader = true;
	}
	
	@Override
	public boolean stopConsuming() {
		// Outside validity-check mode reading continues to the end of the file; in that mode it
		// stops once one header has been processed.
		if (!checkFileValidityOnly) {
			return false;
		}
		return hasProcessedAtLeastOneHeader;
	}
	
	abstract void consumeHeader(String[] headerElements);

	
	/**
	 * Returns null when the gene's receptor type is not among the requested output types, since
	 * only those got a consumer.
	 */
	SequenceListSequenceConsumer getConsumerIfRightTypeOrNull(ImmuneGene gene) {
		return this.consumers.get(gene.getChain().getReceptorType());
	}
	
	
	String getUpdatedAllele(String allele) {
		return getUpdatedAllele(allele, onlyFirstAllele);
	}
	
	/**
	 * With onlyFirstAllele set, allele 1 or a non-numeric allele becomes empty, so no allele
	 * suffix is added, and any other number gives null; e.g. "01" parses to 1 and gives "", while
	 * "02" gives null. A blank allele, or a disabled filter, returns the allele unchanged.
	 */
	static String getUpdatedAllele(String allele, boolean onlyFirstAllele) {
		if (!allele.isBlank() && onlyFirstAllele) {
			int alleleAsNumber = parseInt(allele).orElse(1); //in the off chance this is a weird format we will treat it as the first allele
			if (alleleAsNumber != 1 ) {
				return null;
			} else {
				return "";
			}
		}
		return allele;
	}
		
	public void cleanup() {
		for (var entry : this.consumers.entrySet()) {
			ReceptorType type = entry.getKey();
			// Lists already taken by getSequenceList are skipped.
			if (!isConsumerFinished.get(type)) {
				SequenceListSequenceConsumer consumer = entry.getValue();
				consumer.cleanup();
			}
		}
	}
	
	abstract void finish();
	
	NucleotideSequenceList getSequenceList(ReceptorType type) {
		// The subclass finish runs on every call, before the list of the given type is taken.
		this.finish();
		// Types that were not requested have no consumer and give null.
		if (consumers.get(type) == null) {
			return null;
		}
		NucleotideSequenceList sequenceList = (NucleotideSequenceList) consumers.get(type).getSequenceList();
		isConsumerFinished.put(type, true);
		return sequenceList;
	}
	
	
	private static final java.util.regex.Pattern SEPARATOR_PATTERN = java.util.regex.Pattern.compile("\\" + SEPARATOR);
	/**
	 * Splits a FASTA header line into its separator-delimited elements and checks their number.
	 * 
	 * @param header the header line, starting with &gt;
	 * @return the header elements
	 */
	static String[] splitToElements(String header, int expectedElementCount, boolean shouldEndInSeparator) {
		String[] elements = splitHeaderToElements(header, shouldEndInSeparator);
		if (elements.length != expectedElementCount) { throw new ImmuneFastaReader.ImmuneParseException("Header sequence is expected to have " + expectedElementCount + " elements, but got instead " + elements.length + " for header: " + header); }
		return elements;
	}
	
	/**
	 * Removes the leading > and surrounding whitespace before splitting; because String.split
	 * drops trailing empty strings, empty trailing elements are added back afterwards.
	 */
	private static String[] splitHeaderToElements( String header, boolean shouldEndInSeparator) {
		header = header.trim();
		if (header.charAt(0) != '>') {
			throw new IllegalArgumentException("Expected sequence name to start with >, but got instead " + header);
		}
		String description = header.substring(1).trim(); // removing the > at the start
		String[] elements = SEPARATOR_PATTERN.split(description);
		if (description.charAt(description.length() - 1) == SEPARATOR) {
			// For description V|12|| with shouldEndInSeparator false, split gives [V, 12] and two
			// empty elements are appended, giving four; with it true only one is appended, giving
			// three.
			int toAdd = 1; //we always add one element, and a second one for a double separator when the header should not end in a separator
			if (!shouldEndInSeparator && description.charAt(description.length() - 2) == SEPARATOR) {
				toAdd += 1;
			}
			
			//we should now add an empty element for any ending without real content
			int n = elements.length;
			elements = Arrays.copyOf(elements, n + toAdd);
			for (int i = 0 ; i < toAdd ; i ++) {
				elements[n + i] = "";
			}
		}
		return elements;
	}	
	
	static final OptionalInt parseInt(String s) {
		// Parses the whole string as it is, with no extra check or rewriting.
		return parseInt(s, ss -> true, ss -> s);
	}
	
	/**
	 * Blank input, a failed shouldContainNumber test, or text that processString does not turn
	 * into a valid int all give an empty result rather than an exception.
	 */
	static final OptionalInt parseInt(String s, Predicate<String> shouldContainNumber, Function<String, String> processString) {
		if (s.isBlank() || !shouldContainNumber.test(s)) {
			return OptionalInt.empty();
		}
		try {
			return OptionalInt.of(Integer.parseInt(processString.apply(s)));
		} catch (NumberFormatException e) {
			return OptionalInt.empty();
		}
	}
}
