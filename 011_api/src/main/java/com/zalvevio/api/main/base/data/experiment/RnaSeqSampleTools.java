/*
 * Static helpers that choose which sample columns apply to RNA-Seq expression data, depending on
 * organism type, view name and source object.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RnaSeqSampleTools {
	
	private RnaSeqSampleTools(){ }
	
	/**
	 * Gene-level RPKM and hit counts are always included; exon hit counts and median coverage are
	 * added only when isEukaryote is true, giving either three or six entries.
	 */
	public static List<SampleColumnEnum<?>> getCreateSampleColumnEnums(boolean isEukaryote){
		List<SampleColumnEnum<?>> list = new ArrayList<SampleColumnEnum<?>>();
		list.add(SampleColumnEnum.RPKM);
		list.add(SampleColumnEnum.UNIQUE_HITS_GENE);
		list.add(SampleColumnEnum.TOTAL_HITS_GENE);
		if (isEukaryote){
			list.add(SampleColumnEnum.UNIQUE_HITS_EXON);
			list.add(SampleColumnEnum.TOTAL_HITS_EXON);
			list.add(SampleColumnEnum.MEDIAN_COVERAGE);
		}
		return list;
	}
	
	/**
	 * Gives the same six entries, in the same order, as the eukaryote case of the other overload.
	 */
	public static List<SampleColumnEnum<?>> getCreateSampleColumnEnums(){
		List<SampleColumnEnum<?>> list = new ArrayList<SampleColumnEnum<?>>();
		list.add(SampleColumnEnum.RPKM);
		list.add(SampleColumnEnum.UNIQUE_HITS_GENE);
		list.add(SampleColumnEnum.TOTAL_HITS_GENE);
		list.add(SampleColumnEnum.UNIQUE_HITS_EXON);
		list.add(SampleColumnEnum.TOTAL_HITS_EXON);
		list.add(SampleColumnEnum.MEDIAN_COVERAGE);
		return list;
	}

	
	public static Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums(ExpressionView sample){
		String view = sample.getView();
		return getPossibleExpressionColumnEnums(view, sample);
	}
	
	
	/**
	 * The view name is matched ignoring case, so "genes" also selects the gene set. Any name other
	 * than Transcripts or Genes yields an immutable empty set. For the Genes view, median coverage
	 * is left out when the source is an ExpressionTrack, leaving five columns.
	 */
	public static Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums(String view, ExpressionView origignOfView){
			if (view.equalsIgnoreCase("Transcripts")) {
				Set<SampleColumnEnum<?>> set = new HashSet<SampleColumnEnum<?>>();
			    set.add(SampleColumnEnum.RPKM);
			    set.add(SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT);
			    set.add(SampleColumnEnum.TOTAL_HITS_TRANSCRIPT);
			    return set;
			}
			if (view.equalsIgnoreCase("Genes")) {
				Set<SampleColumnEnum<?>> set = new HashSet<SampleColumnEnum<?>>();
			    set.add(SampleColumnEnum.RPKM);
			    set.add(SampleColumnEnum.UNIQUE_HITS_GENE);
			    set.add(SampleColumnEnum.TOTAL_HITS_GENE);
			    set.add(SampleColumnEnum.UNIQUE_HITS_EXON);
			    set.add(SampleColumnEnum.TOTAL_HITS_EXON);
			    if (!(origignOfView instanceof ExpressionTrack)){
			    	set.add(SampleColumnEnum.MEDIAN_COVERAGE);
			    }
			    return set;
			}
		return Collections.emptySet();
	}
	
	/**
	 * Only an ExperimentalSample reports its own expression column; any other view falls back to
	 * RPKM.
	 */
	public final static SampleColumnEnum<?> getExpressionColumnEnum(final ExpressionView sample){
		if(sample instanceof ExperimentalSample){
			return ((ExperimentalSample)sample).getExpressionColumnEnum();
		}
		return SampleColumnEnum.RPKM;
	}

	
}
