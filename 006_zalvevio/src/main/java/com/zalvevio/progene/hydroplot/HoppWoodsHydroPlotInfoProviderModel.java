/*
 * Maps each of twenty amino-acid symbol codes to a fixed Hopp-Woods scale value, with limits at
 * the table's extremes. Unlike the other scale classes shown, it passes MAX_MIN as the gradient
 * type, alongside the window lengths, to the superclass.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class HoppWoodsHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {
	
	public HoppWoodsHydroPlotInfoProviderModel(int[] windowLengths) { 
		// MAX_MIN here, where the sibling scale classes pass MIN_MAX.
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MAX_MIN);
	}
	
	public String getId() { 
		return "HoppWoodsHydroPlotInfoProvider";
	}
	
	public String getName() {
		return "Hopp-Woods";
	}
	
	/**
	 * The editor model is ignored; the clone keeps only the window lengths from
	 * getWindowLengths().
	 */
	public HoppWoodsHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) { 
		return new HoppWoodsHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Equals the lowest table entry, Trp at -3.4.
	 */
	protected float getMinimumLimit() {
		return -3.4f;
	}
	
	/**
	 * Equals the highest table entry, shared by Asp, Glu, Lys and Arg.
	 */
	protected float getMaximumLimit() {
		return 3.0f;
	}
	
	/**
	 * Codes 0 to 19 follow alphabetical one-letter order (A, C, D, E, ... W, Y); any other code
	 * returns NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return -0.5f; // Ala
		case 1: return -1.0f; // Cys
		case 2: return 3.0f; // Asp
		case 3: return 3.0f; // Glu
		case 4: return -2.5f; // Phe
		case 5: return 0.0f; // Gly
		case 6: return -0.5f; // His
		case 7: return -1.8f; // Ile
		case 8: return 3.0f; // Lys
		case 9: return -1.8f; // Leu
		case 10: return -1.3f; // Met
		case 11: return 0.2f; // Asn
		case 12: return 0.0f; // Pro
		case 13: return 0.2f; // Gln
		case 14: return 3.0f; // Arg
		case 15: return 0.3f; // Ser
		case 16: return -0.4f; // Thr
		case 17: return -1.5f; // Val
		case 18: return -3.4f; // Trp
		case 19: return -2.3f; // Tyr
		default: return Float.NaN;
		}
	}
	
}
