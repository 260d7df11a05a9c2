/*
 * Packages the output of a pattern discovery run as a persistable object whose content is a
 * PatternDiscoveryTableModel built from per-iteration features and scores. For storage,
 * writeReplace copies the base-class state and the fields into a PatternDiscoveryResultValue.
 * restoreState reads them back and reapplies any stored noise percentage to the restored table
 * model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternDiscoveryResult extends AbstractClcObject implements Replaceable {
	private PatternDiscoveryTableModel tableModel = null;
	/**
	 * Noise as an integer percentage; the building constructor leaves it at 0, so only
	 * restoreState gives it another value.
	 */
	private int nois;
	private int iterations;
	
	private static final long serialVersionUID = 1L;
	
	public PatternDiscoveryResult(){}
	
	public PatternDiscoveryResult(List<List<List<Feature>>> features, List<Sequence> seqList, 
			double noise, List<List<List<Double>>> patternScores, List<Double> modelScores, int iterations){
		this.iterations = iterations;
		tableModel = new PatternDiscoveryTableModel(
				features, seqList, noise, patternScores, modelScores, iterations);
	}
	
	public TableModel getTableModel() {
		return tableModel;
	}
	
	public Object writeReplace() throws ObjectStreamException {
        PatternDiscoveryResultValue v;
        v = new PatternDiscoveryResultValue();
        // Base-class state goes into the value object before this class's own fields.
        super.writeReplaceClcObject(v);
        v.tableModel = tableModel;
        v.nois = nois;
        v.iterations = iterations;
        return v;
    }
	
	public void restoreState(Object o) throws ObjectStreamException {
        PatternDiscoveryResultValue v;
        v = (PatternDiscoveryResultValue) o;
        super.restoreStateClcObject(v);
        this.tableModel = (PatternDiscoveryTableModel) v.tableModel;
        // A stored value of 0 leaves the table model's restored noise as it is, while for example
        // 25 becomes 0.25 through setNoise; this needs a non-null table model in the value.
        if(v.nois != 0){
        	tableModel.setNoise(v.nois);
        }
        this.nois = v.nois;
        this.iterations = v.iterations;
    }

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.patterns.PatternDiscoveryResult";
	}
	
	public int getNois(){
		return this.nois;
	}

}
