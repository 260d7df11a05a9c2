/*
 * Wraps the result of a pattern discovery run as a platform object whose displayable content is a
 * table model built from per-iteration features and scores. Serialization goes through
 * writeReplace, which copies the base object state plus the table model, the noise percentage and
 * the iteration count into a value object. restoreState reverses that and, when the stored
 * percentage is nonzero, pushes it into the restored table model as a fraction.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.TableModel;

public class PatternDiscoveryResult extends AbstractClcObject implements Replaceable {

  private static final long serialVersionUID = 1L;
  
  private PatternDiscoveryTableModel tableModel = null;

  /**
   * nois is a whole-number percentage; the constructors do not assign it, restoreState reads it
   * back and getNois exposes it.
   */
  private int iterations, nois;

  public PatternDiscoveryResult() {

  }

     public PatternDiscoveryResult(List<List<List<Feature>>> features, List<Sequence> seqList, double noise, List<List<List<Double>>> patternScores, List<Double> modelScores, int iterations) {
        this.iterations=iterations;
        // All row building happens in the table model, and the double noise argument goes only
        // into the model, not into nois.
        this.tableModel = new PatternDiscoveryTableModel(features, seqList, noise, patternScores, modelScores, iterations);

        

    }

    public TableModel getTableModel(){
        return tableModel;
    }

   
    @Override
    public Object writeReplace() throws ObjectStreamException {
        PatternDiscoveryResultValue value = new PatternDiscoveryResultValue();
        // The base object state is written into the value before this class's own fields are
        // added.
        super.writeReplaceClcObject(value);
        value.tableModel = tableModel;
        value.nois = nois;
        value.iterations = this.iterations;
        return value; 
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        PatternDiscoveryResultValue value = (PatternDiscoveryResultValue) state;
        super.restoreStateClcObject(value);
        tableModel = (PatternDiscoveryTableModel) value.tableModel;
        // A stored percentage of 25 replaces the model's noise with 0.25, while 0 leaves the noise
        // the table model restored for itself untouched.
        if (value.nois != 0) tableModel.setNoise(value.nois);
        this.nois = value.nois;
        this.iterations = value.iterations;
    }

    public String getClassKey() {

        return classKey;
    }
    /**
     * getClassKey returns this static string, which is computed once when the class is
     * initialized.
     */
    private static final String classKey = decode("");

    /*
     * class key is stored XOR-obfuscated and decoded on class load
     */
    private static String decode(String encoded) {
        int[] key = {52, 103, 64, 111, 108};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public int getNois() {
        return nois;
    }

}
