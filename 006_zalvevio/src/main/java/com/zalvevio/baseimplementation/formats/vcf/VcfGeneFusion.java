/*
 * Groups one base breakpoint mate with partner mates added through addMate, and renders one
 * tab-separated VCF breakend data line per partner when getVcfDataLines is called. Each line takes
 * its position and anchor base from the base mate, and builds the ALT breakend from the partner's
 * coordinate, strand and read count. isSameCoordinate lets callers test whether a new mate sits at
 * the base mate's breakpoint.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public class VcfGeneFusion {
	final VcfGeneFusionMate baseMate;
	final List<VcfGeneFusionMate> otherMates;
	final VcfFormatMetaInformation adFormat;
	
	public VcfGeneFusion(VcfGeneFusionMate baseMate, VcfFormatMetaInformation adFormat) {
		super();
		this.baseMate = baseMate;
		otherMates = new ArrayList<>();
		this.adFormat = adFormat;
	}
	
	public void addMate(VcfGeneFusionMate mate) {
		otherMates.add(mate);
	}
	
	public Chromosome getBaseMateChromosome() {
		return baseMate.getChromosome();
	}
	
	public List<VcfDataLine> getVcfDataLines() {
		List<VcfDataLine> result = new ArrayList<>();
		for( VcfGeneFusionMate otherMate : otherMates ) {
			StringBuilder builder = new StringBuilder();
			String chromosomeOne = baseMate.getChromosome().getName();
			int startPositionOne = baseMate.getStartPostion();
			char refSymbol = baseMate.getSymbol().getCharName();
			
			builder.append(chromosomeOne);
			builder.append('\t');
			builder.append(Integer.toString(startPositionOne));
			builder.append('\t');
			builder.append(".");
			builder.append('\t');
			builder.append(refSymbol);
			builder.append('\t');
			
			String chromosomeTwo = otherMate.getChromosome().getName();
			int startPositionTwo = otherMate.getStartPostion();
			// The bracket is '[' when the partner's strand is MINUS for a three-prime base mate,
			// or PLUS for any other base mate; otherwise it is ']'.
			char directionChar = otherMate.getStrand() == ( baseMate.isThreePrime() ? Region.Strand.MINUS : Region.Strand.PLUS ) ? '[' : ']';
			// A base mate that extends right puts its anchor base before the bracketed partner, so
			// a base at chr1:100 with reference A and a partner at chr2:500 with '[' gives
			// "A[chr2:500["; otherwise the base comes after, as in "[chr2:500[A".
			if( baseMate.isExtendsRight() ) {
				builder.append(refSymbol);
				builder.append(directionChar);
				builder.append(chromosomeTwo);
				builder.append(':');
				builder.append(Integer.toString(startPositionTwo));
				builder.append(directionChar);
			} else {
				builder.append(directionChar);
				builder.append(chromosomeTwo);
				builder.append(':');
				builder.append(Integer.toString(startPositionTwo));
				builder.append(directionChar);
				builder.append(refSymbol);
			}
			
			// The partner's read count appears twice: in INFO, and as the sample value under the
			// AD format ID.
			builder.append("\t.\tPASS\tSVTYPE=BND;READ_COUNT=" + otherMate.getReadCount() + "\t" + adFormat.getId() + "\t" + otherMate.getReadCount() + "\n");
			result.add( new VcfDataLine(builder.toString(), startPositionOne, false) );
		}
		return result;
	}
	
	public boolean isSameCoordinate(VcfGeneFusionMate mate) {
		// Chromosomes are compared by reference, so two distinct Chromosome objects with the same
		// name count as different coordinates.
		if( mate.getChromosome() != baseMate.getChromosome() ) 
			return false;
		if( mate.getStartPostion() != baseMate.getStartPostion() ) 
			return false;
		if( mate.getStrand() != baseMate.getStrand() ) 
			return false;
		
		return true;
	}
}
