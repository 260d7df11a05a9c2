/*
 * Flattens nested pattern discovery output into a Swing table with one row per feature found on a
 * sequence in an iteration. The row data sits in parallel lists that share one row index, and
 * getRowCount takes the length of sequenceNames. The column layout depends on whether iterations
 * is greater than 1: only then is there an iteration column at index 1 and an iteration list, and
 * initColumnNames and getValueAt apply the same split. writeReplace and restoreState move the
 * lists and scalars to and from a value object, and restoreState rebuilds the column names from
 * the restored iteration count.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PatternDiscoveryTableModel  extends AbstractTableModel implements Replaceable{

    private static final long serialVersionUID = 1L;

    /**
     * Every list from here to endPos gets exactly one entry per row, so row r in each list
     * describes the same feature.
     */
    private List<String> sequenceNames;
    /**
     * Created only by initColumnNames when iterations is greater than 1; otherwise it is never
     * allocated or read.
     */
    private List<Integer> iteration;
    private List<Integer> patternLengths;
    private List<String> pattern;
    private List<Double> modelScore;
    private List<Double> patternScore;
    private List<Integer> startPos;
    private List<Integer> endPos;
    private String columnNames[];
    private int iterations;
    private double noise;
    /**
     * Nine header texts; index 0 is the table heading returned by getHeaderText, and the others
     * are picked by initColumnNames as column names.
     */
    private static final String[] headerTexts = new String[]{decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode(""),
                                                                decode("")
    };

    /*
     * header texts are stored XOR-obfuscated and decoded on class load
     */
    private static String decode(String encoded) {
        int[] key = {78, 107, 87, 102, 67};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public PatternDiscoveryTableModel() {

    }

    /**
     * features.get(i).get(j) holds the features found in iteration i on sequence j of seqList,
     * patternScores.get(i).get(j).get(k) is the score of the k-th of those features, and
     * modelScores holds one score per iteration.
     */
    public PatternDiscoveryTableModel(List<List<List<Feature>>> features, List<Sequence> seqList, double noise, List<List<List<Double>>> patternScores, List<Double> modelScores, int iterations){

            this.iterations = iterations;
            this.noise = noise;
            // Must run before the loop because it allocates the iteration list that the loop
            // appends to when iterations is greater than 1.
            initColumnNames(iterations);
            sequenceNames = new ArrayList<String>();
            pattern = new ArrayList<String>();
            patternLengths = new ArrayList<Integer>();
            modelScore = new ArrayList<Double>();
            patternScore = new ArrayList<Double>();
            startPos = new ArrayList<Integer>();
            endPos = new ArrayList<Integer>();
            Sequence currentSeq;
            for (int i=0; i<iterations; i++) {
                List<List<Double>> currentScores = patternScores.get(i);
                List<List<Feature>> currentFeatures = features.get(i);
                for (int j=0; j<seqList.size(); j++) {
                    currentSeq = seqList.get(j);
                    List<Double> currentSeqScores = currentScores.get(j);
                    List<Feature> currentSeqFeatures = currentFeatures.get(j);
                    // A null feature list means no hits for this sequence in this iteration and
                    // adds no rows, though its score list has already been fetched above.
                    if (currentSeqFeatures != null) {
                        for (int k = 0; k < currentSeqFeatures.size(); k++) {
                            Region currentRegion = currentSeqFeatures.get(k).getRegion();
                            // Both ends use the minimum of their positions, so a region from 10 to
                            // 15 stores start 10, end 15 and length 5.
                            int start = currentRegion.getFirstPos().getMin();
                            int end = currentRegion.getLastPos().getMin();
                            sequenceNames.add(currentSeq.getName());
                            patternLengths.add(end - start);
                            if (iterations>1) iteration.add(i);
                            Sequence currentMotif = currentSeq.getSubsequence(currentRegion);
                            pattern.add(currentMotif.getString());
                            currentMotif.increaseUsage();
                            currentMotif.decreaseUsage();
                            // The iteration's model score is repeated on every row produced in
                            // that iteration.
                            modelScore.add(modelScores.get(i));
                            patternScore.add(currentSeqScores.get(k));
                            startPos.add(start);
                            endPos.add(end);

                        }
                    }
                }
            }
    }

    public void setNoise(int nois){
        // Turns a whole-number percentage into a fraction, so 30 becomes 0.3; dividing by 100.0
        // keeps the integer division from truncating it to 0.
        this.noise = (nois / 100.0);
    }

    /**
     * Columns that getValueAt does not map give null, which is shown as an empty tooltip.
     */
    public String getToolTip(int row, int col){
        Object value = getValueAt(row, col);
        if(value == null)
            return "";
        return(value.toString());
    }


    public String getHeaderText(){
        return headerTexts[0];
    }


    private void initColumnNames(int iterations){
        if(iterations >1){
            // Column order with iterations is header texts 2, 4, 8, 1, 7, 6, 3, 5, matching
            // getValueAt cases 0 to 7 in turn.
            this.columnNames = new String [] {headerTexts[2], headerTexts[4], headerTexts[8], headerTexts[1], headerTexts[7], headerTexts[6], headerTexts[3], headerTexts[5]};
            iteration = new ArrayList<Integer>();
        }else{

            // The same order without the iteration column, so every later column shifts down by
            // one index.
            this.columnNames = new String [] {headerTexts[2], headerTexts[8], headerTexts[1], headerTexts[7], headerTexts[6], headerTexts[3], headerTexts[5]};
        }
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getColumnCount(){
        return columnNames.length;
    }

    public int getRowCount(){
        return sequenceNames.size();
    }

    /**
     * Maps a column index to its parallel list using the same iterations test as initColumnNames;
     * an index outside the layout falls through to null.
     */
    public Object getValueAt(int row, int col){
        if(iterations >1){
            switch(col){
                case 0:
                    return sequenceNames.get(row);
                case 1:
                    return iteration.get(row);
                case 2:
                    return pattern.get(row);
                case 3:
                    return patternLengths.get(row);
                case 4:
                    return modelScore.get(row);
                case 5:
                    return patternScore.get(row);
                case 6:
                    return startPos.get(row);
                case 7:
                    return endPos.get(row);
            }
        }else{
            switch(col){
                case 0:
                    return sequenceNames.get(row);
                case 1:
                    return pattern.get(row);
                case 2:
                    return patternLengths.get(row);
                case 3:
                    return modelScore.get(row);
                case 4:
                    return patternScore.get(row);
                case 5:
                    return startPos.get(row);
                case 6:
                    return endPos.get(row);
            }
        }
        return null;
    }



    public void restoreState(Object o) throws ObjectStreamException {
        PatternDiscoveryTableModelValue v = (PatternDiscoveryTableModelValue) o;
        iterations = v.iterations;
        // Called before the lists are assigned; it also allocates a fresh iteration list, which
        // the next lines replace with the stored one when iterations is greater than 1.
        initColumnNames(iterations);
        sequenceNames = v.sequenceNames;
        if (iterations >1) iteration = v.iteration;
        pattern = v.pattern;
        patternLengths = v.patternLengths;
        modelScore = v.modelScore;
        patternScore = v.patternScore;
        startPos = v.startPos;
        endPos = v.endPos;
        // This is the fraction as held by the model; PatternDiscoveryResult may then override it
        // through setNoise.
        noise = v.noise;        
    }

    /**
     * Assigns the model's own list references to the value rather than copying them; the iteration
     * list is written only when the layout has an iteration column.
     */
    public Object writeReplace() throws ObjectStreamException {
        PatternDiscoveryTableModelValue v = new PatternDiscoveryTableModelValue();
        v.sequenceNames = sequenceNames;
        v.iterations = iterations;
        if (iterations >1) v.iteration = iteration;
        v.pattern = pattern;
        v.patternLengths = patternLengths;
        v.modelScore = modelScore;
        v.patternScore = patternScore;
        v.startPos = startPos;
        v.endPos = endPos;
        v.noise = noise;
        return v;
    }
}
