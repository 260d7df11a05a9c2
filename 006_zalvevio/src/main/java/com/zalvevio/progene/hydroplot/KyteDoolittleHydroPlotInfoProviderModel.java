/*
 * Maps each of twenty amino-acid symbol codes to a fixed Kyte-Doolittle scale value, with limits
 * placed symmetrically at -4.5 and 4.5, which are also the table's extremes. Window lengths and
 * the MIN_MAX gradient type go to the superclass unchanged.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class KyteDoolittleHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {

	public KyteDoolittleHydroPlotInfoProviderModel(int[] windowLengths) { 
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}
	
	public String getId() {  
		return "KyteDoolittleHydroPlotInfoProvider";
	}
	
	public String getName() {
		return "Kyte-Doolittle";
	}
	
	/**
	 * The editor model is ignored; the clone carries over only the window lengths from
	 * getWindowLengths().
	 */
	public KyteDoolittleHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new KyteDoolittleHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Equals the lowest table entry, Arg.
	 */
	protected float getMinimumLimit() {
		return -4.5f;
	}
	
	/**
	 * Equals the highest table entry, Ile.
	 */
	protected float getMaximumLimit() {
		return 4.5f;
	}
	
	/**
	 * Codes 0 to 19 follow alphabetical one-letter order (A, C, D, E, ... W, Y); other codes give
	 * NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return 1.8f; // Ala
		case 1: return 2.5f; // Cys
		case 2: return -3.5f; // Asp
		case 3: return -3.5f; // Glu
		case 4: return 2.8f; // Phe
		case 5: return -0.4f; // Gly
		case 6: return -3.2f; // His
		case 7: return 4.5f; // Ile
		case 8: return -3.9f; // Lys
		case 9: return 3.8f; // Leu
		case 10: return 1.9f; // Met
		case 11: return -3.5f; // Asn
		case 12: return -1.6f; // Pro
		case 13: return -3.5f; // Gln
		case 14: return -4.5f; // Arg
		case 15: return -0.8f; // Ser
		case 16: return -0.7f; // Thr
		case 17: return 4.2f; // Val
		case 18: return -0.9f; // Trp
		case 19: return -1.3f; // Tyr
		default: return Float.NaN;
		}
	}
}
