/*
 * Maps each of twenty amino-acid symbol codes to a fixed Engelman scale value, with limits taken
 * from the table's extremes. Window lengths and the MIN_MAX gradient type go to the superclass
 * unchanged; this class adds only the name, id, value table and bounds.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class EngelmanHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {

	public EngelmanHydroPlotInfoProviderModel(int[] windowLengths) {
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}
	
	public String getId() {
		return "EngelmanHydroPlotInfoProvider";
	}
	
	public String getName() {
		return "Engelman";
	}
	
	/**
	 * The editor model argument is not used; the clone copies only the window lengths from
	 * getWindowLengths().
	 */
	public EngelmanHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new EngelmanHydroPlotInfoProviderModel(getWindowLengths());
	}
	
	/**
	 * Codes 0 to 19 follow alphabetical one-letter order (A, C, D, E, ... W, Y); other codes give
	 * NaN. This scale has the widest spread here, from -12.3 to 3.7.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: return 1.6f; // Ala
		case 1: return 2.0f; // Cys
		case 2: return -9.2f; // Asp
		case 3: return -8.2f; // Glu
		case 4: return 3.7f; // Phe
		case 5: return 1.0f; // Gly
		case 6: return -3.0f; // His
		case 7: return 3.1f; // Ile
		case 8: return -8.8f; // Lys
		case 9: return 2.8f; // Leu
		case 10: return 3.4f; // Met
		case 11: return -4.8f; // Asn
		case 12: return -0.2f; // Pro
		case 13: return -4.1f; // Gln
		case 14: return -12.3f; // Arg
		case 15: return 0.6f; // Ser
		case 16: return 1.2f; // Thr
		case 17: return 2.6f; // Val
		case 18: return 1.9f; // Trp
		case 19: return -0.7f; // Tyr
		default: return Float.NaN;
		}
	}
	
	/**
	 * Equals the lowest table entry, Arg; keep the two in step when the table changes.
	 */
	protected float getMinimumLimit() {
		return -12.3f;
	}

	/**
	 * Equals the highest table entry, Phe at 3.7.
	 */
	protected float getMaximumLimit() {
		return 3.7f;
	}

}
