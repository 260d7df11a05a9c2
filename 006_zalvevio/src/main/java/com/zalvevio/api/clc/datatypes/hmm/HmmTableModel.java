/*
 * Presents the emission probabilities of a pattern HMM as a table, with one row per alphabet
 * symbol and, after the Symbols column, one column per pattern state. The constructor takes the
 * model nested in state 3 of the object's HMM and copies the first frequency model of each pattern
 * state into a frequency grid. It also picks DNA or protein symbols from the alphabet size and
 * writes that size and a subtype back to the object. The getters then read only these cached
 * arrays, not the HMM.
 */
package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Arrays;

public class HmmTableModel extends RepaintableTableModel {

    private static final long serialVersionUID = -7759952781287835633L;
    private final PatternHmmObject object;

    /**
     * The pattern HMM held as the model of state 3
     */
    private HmmIF patternHmm;

    /**
     * Headers to use for the tables, first column is 'Symbols'
     */
    private String[] headers;

    /**
     * The emission models of the pattern states
     */
    private ModelDescription[] models;
    
    /**
     * The hmm
     */
    private HmmIF hmm;

    /**
     * The table with the frequencies
     */
    private Double frequencies[][];

    /**
     * Characters to show instead of numbers, in the alphabet
     */
    private Character[] characters;

    public HmmTableModel(PatternHmmObject object) {
        this.object = object;
        this.hmm = this.object.getHmm();
        this.patternHmm = (HmmIF) this.hmm.getState(3).getModel();

        // Get the first model of each pattern state
        int states = this.patternHmm.getStateCount();
        // The first and last states of the pattern HMM get no column, and slot 0 of the headers is
        // Symbols; for example, 7 states give 6 headers and 5 models, covering states 1 to 5.
        this.headers = new String[states - 1];
        this.models = new ModelDescription[states - 2];
        this.headers[0] = "Symbols";
        for (int i = 1; i < this.headers.length; i++) {
            this.headers[i] = "State " + i;
            // Only the first sub-model of each compound state is shown, and it must be a
            // SingleFrequencyModel for the casts below to succeed.
            this.models[i - 1] = ((CompoundModel) this.patternHmm.getState(i).getModel()).getModels()[0];
        }
        // The alphabet size comes from the state 1 frequency vector; a size of 4 is treated as DNA
        // and any other size as protein.
        this.object.alphabetSize = ((SingleFrequencyModel) this.models[0]).getFrequency().length;
        this.object.getObjectHolder().setSubType(this.object.alphabetSize == 4 ? "DNA" : "PROTEIN");
        String type = null;
        if (this.object.alphabetSize == 4) {
            type = AlphabetTools.DNATYPE;
        } else {
            type = AlphabetTools.PROTEINTYPE;
        }
        this.characters = new Character[this.object.alphabetSize];
        for (int i = 0; i < this.object.alphabetSize; i++) {
            // Maps symbol codes 0 to size-1 to their display characters, which label the rows in
            // column 0.
            this.characters[i] = AlphabetTools.getAlphabet(type).getSymbol((byte) i).getCharName();
        }

        // frequencies[i] holds pattern state i+1, which is why getValueAt subtracts 1 from the
        // column index.
        this.frequencies = new Double[this.models.length][this.object.alphabetSize];
        for (int i = 0; i < this.models.length; i++) {
            for (int j = 0; j < this.object.alphabetSize; j++) {
                this.frequencies[i][j] = ((SingleFrequencyModel) this.models[i]).getFrequency()[j];
            }
        }

    }


    @Override
    public boolean[] getDefaultColumns() {
        boolean b[] = new boolean[this.getColumnCount()];

        // With more than five columns, only Symbols, the first two states and the last two states
        // are shown by default; for example, 8 columns show 0, 1, 2, 6 and 7. Smaller tables show
        // every column.
        if (this.getColumnCount() > 5) {
            int i = this.getColumnCount() - 1;
            b[this.getColumnCount() - 2] = true;
            b[i] = true;
            b[2] = true;
            b[1] = true;
            b[0] = true;
        } else {
            Arrays.fill(b, true);
        }
        return b;

    }

    @Override
    public String getDescription(int row, int col) {
        if (col == 0) {
            return "Symbols in the alphabet";
        } else {
            return "Emission probabilities for state " + col;
        }
    }

    @Override
    public String getToolTip(int columnIndex) {
        return this.getColumnName(columnIndex);
    }

    @Override
    public String getHeaderText() {
        return "Emission probabilities for pattern states";
    }

    @Override
    public int getRowCount() {
        // The row count is the alphabet size, read again from the state 1 frequency vector.
        return ((SingleFrequencyModel) this.models[0]).getFrequency().length;
    }

    @Override
    public int getColumnCount() {
        return this.headers.length;
    }

    public int getMaxNumberOfDecimals() {
        return 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return this.characters[row];
        } else {
            return this.frequencies[column - 1][row];
        }
    }

   
    
    @Override
    public String getColumnName(int column) {
            return this.headers[column];
    }
     
   

}
