/*
 * Maps each of twenty amino-acid symbol codes to a fixed Eisenberg scale value, with limits set to
 * the table's extremes. Window lengths and the MIN_MAX gradient type are passed to the superclass
 * as given; this class adds only the name, id, value table and bounds.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class EisenbergHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {
	
	public EisenbergHydroPlotInfoProviderModel(int[] windowLengths) { 
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}
	
	public String getName() {
		return "Eisenberg";
	}
	
	public String getId() { 
		return "EisenbergHydroPlotInfoProvider";
	}
	
	/**
	 * The editor model is ignored; only the window lengths from getWindowLengths() carry over to
	 * the clone.
	 */
	public EisenbergHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new EisenbergHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Codes 0 to 19 run in alphabetical one-letter order (A, C, D, E, ... W, Y); any code outside
	 * that range returns NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return 0.62f; // Ala
		case 1: return 0.29f; // Cys
		case 2: return -0.90f; // Asp
		case 3: return -0.74f; // Glu
		case 4: return 1.19f; // Phe
		case 5: return 0.48f; // Gly
		case 6: return -0.40f; // His
		case 7: return 1.38f; // Ile
		case 8: return -1.50f; // Lys
		case 9: return 1.06f; // Leu
		case 10: return 0.64f; // Met
		case 11: return -0.78f; // Asn
		case 12: return 0.12f; // Pro
		case 13: return -0.85f; // Gln
		case 14: return -2.53f; // Arg
		case 15: return -0.18f; // Ser
		case 16: return -0.05f; // Thr
		case 17: return 1.08f; // Val
		case 18: return 0.81f; // Trp
		case 19: return 0.26f; // Tyr
		default: return Float.NaN;
		}
	}

	/**
	 * Matches the lowest table entry, Arg at -2.53; editing the table below that would need this
	 * bound changed too.
	 */
	protected float getMinimumLimit() {
		return -2.53f;
	}

	/**
	 * Matches the highest table entry, Ile at 1.38.
	 */
	protected float getMaximumLimit() {	
		return 1.38f;
	}

}
