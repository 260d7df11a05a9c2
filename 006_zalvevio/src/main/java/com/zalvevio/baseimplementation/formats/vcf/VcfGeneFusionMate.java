/*
 * Turns one annotated Feature into a fusion breakpoint record. Fusion number, crossing reads and
 * breakpoint type are required annotations, while pair ID and filter are optional. The constructor
 * derives values in a fixed order: the three-prime flag, then the orientation, then the VCF
 * position, then the anchor reference symbol, because each step needs the one before it. A
 * required annotation that is absent or has more than one value makes construction fail with
 * AlgoException.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

public class VcfGeneFusionMate {
	private Chromosome chromosome;
	private int startPostion;
	private int fusionNumber;
	private int fusionPairId;
	private Region.Strand strand;
	private String name;
	private Symbol symbol;
	private boolean isPassFilter;
	private boolean isThreePrime;
	private boolean extendsRight;
	private long readCount;
	
	public VcfGeneFusionMate(Chromosome chromosome, Feature feature, SymbolSource reference) 
			throws AlgoException {
		this.chromosome = chromosome;
		
		name = feature.getName();
		fusionNumber = getAnnotation(feature, "Fusion number", Integer.class);
		if( hasAnnotation(feature, "Fusion pair") )
			fusionPairId = getAnnotation(feature, "Fusion pair", Integer.class);
		else
			fusionPairId = 1;	// If not available, default to one.
		// The Integer annotation is widened to long.
		readCount = getAnnotation(feature, "Fusion crossing reads", Integer.class);	// Annotation for number of reads
		// Only the exact string "3'" marks a three-prime breakpoint; any other value counts as
		// five-prime.
		isThreePrime = getAnnotation(feature, "Breakpoint type", String.class).contentEquals("3'");
		// The flag is true only when Filter is exactly a one-element array holding "PASS"; it is
		// false when the annotation is missing.
		isPassFilter = Arrays.equals(feature.getAnnotation("Filter"), new String[] { "PASS" });
		
		Region region = feature.getRegion();
		strand = region.getStrand();
		// A breakpoint extends right for a three-prime mate on MINUS, or for a five-prime mate on
		// PLUS.
		extendsRight = region.getStrand() == ( isThreePrime ? Region.Strand.MINUS : Region.Strand.PLUS );
		startPostion = getStartPosition(region, extendsRight);
		symbol = getAnchorSymbol(reference, startPostion);
	}

	public Chromosome getChromosome() {
		return chromosome;
	}

	public int getStartPostion() {
		return startPostion;
	}

	public int getFusionNumber() {
		return fusionNumber;
	}
	
	public int getFusionPairId() {
		return fusionPairId;
	}
	
	/**
	 * Combines fusion number and pair ID, so mates of the same fusion pair share one identifier.
	 */
	public DoubleInt getFusionIdentifier() {
		return new DoubleInt(fusionNumber, fusionPairId);
	}

	public Region.Strand getStrand() {
		return strand;
	}

	public String getName() {
		return name;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public boolean isPassFilter() {
		return isPassFilter;
	}

	public boolean isThreePrime() {
		return isThreePrime;
	}

	public boolean isExtendsRight() {
		return extendsRight;
	}
	
	public long getReadCount() {
		return readCount;
	}
	
	/**
	 * A wrong annotation type fails in clazz.cast with ClassCastException rather than
	 * AlgoException.
	 */
	private <T> T getAnnotation(Feature feature, String key, Class<T> clazz) throws AlgoException {
		Object[] objs = feature.getAnnotation(key);
		if( objs == null || objs.length != 1 )
			throw new AlgoException("Expected " + key + " annotation is missing");
		
		return clazz.cast(objs[0]);
	}
	
	/**
	 * Uses the same single-value test as getAnnotation, but returns false where that method would
	 * throw.
	 */
	private <T> boolean hasAnnotation(Feature feature, String key) throws AlgoException {
		Object[] objs = feature.getAnnotation(key);
		if( objs == null || objs.length != 1 )
			return false;
		
		return true;
	}
	
	/**
	 * Takes the minimum of the region's first position and adds one when the breakpoint does not
	 * extend right, so a minimum of 100 gives 100 for right-extending mates and 101 otherwise.
	 */
	private static int getStartPosition(Region region, boolean extendsRight) {
		int startPostion = region.getFirstPos().getMin();
		
		if( !extendsRight )
			startPostion++;
		
		return startPostion;
	}
	
	/**
	 * Rejects negative positions, positions past the source length and one-symbol sources. At
	 * position 0 it reads the next symbol, since no earlier one exists, and it maps the read
	 * symbol through the VCF alphabet's synonym.
	 */
	private static Symbol getAnchorSymbol(SymbolSource symbolSource, int position) {
		if(position < 0 || position > symbolSource.getLength() || symbolSource.getLength() == 1 ) {
			throw new IllegalArgumentException("Reference position not within range of symbol source or symbol source only contains one symbol.");
		}
		
		if(position == 0) {
			return VcfTools.ALPHABET.getSymbol(
					VcfTools.ALPHABET.getSynonym(
							symbolSource.getSymbolIterator(position + 1, position + 2).next()));
		}
		
		return VcfTools.ALPHABET.getSymbol(
				VcfTools.ALPHABET.getSynonym(symbolSource.getSymbolIterator(position - 1, position).next()));
	}
}
