/*
 * Holds one variant site: a gap-free run of main (reference) symbols at mainStart..mainEnd on a
 * strand, a gap-free symbol run for each allele, and optional read statistics, regions,
 * annotations and change lists gathered about it. The constructor strips gaps, derives mainEnd
 * from the symbol count and stores a type label from calculateVariationType, while getType
 * recomputes that classification on every call. The overlapping-feature, DNA-change and
 * amino-acid-change lists stay null until their init method runs, and the adders for the last two
 * throw IllegalStateException before that. Serialization swaps the object for a VariationInfoValue
 * in writeReplace, and restoreState copies the same fields back one by one.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChange;
import com.zalvevio.api.clc.algorithms.variation.DnaChange;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.VariationInfoValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ordering uses only position, strand, type and coverage, while equals compares every field, so
 * two instances can compare as 0 without being equal.
 */
final class VariationInfo implements Replaceable, Comparable<VariationInfo>
{

	/**
	 * Create a variation on the plus strand.
	 */
	public static VariationInfo create(byte[] mainSymbols, int mainStart, byte[][] alleleVariations){

		// Delegates to the strand-taking constructor with Strand.PLUS; gaps are removed there too.
		return new VariationInfo(mainSymbols, mainStart, Strand.PLUS, alleleVariations);
	}

	/**
	 * Create a variation on the given strand.
	 */
	public static VariationInfo create(byte[] mainSymbols, int mainStart, Strand strand, byte[][] alleleVariations) {

		return new VariationInfo(mainSymbols, mainStart, strand, alleleVariations);
	}

	/**
	 * Gaps are -1 in mainSymbols
	 */
	private static final byte GAP = -1;


	private static final long serialVersionUID = -4350387202103792363L;

	/**
	 * Stays null until setName or restoreState assigns it.
	 */
	private String name = null;

	/**
	 * @return the name of this variation
	 */
	public String getName() {
		return name;
	}


	/**
	 * String form of the VariationType computed at construction; getType recomputes instead of
	 * reading this, so the two can differ after the symbols are replaced through setters or
	 * restoreState, or after cloneWith.
	 */
	private String type = null;


	/**
	 * Together with mainEnd this is a half-open span: start 10 with 3 symbols gives end 13, and an
	 * empty main run gives start equal to end.
	 */
	private int mainStart;

	public int getMainStart() {
		return mainStart;
	}

	void setMainStart(int mainStart) {
		this.mainStart = mainStart;
	}



	private int mainEnd;

	public int getMainEnd() {
		return mainEnd;
	}

	void setMainEnd(int mainEnd) {
		this.mainEnd = mainEnd;
	}



	private Strand strand;


	public Strand getStrand() {
		return strand;
	}

	void setStrand(Strand strand) {
		this.strand = strand;
	}



	/**
	 * -1 marks an unset region here and in the alignment fields; clearConsensusRegion and
	 * clearAlignmentRegion restore that value.
	 */
	private int consensusStart = -1;

	private int consensusEnd = -1;


	private int alignStart = -1;


	private int alignEnd = -1;


	/**
	 * @return the alignment start in the variation, or -1 if it is not
	 * set
	 */
	public int getAlignStart()
	{
		return alignStart;
	}


	/**
	 * @return the alignment end in the variation, or -1 if it is not
	 * set
	 */
	public int getAlignEnd()
	{
		return alignEnd;
	}


	/**
	 * @return the consensus start in the variation,
	 * or -1 if it is not set
	 */
	public int getConsensusStart()
	{
		return consensusStart;
	}

	void setConsensusStart(int conStart){
		consensusStart=conStart;
	}


	/**
	 * @return the consensus end in the variation, or
	 * -1 if it is not set
	 */
	public int getConsensusEnd()
	{
		return consensusEnd;
	}

	void setConsensusEnd(int conEnd){
		consensusEnd=conEnd;
	}


	/**
	 * -1 means unknown; getAlleleFrequencies only computes values when this is above zero.
	 */
	private int coverage = -1;


	public int getCoverage()
	{
		return coverage;
	}


	/**
	 * Indexed like alleleVariations and stored by reference; getForwardRatio needs at least one
	 * entry per allele in both this and reverseCounts.
	 */
	private int[] forwardCounts = null;

	public int[] getForwardCounts()
	{
		return forwardCounts;
	}

	private int[] reverseCounts = null;

	public int[] getReverseCounts()
	{
		return reverseCounts;
	}

	public VariationType getType()
	{
		return calculateVariationType();
	}

