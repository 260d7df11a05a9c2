package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Lazy data provider that keeps a double value per position of the primer and probe regions
 * and checks it against minimum and maximum limits.
 */
public abstract class AbstractLimitedDataProvider extends AbstractLazyDataProvider implements LimitedDataProvider {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractLimitedDataProvider");
    
    /**
     * Constructor.
     *
     * @param editorModel the model of the primer editor
     */
    public AbstractLimitedDataProvider(PrimerEditorCommonModel editorModel) {
        // The model is set before recalculateData runs, because that method reads it to check
        // start-up and to fetch the sequences.
        this.editorModel = editorModel;
        recalculateData();
    }
  

    /**
     * Used for getting the value at a specific position within a region of the given type.
     *
     * @param position the position where the value is needed.
     * @return the value, or NaN if no region of the type covers the position
     */
    public double getValue(Sequence sequence, int position, int length, String type) {
        // The outer list has one entry per primer length, starting at firstDataKeeperLength. With
        // a minimum of 18, length 20 reads entry 2. Other lengths, or data still being calculated,
        // give NaN.
        int index = length - firstDataKeeperLength;        
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {            
                List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
                List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
                Iterator<DataKeeper> i = dataKeepers.iterator();
                while(i.hasNext()) {
                    DataKeeper dataKeeper = i.next();
                    // Type names match case-insensitively, and the first keeper of that type
                    // covering the position decides.
                    if (!dataKeeper.getType().equalsIgnoreCase(type) ) continue;
                    int start = dataKeeper.getStart();
                    if(start <= position && position < dataKeeper.getEnd())
                        return ((double[])dataKeeper.getData())[position - start];
                }
        }
        return Double.NaN;
    }
    
    
    /**
     * Untyped lookup where the first covering keeper decides. Gives NaN when nothing covers the
     * position or data is not ready.
     */
    public double getValue(Sequence sequence, int position, int length) {
        int index = length - firstDataKeeperLength;
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {            
                List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
                List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
                Iterator<DataKeeper> i = dataKeepers.iterator();
                while(i.hasNext()) {
                    DataKeeper dataKeeper = i.next();
                    int start = dataKeeper.getStart();
                    if(start <= position && position < dataKeeper.getEnd())
                        return ((double[])dataKeeper.getData())[position - start];
                }
        }
        return Double.NaN;
    }
   
    
    /**
     * Get the minimum value for a specific sequence in the view.
     */
    public abstract double getMinimumLimit(Sequence sequence);

    /**
     * Get the maximum value for a specific sequence in the view.
     */
    public abstract double getMaximumLimit(Sequence sequence);

    /**
     * Get the current minimum limit.
     */
    public abstract double getMinimum();

    /**
     * Get the current maximum limit.
     */
    public abstract double getMaximum();

