/*
 * Maps each of twenty amino-acid symbol codes to a fixed Rose scale value, with limits at the
 * table's extremes. Every value in this table is positive, within 0.52 to 0.91. Window lengths and
 * the MIN_MAX gradient type go to the superclass unchanged.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class RoseHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {

	public RoseHydroPlotInfoProviderModel(int[] windowLengths) { 
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}
	
	public String getId() {
		return "RoseHydroPlotInfoProvider";
	}
	
	public String getName() {
		return "Rose";
	}
	
	/**
	 * The editor model is not used; only the window lengths from getWindowLengths() go to the
	 * clone.
	 */
	public RoseHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new RoseHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Equals the lowest table entry, Lys; the bound is positive because the whole scale is.
	 */
	protected float getMinimumLimit() {
		return 0.52f;
	}
	
	/**
	 * Equals the highest table entry, Cys.
	 */
	protected float getMaximumLimit() {
		return 0.91f;
	}
	
	/**
	 * Codes 0 to 19 follow alphabetical one-letter order (A, C, D, E, ... W, Y); any other code
	 * returns NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return 0.74f; // Ala
		case 1: return 0.91f; // Cys
		case 2: return 0.62f; // Asp
		case 3: return 0.62f; // Glu
		case 4: return 0.88f; // Phe
		case 5: return 0.72f; // Gly
		case 6: return 0.78f; // His
		case 7: return 0.88f; // Ile
		case 8: return 0.52f; // Lys
		case 9: return 0.85f; // Leu
		case 10: return 0.85f; // Met
		case 11: return 0.63f; // Asn
		case 12: return 0.64f; // Pro
		case 13: return 0.62f; // Gln
		case 14: return 0.64f; // Arg
		case 15: return 0.66f; // Ser
		case 16: return 0.70f; // Thr
		case 17: return 0.86f; // Val
		case 18: return 0.85f; // Trp
		case 19: return 0.76f; // Tyr
		default: return Float.NaN;
		}
	}
}
