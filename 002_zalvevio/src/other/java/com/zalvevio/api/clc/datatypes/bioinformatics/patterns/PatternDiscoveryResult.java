/*
 * Holds a pattern discovery result whose contents are described by a PatternDiscoveryTableModel
 * built in the constructor. For serialization, writeReplace copies the base object state, the
 * table model, nois and iterations into a PatternDiscoveryResultValue, and restoreState reads them
 * back from such a value.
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

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null after the no-argument constructor until restoreState assigns it.
	 */
	private PatternDiscoveryTableModel tableModel = null;
	
	/**
	 * Assigned only in restoreState, where a nonzero value is also passed to the table model.
	 */
	private int nois;
	
	private int iterations;

	/**
	 * Used for restoring, so the fields are filled later by restoreState.
	 */
	public PatternDiscoveryResult() { }

	/**
	 * The constructor.
	 * 
	 * The parameters are passed on to a PatternDiscoveryTableModel, which takes over the role of describing the result.
	 * 
	 * @param clusteredPatternsSplitIntoCategories
	 * @param invokedFrom
	 * @param noise
	 * @param clusteredPScores
	 * @param clusterP
	 * @param iterations 
	 */
	public PatternDiscoveryResult(List<List<List<Feature>>> clusteredPatternsSplitIntoCategories, List<Sequence> invokedFrom, double noise, List<List<List<Double>>> clusteredPScores, List<Double> clusterP, int iterations) {
		this.iterations=iterations;
		tableModel = new PatternDiscoveryTableModel(clusteredPatternsSplitIntoCategories, invokedFrom, noise, clusteredPScores, clusterP, iterations);

	}

	/**
	 * Exposed as the Swing TableModel interface, so it can be null if no model was built or
	 * restored.
	 */
	public TableModel getTableModel() {
		return tableModel;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		PatternDiscoveryResultValue value = new PatternDiscoveryResultValue();

		// Base-class state is copied into the value together with the fields set below.
		super.writeReplaceClcObject(value);

		value.tableModel = tableModel;

		value.nois = nois;
		
		value.iterations = iterations;
		
		return value;
	}

	@Override
	public void restoreState(Object pveConfiguration) throws ObjectStreamException {
		// Throws ClassCastException if given anything but a PatternDiscoveryResultValue.
		PatternDiscoveryResultValue value = (PatternDiscoveryResultValue) pveConfiguration;

		super.restoreStateClcObject(value);

		tableModel = (PatternDiscoveryTableModel) value.tableModel;

		// Zero counts as unset, so the model keeps its own noise; a stored 3 calls setNoise(3).
		if (value.nois != 0) 
			this.tableModel.setNoise(value.nois);
		nois = value.nois;
		
		iterations = value.iterations;
	}

	public String getClassKey() {
		return classKey;
	}
	/**
	 * The class key, decoded from an XOR-masked string by the static initializer below.
	 */ 
	private static final String classKey;
		
	// Decodes the class key
	static {
		char[] result = "".toCharArray();
		// Each char is XORed with one of five constants chosen by position modulo 5, so index 7
		// gives 7 % 5 = 2 and uses 50.
		for(int i = 0; i < result.length; i++) 
			result[i] = (char)(result[i] ^ (i % 5 == 0 ? 87 : i % 5 == 1 ? 52 : i % 5 == 2 ? 50 : i % 5 == 3 ? 43 : 28));
		classKey = new String(result).intern(); 
		}

	public int getNois() {
		return nois;
	}

}
