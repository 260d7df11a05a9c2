/*
 * Maps each of twenty amino-acid symbol codes to a fixed Janin scale value, with limits set to the
 * table's lowest and highest entries. Window lengths and the MIN_MAX gradient type go to the
 * superclass unchanged; this class adds the name, id, value table and bounds.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class JaninHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {
	
	public JaninHydroPlotInfoProviderModel(int[] windowLengths) { 
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}
	
	public String getName() {
		return "Janin";
	}
	
	public String getId() { 
		return "JaninHydroPlotInfoProvider";
	}
	
	/**
	 * The editor model is not used; only the window lengths from getWindowLengths() carry over.
	 */
	public JaninHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new JaninHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Equals the lowest table entry, Lys at -1.8.
	 */
	protected float getMinimumLimit() {
		return -1.8f;
	}
	
	/**
	 * Equals the highest table entry, Cys at 0.9; keep both bounds in step with the table.
	 */
	protected float getMaximumLimit() {
		return 0.9f;
	}
	
	/**
	 * Codes 0 to 19 run in alphabetical one-letter order (A, C, D, E, ... W, Y); any other code
	 * yields NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return 0.3f; // Ala
		case 1: return 0.9f; // Cys
		case 2: return -0.6f; // Asp
		case 3: return -0.7f; // Glu
		case 4: return 0.5f; // Phe
		case 5: return 0.3f; // Gly
		case 6: return -0.1f; // His
		case 7: return 0.7f; // Ile
		case 8: return -1.8f; // Lys
		case 9: return 0.5f; // Leu
		case 10: return 0.4f; // Met
		case 11: return -0.5f; // Asn
		case 12: return -0.3f; // Pro
		case 13: return -0.7f; // Gln
		case 14: return -1.4f; // Arg
		case 15: return -0.1f; // Ser
		case 16: return -0.2f; // Thr
		case 17: return 0.6f; // Val
		case 18: return 0.3f; // Trp
		case 19: return -0.4f; // Tyr
		default: return Float.NaN;
		}
	}
}