	private byte[] mainSymbols = null;

	/**
	 * When set, its length equals the allele count, which setVariationCounts checks.
	 */
	private int[] variationCounts = null;

	public int[] getVariationCounts()
	{
		return variationCounts;
	}

	private List<Pair<String, String>> overlappingFeatures = null;

	private List<DnaChange> dnaChanges = null;

	private List<AminoAcidChange> aminoAcidChanges = null;

	/**
	 * Final, so cloneWith and restoreState add entries into this map instead of replacing it.
	 */
	private final MapOfLists<String, Object> annotations = MapOfLists.createEmpty();


	public double getProbability()
	{
		return probability;
	}

	/**
	 * NaN means not set; equals compares the bit patterns, so two unset probabilities count as
	 * equal.
	 */
	private double probability = Double.NaN;

	private int[] mainMap;

	private byte[][] alleleVariations;

	/**
	 * Leaves mainSymbols, alleleVariations and strand null, so they must be filled through setters
	 * or restoreState before getType, getAlleleVariations or hashCode are called.
	 */
	VariationInfo(){
	}

	/**
	 * Gaps are removed from the main symbols and from each allele variation.
	 */
	private VariationInfo(byte[] mainSymbols, int mainStart, Strand strand,
			byte[][] alleleVariations) {
		if( mainSymbols == null ){
			throw new IllegalArgumentException("Main symbols must be present.");
		}

		// Gaps go first so mainEnd counts only real symbols: a three-element run with one gap at
		// start 5 gives end 7.
		this.mainSymbols = getSymbolsWithOutGaps(mainSymbols);
		int mainEnd = mainStart + this.mainSymbols.length;

		if( strand==null ){
			throw new IllegalArgumentException("strand cannot be null");
		}

		// The length is never negative, so this only triggers when mainStart plus the length
		// overflows int.
		if (mainEnd < mainStart)
		{
			throw new IllegalArgumentException(String.format(
					"mainEnd (%d) cannot be smaller than mainStart (%d)",
					mainEnd,
					mainStart));
		}

		if( alleleVariations==null || alleleVariations.length==0 ){
			throw new IllegalArgumentException("alleleVariations must be present, got "+Arrays.deepToString(alleleVariations));
		}

		this.mainStart = mainStart;
		this.mainEnd = mainEnd;
		this.strand = strand;
		this.alleleVariations = new byte[alleleVariations.length][];
		// Each allele is cloned and stripped of gaps; a null allele array throws
		// NullPointerException here.
		for (int i = 0; i < this.alleleVariations.length; i++)
			this.alleleVariations[i] = getSymbolsWithOutGaps(alleleVariations[i].clone());
		// Runs last because the classification reads both the cleaned main run and the cleaned
		// alleles.
		setType(calculateVariationType().toString());
	}

	/**
	 * Sizes the result as length minus the number of -1 entries, then copies every value above -1
	 * in order, e.g. {2,-1,3} becomes {2,3}.
	 */
	public static byte[] getSymbolsWithOutGaps(byte[] sym){
		byte[] resultArray = new byte[sym.length-ArrayTools.countOccurrences(sym, GAP)];

		int pos = 0;
		for (byte b : sym) {
			if (b > GAP){
				resultArray[pos++] = b;
			}
		}
		return resultArray;
	}


	/**
	 * The constructor recomputes mainEnd and type from this object's main symbols and the new
	 * alleles, then setVariationCounts checks the counts against the new allele count. Lists are
	 * copied into new lists with the same elements. Forward and reverse counts, average qualities
	 * and mainMap are not assigned, so they keep their defaults in the copy.
	 */
	public VariationInfo cloneWith(byte[][] alleleVariations, int[] variationCounts){
		VariationInfo vi = new VariationInfo(mainSymbols,mainStart,strand,alleleVariations);
		vi.setVariationCounts(variationCounts);
		vi.alignStart=alignStart;
		vi.alignEnd=alignEnd;
		vi.dnaChanges= (dnaChanges==null? null : new ArrayList<DnaChange>(dnaChanges));
		vi.aminoAcidChanges= (aminoAcidChanges==null? null : new ArrayList<AminoAcidChange>(aminoAcidChanges));
		vi.annotations.putAll(annotations.asMap());
		vi.consensusStart=consensusStart;
		vi.consensusEnd=consensusEnd;
		vi.coverage=coverage;
		vi.mainSymbols=mainSymbols.clone();
		vi.name=name;
		vi.overlappingFeatures= (overlappingFeatures==null? null : new ArrayList<Pair<String, String>>(overlappingFeatures));
		// Overwrites the type the constructor computed, so the copy keeps this object's label even
		// if the new alleles would classify differently.
		vi.type=type;
		vi.probability=probability;
		vi.dbXrefs=(dbXrefs==null? null : new ArrayList<String>(dbXrefs));
		return vi;
	}


