/*
 * Holds the outcome of a pattern search: the matches, the searched sequences, the search string,
 * the accuracy as a whole-number percentage, a type string and a PatternSearchTableModel built
 * from the matches. Serialization stores the table model only when matches is null. Otherwise
 * restoreState rebuilds the model from the restored matches, search string, type and accuracy, so
 * both paths end with a model present.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternSearchResult extends AbstractClcObject implements Replaceable {

    private static final long serialVersionUID = 1L;
    
    private String searchString;
    
    private int accuracy;
    private PatternSearchTableModel tableModel=null;
    /**
     * Taken from the table model after it is built and saved alongside it, so it survives
     * serialization even when the model itself is not stored.
     */
    private List accResults;
    private String seqString, type;
    private List seqList, matches;

    public PatternSearchResult(List matches, List seqList, String searchString, double accuracy,String type) {

        // The fractional accuracy is truncated to a percentage, so 0.857 becomes 85, and that
        // integer is what the table model receives and what is serialized.
        this.accuracy = (int)(accuracy*100);
        this.searchString = searchString;
        this.seqList = seqList;
        this.type = type;
        this.matches = matches;
        // Requires a non-empty seqList whose first element is a Sequence; only the text of that
        // first sequence is kept.
        seqString = ((Sequence)seqList.get(0)).toString();
        tableModel = new PatternSearchTableModel(matches, searchString, type, this.accuracy);
        accResults = tableModel.getAccResults();

    }

    public PatternSearchResult() {

    }

    public TableModel getTableModel(){
            return tableModel;
    }
    public int getRowCount(){
        // Delegates to the table model, so it works only after the full constructor or
        // restoreState has set one.
        return getTableModel().getRowCount();
    }
    
    public Object writeReplace() throws ObjectStreamException {
        PatternSearchResultValue value = new PatternSearchResultValue();
        super.writeReplaceClcObject(value);
        // With matches present the model is left out, because restoreState can regenerate it from
        // the matches and the other stored fields.
        if (matches==null) value.tableModel = tableModel;
        value.accResults = accResults;
        value.accuracy = accuracy;
        value.motif = this.searchString;
        value.seqList = seqList;
        value.seqString = seqString;
        value.matches = matches;
        value.type = this.type;
        return value;

    }

    public void restoreState(Object o) throws ObjectStreamException {
        PatternSearchResultValue v = (PatternSearchResultValue) o;
        super.restoreStateClcObject(v);           
        accResults = v.accResults;
        tableModel = (PatternSearchTableModel) v.tableModel;
        searchString = v.motif;
        accuracy = v.accuracy;
        seqList = v.seqList;
        seqString = v.seqString;
        matches = v.matches;
        type = v.type;
        // Runs after every field is restored because the rebuilt model reads matches,
        // searchString, type and accuracy.
        if(tableModel==null){                       
           tableModel = new PatternSearchTableModel(matches, searchString, type, accuracy);
        }
    }
    public String getClassKey() {
        return classKey;
    }


    /**
     * getClassKey returns this static string, computed once when the class is initialized.
     */
    private static final String classKey = decode("");

    /*
     * class key is stored XOR-obfuscated and decoded on class load
     */
    private static String decode(String encoded) {
        int[] key = {28, 124, 120, 39, 83};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
    
}
