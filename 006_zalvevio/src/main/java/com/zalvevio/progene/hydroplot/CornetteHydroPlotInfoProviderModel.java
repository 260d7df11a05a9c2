/*
 * Maps each of twenty amino-acid symbol codes to a fixed Cornette scale value and reports the
 * table's lowest and highest entries as plot limits. The window lengths and the MIN_MAX gradient
 * type go to the superclass unchanged; this class adds only the name, id, value table and bounds.
 */
package com.zalvevio.progene.hydroplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class CornetteHydroPlotInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel {

	public CornetteHydroPlotInfoProviderModel(int[] windowLengths) {
		super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
	}

	public String getId() {
		return "CornetteHydroPlotInfoProvider";
	}

	public String getName() {
		return "Cornette";
	}

	@Override
	public CornetteHydroPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		return new CornetteHydroPlotInfoProviderModel(getWindowLengths());
	}

	/**
	 * Codes 0 to 19 follow the alphabetical order of one-letter amino-acid codes (A, C, D, E, ...
	 * W, Y); any other code yields NaN.
	 */
	protected float getResidueValue(int symbol) {
		switch (symbol) {
		case 0: // Ala
			return 0.2f;
		case 1: // Cys
			return 4.1f;
		case 2: // Asp
			return -3.1f;
		case 3: // Glu
			return -1.8f;
		case 4: // Phe
			return 4.4f;
		case 5: // Gly
			return 0.0f;
		case 6: // His
			return 0.5f;
		case 7: // Ile
			return 4.8f;
		case 8: // Lys
			return -3.1f;
		case 9: // Leu
			return 5.7f;
		case 10: // Met
			return 4.2f;
		case 11: // Asn
			return -0.5f;
		case 12: // Pro
			return -2.2f;
		case 13: // Gln
			return -2.8f;
		case 14: // Arg
			return 1.4f;
		case 15: // Ser
			return -0.5f;
		case 16: // Thr
			return -1.9f;
		case 17: // Val
			return 4.7f;
		case 18: // Trp
			return 1.0f;
		case 19: // Tyr
			return 3.2f;
		default:
			return Float.NaN;
		}
	}

	/**
	 * Equals the smallest table entry, shared by Asp and Lys; a table value below -3.1 would need
	 * this bound lowered.
	 */
	protected float getMinimumLimit() {
		return -3.1f;
	}

	/**
	 * Equals the largest table entry, Leu; keep it in step if the table changes.
	 */
	protected float getMaximumLimit() {
		return 5.7f;
	}

}
