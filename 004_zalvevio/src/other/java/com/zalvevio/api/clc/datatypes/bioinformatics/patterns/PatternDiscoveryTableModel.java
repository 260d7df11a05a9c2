/*
 * Flattens pattern discovery output into a Swing table with one row per found feature, kept as
 * parallel lists that all share the same row index. When there is more than one iteration, the
 * layout gains a "Type" column that holds each row's zero-based iteration index. The column names
 * and getValueAt both branch on the same iteration count, so headers and cells stay aligned.
 * writeReplace and restoreState move the lists to and from a PatternDiscoveryTableModelValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PatternDiscoveryTableModel extends AbstractTableModel implements Replaceable{
	
	private List<String> seqNames;
	private List<Integer> patternLength;
	private List<Integer> iterations;
	private List<String> patterns;
	private List<Double> modelScore;
	private List<Double> patternScore;
	private List<Integer> startPos;
	private List<Integer> endPos;
	private int iteration;
	private String[] columnNames;
	private double noise;
	
	private static final long serialVersionUID = 1L;
	
	public PatternDiscoveryTableModel(){}
	
	/**
	 * features and patternScores are indexed as [iteration][sequence][feature], and modelScores by
	 * iteration alone; for example, 2 iterations over 3 sequences with one feature each give 6
	 * rows.
	 */
	public PatternDiscoveryTableModel(List<List<List<Feature>>> features, List<Sequence> seqList, double noise,
			List<List<List<Double>>> patternScores, List<Double> modelScores, int iterations){
		this.iteration = iterations;
		this.noise = noise;
		initColumnNames(iterations);
		
		seqNames = new ArrayList<String>();
		patterns = new ArrayList<String>();
		patternLength = new ArrayList<Integer>();
		modelScore = new ArrayList<Double>();
		patternScore = new ArrayList<Double>();
		startPos = new ArrayList<Integer>();
		endPos = new ArrayList<Integer>();
		
		for(int it = 0; it < iterations; it++){
			List<List<Double>> patternScoresOne = patternScores.get(it);
			List<List<Feature>> featuresOne = features.get(it);
			for(int seq = 0; seq < seqList.size(); seq++){
				Sequence currentSeq = seqList.get(seq);
				List<Double> score = patternScoresOne.get(seq);
				List<Feature> features2 = featuresOne.get(seq);
				// A sequence with no feature list adds no rows for that iteration.
				if(features2 == null){
					continue;
				}
				for(int f = 0; f < features2.size(); f++){
					Region r = features2.get(f).getRegion();
					// Both ends use the minimum of their position, and the stored length is their
					// difference: start 10 and end 17 give length 7.
					int start = r.getFirstPos().getMin();
					int end = r.getLastPos().getMin();
					
					seqNames.add(currentSeq.getName());
					patternLength.add(end - start);
					if(iterations > 1){
						this.iterations.add(it);
					}
					
					// The pattern text is the part of the sequence covered by the feature's
					// region.
					Sequence molecule = currentSeq.getSubsequence(r);
					patterns.add(molecule.getString());
					molecule.increaseUsage();
					molecule.decreaseUsage();
					modelScore.add(modelScores.get(it));
					patternScore.add(score.get(f));					
					
					startPos.add(start);
					endPos.add(end);
				}
			}
		}
	}
	
	// The noise is given as a percentage and stored as a fraction
	public void setNoise(int noise){
		// For example, 25 becomes 0.25.
		this.noise = ((double)noise)/100.0;
	}
	
	/**
	 * Returns the cell's text, or an empty string when getValueAt gives null, as it does for a
	 * column outside the current layout.
	 */
	public String getToolTip(int rowIndex, int columnIndex){
		Object value = getValueAt(rowIndex, columnIndex);

		if(value != null){
			return value.toString();
		}

		return "";
	}

	public String getHeaderText() {
		
		return "Pattern discovery with hidden Markov model";
	}
	
	private void initColumnNames(int iterations){
		if(iterations > 1){
			// Multi-iteration layout with 8 columns, where column 1 holds the iteration index.
			columnNames = new String[]{"Sequence", "Type", "Pattern", "Length ", "Model Score", "Pattern Score", "Start Pos", "End Pos"};
			this.iterations = new ArrayList<Integer>();
		} else {
			columnNames = new String[]{"Sequence","Pattern", "Length ", "Model Score", "Pattern Score", "Start Pos", "End Pos"};
		}
	}
	
	public String getColumnName(int columnIndex){
		return columnNames[columnIndex];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return seqNames.size();
	}

	/**
	 * Column indices shift by one after column 0 when iteration > 1, matching the header arrays in
	 * initColumnNames.
	 */
	public Object getValueAt(int row, int col) {
		if(iteration > 1){
			switch (col) {
			case 0:
				return seqNames.get(row);
			case 1:
				return iterations.get(row);
			case 2:
				return patterns.get(row);			
			case 3:
				return patternLength.get(row);
			case 4:
				return modelScore.get(row);	
			case 5:
				return patternScore.get(row);
			case 6:
				return startPos.get(row);
			case 7:
				return endPos.get(row);
			}
		} else {
			switch (col) {
			case 0:
				return seqNames.get(row);
			case 1:
				return patterns.get(row);			
			case 2:
				return patternLength.get(row);
			case 3:
				return modelScore.get(row);	
			case 4:
				return patternScore.get(row);
			case 5:
				return startPos.get(row);
			case 6:
				return endPos.get(row);
			}
		}
		return null;
	}
	
	public void restoreState(Object o) throws ObjectStreamException {
        PatternDiscoveryTableModelValue v;
        v = (PatternDiscoveryTableModelValue) o;
        this.iteration = v.iterations;
        // iteration is restored first so the matching header layout is chosen.
        initColumnNames(iteration);
        this.seqNames = v.sequenceNames;
        // The iteration list is read back only for multi-iteration results, matching writeReplace,
        // which writes it only in that case.
        if(v.iterations > 1){
        	this.iterations = v.iteration;
        }
        this.patterns = v.pattern;
        this.patternLength = v.patternLengths;
        this.modelScore = v.modelScore;
        this.patternScore = v.patternScore;
        this.startPos = v.startPos;
        this.endPos = v.endPos;
        this.noise = v.noise;
        
	}

	public Object writeReplace() throws ObjectStreamException {
        PatternDiscoveryTableModelValue v;
        v = new PatternDiscoveryTableModelValue();
        // The value object receives the model's own list references.
        v.sequenceNames = seqNames;
        v.iterations = iteration;
        if(v.iterations > 1){
        	v.iteration = iterations;
        }
        v.pattern = patterns;
        v.patternLengths = patternLength;
        v.modelScore = modelScore;
        v.patternScore = patternScore;
        v.startPos = startPos;
        v.endPos = endPos;
        v.noise = noise;
        
        return v;
	}
	

}