    /**
     * Should return a double[] if the calculation was successful.
     *
     * @param sequence   Input sequence
     * @param start the start position of the segment.
     * @param end   the end position of the segment.
     * @return the values of the segment.
     */
    protected abstract double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) throws PersistenceException;

   
    /**
     * Calculates the values of an interval; on the minus strand they are calculated on the
     * reverse complement of the interval with one flanking base on each side.
     */
    protected Object calculateInterval(Sequence input, int start, int end, int length, boolean isOnPositiveStrand) {
        try {
            if (isOnPositiveStrand)
                return calcDoubleInterval(input,  start, end, length);
            else {
                // Takes the interval plus one flanking base on each side where the sequence has
                // one. With start 10 and end 20 in 100 bases, that is 12 symbols from 9, reversed
                // and complemented.
                byte[] syms = input.getSymbols(Math.max(0, start -1), Math.min(end + 1, input.getLength()));
                Sequence revSeq = FactoryManager.getInstance().getSequenceFactory().createSequence("", "", AlphabetTools.DNATYPE);
                byte[] revCompSyms = new byte[syms.length];
                for (int i = 0; i < syms.length; i++) {
                    revCompSyms[i] = (byte)AlphabetTools.getDnaAlphabet().getComplement(syms[syms.length - 1 - i]);
                }
                revSeq.startNoUndoBlock();
                revSeq.appendSymbols(revCompSyms);
                revSeq.endNoUndoBlock();
                // p1 skips the leading flank, which exists only if end is before the sequence end.
                // p2 drops the trailing flank, which exists only if start is above 0. For the 12
                // symbols above, p1 = 1 and p2 = 11, which covers ten positions.
                int p1 = Math.min(1, input.getLength() - end);
                int p2 = revCompSyms.length - Math.min(1, start);
                double[] res = calcDoubleInterval(revSeq,  p1, p2, length);
                // Results come in minus-strand order, so they are reversed to line up with forward
                // positions from start.
                double[] tmpRes = new double[end - start];
                for (int i = 0; i < tmpRes.length; i++) {
                    tmpRes[(tmpRes.length - 1 - i)] = res[i];
                }
                return tmpRes;
            }
        }
        catch (PersistenceException e) {
            // A failed calculation yields null instead of values.
            LOGGER.error("", e);
            return null;
        }
    }
    
    
    /**
     * Calculates the values of an interval; on the minus strand they are calculated on the
     * reverse complement of the whole sequence.
     */
    protected Object calculateInterval2(Sequence input, int start, int end, int length, boolean isOnPositiveStrand) {
        try {
            if (isOnPositiveStrand)
                return calcDoubleInterval(input, start, end, length);
            else {
                // Forward interval [start, end) maps to [sl - end, sl - start) on the reverse
                // complement. For example, 10 to 20 in 100 bases becomes 80 to 90. The results are
                // then reversed into forward order.
                Sequence revSeq = SequenceTools.getReverseComplement(input);
                int sl = revSeq.getLength();
                double[] res = calcDoubleInterval(revSeq, sl - end, sl - start, length);
                double[] tmpRes = new double[end - start];
                for (int i = 0; i < tmpRes.length; i++) {
                    tmpRes[(tmpRes.length - 1 - i)] = res[i];
                }
                return tmpRes;
            }
        }
        catch (PersistenceException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Data from calculateInterval here is a double[], or null when the calculation failed.
     */
    protected DataKeeper getDataKeeper(int start, Object data, String type) {
        return new DoubleDataKeeper(start, (double[])data, type);
    }
    
    /**
     * Both bounds are inclusive. Providers that also implement SpecialLimitedDataProvider use
     * per-sequence limits for the two inner primer region types and the TaqMan probe region type.
     */
    public boolean isValid(Sequence sequence, int position, int length, String type) {
       double minValue = getMinimum();
       double maxValue = getMaximum();
       if(this instanceof SpecialLimitedDataProvider && ("Forward inner primer region".equals(type) || "Reverse inner primer region".equals(type) || "Forward TaqMan probe region".equals(type)) ) {
           minValue = ((SpecialLimitedDataProvider) this).getSpecialMinimum(sequence);
           maxValue = ((SpecialLimitedDataProvider) this).getSpecialMaximum(sequence);
       }
       double value = getValue(sequence, position, length, type);
       // NaN means no region of the type covers the position or the data is not ready, and it
       // counts as invalid.
       if(Double.isNaN(value)) return false;
       if(minValue <= value && value <= maxValue)
          return true;
       return false;
    }

    /**
     * The type comes from the first covering region, so the special limits apply only when that
     * region has one of the three special types.
     */
    public boolean isValid(Sequence sequence, int position, int length) {
       double minValue = getMinimum();
       double maxValue = getMaximum();
       String type = getType(sequence, position, length);
       if(this instanceof SpecialLimitedDataProvider && ("Forward inner primer region".equals(type) || "Reverse inner primer region".equals(type) || "Forward TaqMan probe region".equals(type)) ) {
           minValue = ((SpecialLimitedDataProvider) this).getSpecialMinimum(sequence);
           maxValue = ((SpecialLimitedDataProvider) this).getSpecialMaximum(sequence);
       }
       double value = getValue(sequence, position, length);
       if(Double.isNaN(value)) return false;
       if(minValue <= value && value <= maxValue)
          return true;
       return false;
    }
    
}