	public byte[] getMainSymbols()
	{
		// Returns a copy so callers cannot change the stored symbols.
		return (mainSymbols == null) ? null : mainSymbols.clone();
	}

	void setMainSymbols(byte[] mainSymbols){
		// Null becomes an empty array, which calculateVariationType treats as InDel; type and
		// mainEnd are not recomputed.
		this.mainSymbols=mainSymbols!=null? mainSymbols : new byte[0];
	}

	public byte[][] getAlleleVariations()
	{
		// Copies every allele array, so the result can be changed without touching this object.
		byte[][] result = new byte[alleleVariations.length][];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = alleleVariations[i].clone();
		}
		return result;
	}

	void setAlleleVariations(byte[][] alleleVariants){
		// Stored as given, without gap removal or type recomputation.
		alleleVariations=alleleVariants!=null? alleleVariants : new byte[0][];
	}

	public Set<String> getAnnotationKeys()
	{
		// Read-only view of the keys; the annotations themselves stay reachable through
		// getAllAnnotations.
		return Collections.unmodifiableSet(annotations.asMap().keySet());
	}

	public List<Object> getAnnotations(String key)
	{
		return annotations.get(key);
	}

	public MapOfLists<String, Object> getAllAnnotations()
	{
		// Returns the live map, so changes made by callers show up in equals, hashCode and
		// serialization.
		return annotations;
	}

	public final Region getMainRegion()
	{
		// A new Region is built on each call; an unset consensus or alignment range gives a Region
		// from -1 to -1.
		return new Region(mainStart, mainEnd, strand);
	}

	public final Region getConsensusRegion()
	{
		return new Region(consensusStart, consensusEnd, strand);
	}

	public final Region getAlignRegion()
	{
		return new Region(alignStart, alignEnd, strand);
	}


	public void setVariationCounts(int[] counts)
	{
		// Null clears the counts; otherwise the length must equal the allele count, so two alleles
		// with three counts throws.
		if (counts == null)
		{
			variationCounts = null;
		}
		else
		{
			if (counts.length != alleleVariations.length)
			{
				throw new IllegalArgumentException(String.format(
						"Expected %d counts, got %d",
						alleleVariations.length, counts.length));
			}
			variationCounts = counts.clone();
		}
	}

	public void setCoverage(int coverage)
	{
		this.coverage = coverage;
	}

	public void setForwardCounts(int[] forwardCounts)
	{
		this.forwardCounts = forwardCounts;
	}

	public void setReverseCounts(int[] reverseCounts)
	{
		this.reverseCounts = reverseCounts;
	}

	public void setAverageQualities(double[] averageQualities)
	{
		this.averageQualities = averageQualities;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	void setType(String type)
	{
		this.type = type;
	}


	public double[] getAlleleFrequencies()
	{
		// Percentages of coverage: 15 reads at coverage 60 give 25.0. With coverage above zero,
		// variationCounts must already be set.
		if (coverage > 0 && variationCounts.length >= this.alleleVariations.length)
		{
			double[] freqs = new double[this.alleleVariations.length];
			for (int i = 0; i < this.alleleVariations.length; ++i)
			{
				freqs[i] = 100d * variationCounts[i] / coverage;
			}
			return freqs;
		}
		return null;
	}


	public double[] getForwardRatio()
	{
		if (forwardCounts == null || reverseCounts == null ||
				forwardCounts.length < this.alleleVariations.length ||
				reverseCounts.length < this.alleleVariations.length)
		{
			return null;
		}

		double[] fwdRatio = new double[this.alleleVariations.length];
		for (int i = 0; i < this.alleleVariations.length; ++i)
		{
			// Forward share of each allele's reads: 3 forward and 9 reverse give 0.25; 0 and 0
			// give NaN.
			fwdRatio[i] = forwardCounts[i] / ((double)forwardCounts[i] + reverseCounts[i]);
		}
		return fwdRatio;
	}


	/**
	 * Gather the strand balance of each allele, where 0.5 means the variation is
	 * evenly split between the two strands, and 0 means it is present on only
	 * one strand.
	 *
	 * @return an array containing the balance for each allele, or null if we do
	 * not have the required information
	 */
	public double[] getForwardReverseBalance()
	{
		double[] result = getForwardRatio();
		if (result == null) return null;

		for (int i = 0; i < result.length; ++i)
			if (result[i] > .5) result[i] = 1 - result[i];

		return result;
	}


	public double[] getAverageQualities()
	{
		return averageQualities;
	}


	private double[] averageQualities;


	/**
	 * An empty main run is InDel. One main symbol with every allele also one symbol is SNV, even
	 * if an allele matches the main symbol. Otherwise any non-empty allele that differs from the
	 * main run makes it MNV, e.g. a two-symbol main run with a one-symbol allele. If all alleles
	 * are empty or identical to the main run, it is InDel.
	 */
	private VariationType calculateVariationType()
	{
		if( mainSymbols.length == 0 ){
			return VariationType.InDel;
		}else if( mainSymbols.length==1 ){
			boolean allSingle = true;
			for( int i=0 ; i<alleleVariations.length ; i++ ){
				if( alleleVariations[i].length != 1  ){
					allSingle = false;
					break;
				}
			}
			if( allSingle ){
				return VariationType.SNV;
			}
		}

		for (int i = 0; i < alleleVariations.length; i++){
			if( alleleVariations[i].length>0 && !Arrays.equals(mainSymbols, alleleVariations[i])){
				return VariationType.MNV;
			}
		}
		return VariationType.InDel;
	}

	/**
	 * Set the variation-to-consensus read mapping for this column.  Any
	 * previous mapping is overwritten
	 * @param variationToMainMap maps from variation index to consensus
	 * read index
	 */
	public void setMainMap(int[] variationToMainMap)
	{
		// Kept by reference; later changes to the caller's array are visible here and in equals.
		mainMap = variationToMainMap;
	}

	/**
	 * Retrieve the variation-To-Consensus mapping of reads
	 * @return a variation-to-consensus mapping of read indices or null
	 * if this has not been set
	 * @see #setMainMap
	 */
	public int[] getMainMap()
	{
		return mainMap;
	}


	/**
	 * Make the consensus region unset
	 */
	public void clearConsensusRegion()
	{
		consensusStart = -1;
		consensusEnd = -1;
	}

	/**
	 * Set the consensus region
	 */
	public void setConsensusRegion(int consensusStart, int consensusEnd)
	{
		// Equal start and end are allowed, giving an empty range.
		if (consensusEnd < consensusStart)
		{
			throw new IllegalArgumentException(String.format(
					"consensusEnd (%d) cannot be smaller than consensusStart (%d)",
					consensusEnd,
					consensusStart));
		}
		this.consensusStart = consensusStart;
		this.consensusEnd = consensusEnd;
	}


	/**
	 * Make the alignment region unset
	 */
	public void clearAlignmentRegion()
	{
		alignStart = -1;
		alignEnd = -1;
	}


	/**
	 * Set the alignment region
	 */
	public void setAlignmentRegion(int alignStart, int alignEnd)
	{
		if (alignEnd < alignStart)
		{
			throw new IllegalArgumentException(String.format(
					"alignEnd (%d) cannot be smaller than alignStart (%d)",
					alignEnd,
					alignStart));
		}
		this.alignStart = alignStart;
		this.alignEnd = alignEnd;
	}


	public void addAnnotation(String key, Object value)
	{
		annotations.add(key, value);
	}


	public void setProbability(double probability)
	{
		this.probability = probability;
	}


	public void initOverlappingFeatures()
	{
		overlappingFeatures = new ArrayList<Pair<String, String>>();
	}


	public final void addOverlappingFeature(Feature f)
	{
		// Stores the feature's type and name as a pair; initOverlappingFeatures must run first.
		if (overlappingFeatures == null) throw new IllegalStateException("Overlapping features have not been initialized");
		overlappingFeatures.add(Pair.of(f.getType(), f.getName()));
	}


	public void addOverlappingFeature(String type, String name)
	{
		// Has no init check, so initOverlappingFeatures must run before this as well.
		overlappingFeatures.add(Pair.of(type, name));
	}


	public boolean knowsOverlappingFeatures()
	{
		return overlappingFeatures != null;
	}


	public List<Pair<String, String>> getOverlappingFeatures()
	{
		// An empty list is returned when nothing was initialized; knowsOverlappingFeatures tells
		// "not computed" apart from "none found".
		if (overlappingFeatures == null) return Collections.emptyList();
		return Collections.unmodifiableList(overlappingFeatures);

	}

	public void initDnaChanges()
	{
		dnaChanges = new ArrayList<DnaChange>();
	}

	public boolean knowsDnaChanges()
	{
		return dnaChanges != null;
	}

	public void addDnaChange(DnaChange change)
	{
		if (dnaChanges == null) throw new IllegalStateException("DnaChanges have not been initialized");
		dnaChanges.add(change);
	}

	public List<DnaChange> getDnaChanges()
	{
		if (dnaChanges == null) return Collections.emptyList();
		return Collections.unmodifiableList(dnaChanges);
	}

	/**
	 * Unlike the other lists this starts non-null; getDbXrefs returns the live list.
	 */
	private List<String> dbXrefs = new ArrayList<String>();

	/**
	 * Add a dbXref.
	 *
	 * @param dbXref The raw value of the dbXref.
	 */
	public void addDbXref(String dbXref)
	{
		dbXrefs.add(dbXref);
	}

	/**
	 * @return the list of dbXrefs
	 */
	public List<String> getDbXrefs()
	{
		return dbXrefs;
	}

	public void initAminoAcidChanges()
	{
		aminoAcidChanges = new ArrayList<AminoAcidChange>();
	}

	public boolean knowsAminoAcidChanges()
	{
		return aminoAcidChanges != null;
	}

	public void addAminoAcidChange(AminoAcidChange change)
	{
		if (aminoAcidChanges == null) throw new IllegalStateException("AminoAcidChanges have not been initialized");
		aminoAcidChanges.add(change);
	}

	public List<AminoAcidChange> getAminoAcidChanges()
	{
		if (aminoAcidChanges == null) return Collections.emptyList();
		return Collections.unmodifiableList(aminoAcidChanges);
	}

	/**
	 * Check if this VariationInfo describes the same variation as the other,
	 * the comparison checks all fields.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof VariationInfo)) return false;
		VariationInfo other = (VariationInfo)obj;

		// Covers every field, including mainMap and averageQualities, matching the fields hashCode
		// mixes in.
		return mainStart == other.mainStart &&
				mainEnd == other.mainEnd &&
				consensusStart == other.consensusStart &&
				consensusEnd == other.consensusEnd &&
				alignStart == other.alignStart &&
				alignEnd == other.alignEnd &&
				strand == other.strand &&
				coverage == other.coverage &&
				Arrays.equals(forwardCounts, other.forwardCounts) &&
				Arrays.equals(reverseCounts, other.reverseCounts) &&
				Arrays.equals(mainSymbols, other.mainSymbols) &&
				Arrays.equals(mainMap, other.mainMap) &&
				Arrays.deepEquals(alleleVariations, other.alleleVariations) &&
				Arrays.equals(variationCounts, other.variationCounts) &&
				Null.equals(name, other.name) &&
				Null.equals(type, other.type) &&
				Null.equals(overlappingFeatures, other.overlappingFeatures) &&
				Null.equals(dnaChanges, other.dnaChanges) &&
				Null.equals(aminoAcidChanges, other.aminoAcidChanges) &&
				annotations.equals(other.annotations) &&
				Double.doubleToLongBits(probability) == Double.doubleToLongBits(other.probability) &&
				Arrays.equals(averageQualities, other.averageQualities) &&
				Null.equals(dbXrefs, other.dbXrefs);
	}


	@Override
	public int hashCode()
	{
		int result = 19;
		result = 31 * result + Null.hashCode(name);
		result = 31 * result + Null.hashCode(type);
		result = 31 * result + mainStart;
		result = 31 * result + mainEnd;
		// Needs a non-null strand; an instance from the no-arg constructor that was never filled
		// in fails here.
		result = 31 * result + strand.hashCode();
		result = 31 * result + consensusStart;
		result = 31 * result + consensusEnd;
		result = 31 * result + alignStart;
		result = 31 * result + alignEnd;
		result = 31 * result + coverage;
		result = 31 * result + Arrays.hashCode(forwardCounts);
		result = 31 * result + Arrays.hashCode(reverseCounts);
		result = 31 * result + Arrays.hashCode(mainSymbols);

		result = 31 * result + Arrays.hashCode(mainMap);
		result = 31 * result + Arrays.deepHashCode(alleleVariations);
		result = 31 * result + Arrays.hashCode(variationCounts);

		result = 31 * result + Null.hashCode(overlappingFeatures);
		result = 31 * result + Null.hashCode(dnaChanges);
		result = 31 * result + Null.hashCode(aminoAcidChanges);
		result = 31 * result + annotations.hashCode();

		// Folds the double's 64 bits into an int, using the same bit pattern that equals compares.
		long temp = Double.doubleToLongBits(probability);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + Arrays.hashCode(averageQualities);
		result = 31 * result + Null.hashCode(dbXrefs);
		return result;
	}


	/**
	 * Short human-readable string describing this VariationInfo,
	 * for display / debug only.
	 */
	@Override
	public String toString()
	{
		return "VariationInfo["
				+ name + ", "
				+ type + ", "
				+ mainStart + ".." + mainEnd + ", "
				+ consensusStart + ".." + consensusEnd + ", "
				+ alignStart + ".." + alignEnd + ", "
				+ strand + ", "
				+ Arrays.toString(mainSymbols) + ", "
				+ Arrays.toString(mainMap) + ", "
				+ Arrays.deepToString(alleleVariations) + ", "
				+ Arrays.toString(variationCounts) + ", "
				+ coverage + ", "
				+ Arrays.toString(forwardCounts) + ", "
				+ Arrays.toString(reverseCounts) + ", "
				+ overlappingFeatures + ", "
				+ dnaChanges + ", "
				+ aminoAcidChanges + ", "
				+ annotations + ", "
				+ probability + ", "
				+ Arrays.toString(averageQualities) + ","
				+ dbXrefs + "]";
	}

	/**
	 * Compare VariationInfo, primarily on mainStart, then
	 * mainEnd, then strand, then type, and then coverage
	 * (higher coverage means lower in sort order)
	 */
	@Override
	public int compareTo(VariationInfo other)
	{
		int c;

		// Position differences decide first, so a start of 100 sorts before 120.
		c = mainStart - other.mainStart;
		if (c != 0) return c;
		c = mainEnd - other.mainEnd;
		if (c != 0) return c;
		c = strand.compareTo(other.strand);
		if (c != 0) return c;
		c = Null.compare(type, other.type);
		if (c != 0) return c;
		// Reversed subtraction puts higher coverage first: 50 against 20 gives -30.
		c = other.coverage - coverage;
		if (c != 0) return c;
		return 0;
	}


	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		// Arrays and lists from the value are adopted without copying, and annotations are added
		// into the existing map, so entries already present stay.
		VariationInfoValue value = (VariationInfoValue) o;

		name=value.name;
		type=value.type;
		mainStart=value.mainStart;
		mainEnd=value.mainEnd;
		// Decodes the byte that writeReplace produced with asByte.
		strand=Strand.fromByte(value.strand);
		consensusStart=value.consensusStart;
		consensusEnd=value.consensusEnd;
		alignStart=value.alignStart;
		alignEnd=value.alignEnd;
		mainSymbols=value.mainSymbols;
		mainMap=value.mainMap;
		alleleVariations=value.alleleVariations;
		coverage=value.coverage;
		forwardCounts=value.forwardCounts;
		reverseCounts=value.reverseCounts;
		variationCounts=value.variationCounts;

		overlappingFeatures=(List)value.overlappingFeatures;
		dnaChanges=(List)value.dnaChanges;
		aminoAcidChanges=(List)value.aminoAcidChanges;

		annotations.putAll((Map)value.annotations);
		probability=value.probability;

		averageQualities=value.averageQualities;
		dbXrefs=(List)value.dbXrefs;
	}


	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The value shares this object's arrays and lists rather than copies, and annotations are
		// passed as the map view.
		VariationInfoValue value = new VariationInfoValue();

		value.name=name;
		value.type=type;
		value.mainStart=mainStart;
		value.mainEnd=mainEnd;
		value.strand=strand.asByte();
		value.consensusStart=consensusStart;
		value.consensusEnd=consensusEnd;
		value.alignStart=alignStart;
		value.alignEnd=alignEnd;
		value.mainSymbols=mainSymbols;
		value.mainMap=mainMap;
		value.alleleVariations=alleleVariations;
		value.coverage=coverage;
		value.forwardCounts=forwardCounts;
		value.reverseCounts=reverseCounts;
		value.variationCounts=variationCounts;

		value.overlappingFeatures=overlappingFeatures;
		value.dnaChanges=dnaChanges;
		value.aminoAcidChanges=aminoAcidChanges;

		value.annotations=annotations.asMap();
		value.probability=probability;

		value.averageQualities=averageQualities;
		value.dbXrefs=dbXrefs;

		return value;
	}

}
