package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

/**
 * Table model for an HMM. Content is:
 * <ul>
 * <li> one column with the known symbols in the alphabet
 * <li>one column per state with the emission probabilities for each symbol
 * in the state models
 * </ul>
 */
public class HmmTableModel extends RepaintableTableModel {

	private static final long serialVersionUID = -7759952781287835633L;

	// Hmm Components
	private HmmIF hmm;
	private HmmIF patternHmm;
	private ModelDescription[] models;
	private Double[][] frequencies;
	private Character[] characters;
	private String[] headers;

	// Other
	private final PatternHmmObject object;

	/**
	 * The HMM's state 3 must hold the pattern HMM as its model. The pattern HMM's first and last
	 * states get no column. For example, 6 states give 5 headers ("Symbols" plus states 1 to 4)
	 * and 4 emission models.
	 */
	public HmmTableModel(PatternHmmObject obj) {
		// Store the object ref.
		object = obj;

		// Store the general hmm
		hmm = object.getHmm();

		// Store the pattern state
		patternHmm = (HmmIF) hmm.getState(3).getModel();

		// Initialize headers
		int sts = patternHmm.getStateCount();
		headers = new String[sts - 1];
		models = new ModelDescription[sts - 2];
		headers[0] = "Symbols";

		// Get the state models
		for (int i = 1; i < headers.length; i++) {
			headers[i] = "State " + i;
			models[i - 1] = ((CompoundModel) patternHmm.getState(i).getModel())
					.getModels()[0];
		}

		
		//Recalculate alphatype
		// Get the alphabet size. All should be the same size
		object.alphabetSize = ((SingleFrequencyModel) models[0]).getFrequency().length;
		
		//Set the object subtype hint
		object.getObjectHolder().setSubType(
				object.alphabetSize == 4 ? "DNA" : "PROTEIN");

		// Get the alphabet type
		String alpha = null;
		// A size of exactly 4 means DNA; any other size is treated as protein.
		if (object.alphabetSize == 4) {

			alpha = AlphabetTools.DNATYPE;
		} else {
			alpha = AlphabetTools.PROTEINTYPE;
		}

		// Make charater symbols
		characters = new Character[object.alphabetSize];
		for (int i = 0; i < object.alphabetSize; i++) {
			// Symbol index i is cast to a byte, so row i pairs the symbol with frequency index i.
			characters[i] = new Character(AlphabetTools.getAlphabet(alpha)
					.getSymbol(((byte) i)).getCharName());
		}

		// Fill frequencies
		frequencies = new Double[models.length][object.alphabetSize];
		for (int i = 0; i < models.length; i++) {
			for (int j = 0; j < object.alphabetSize; j++) {
				frequencies[i][j] = new Double(
						((SingleFrequencyModel) models[i]).getFrequency()[j]);
			}
		}
	}

	public void cleanup() {
	}

	@Override
	public boolean[] getDefaultColumns() {
		boolean[] columns = new boolean[getColumnCount()];
		// With more than 5 columns, only the first three and last two are shown by default. For
		// example, 8 columns show 0, 1, 2, 6 and 7.
		if (getColumnCount() > 5) {
			columns[getColumnCount() - 2] = true;
			columns[getColumnCount() - 1] = true;
			columns[2] = true;
			columns[1] = true;
			columns[0] = true;
		} else {
			Arrays.fill(columns, true);
		}

		return columns;
	}

	public String getDescription(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return "Symbols in the alphabet";
		}

		return "Emission probabilities for state " + columnIndex;
	}

	public String getToolTip(int columnIndex) {
		return getColumnName(columnIndex);
	}

	public String getHeaderText() {
		return "Emission probabilities for pattern states";
	}

	/**
	 * The pattern HMM needs at least 3 states, so models[0] exists.
	 */
	public int getRowCount() {
		return ((SingleFrequencyModel) models[0]).getFrequency().length;
	}

	public int getColumnCount() {
		return headers.length;
	}

	public int getMaxNumberOfDecimals() {
		return 4;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return characters[rowIndex];
		}

		// Column c shows state c, whose frequencies are stored at index c - 1.
		return frequencies[columnIndex - 1][rowIndex];
	}

	public String getColumnName(int columnIndex) {
		return headers[columnIndex];
	}
}
