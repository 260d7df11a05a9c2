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
 * Lazy data provider that keeps a boolean per position of the primer and probe regions.
 */
public abstract class AbstractBinaryLazyDataProvider extends AbstractLazyDataProvider implements BinaryLazyDataProvider {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractBinaryLazyDataProvider");


    /**
     * Constructor.
     *
     * @param editorModel the model of the primer editor
     */
    public AbstractBinaryLazyDataProvider(PrimerEditorCommonModel editorModel) {
        // The model is set before recalculateData runs, because that method reads it to check
        // start-up and to fetch the sequences.
        this.editorModel = editorModel;
        recalculateData();
    }
  
    /**
     * Data from calculateInterval here is a boolean[], or null when the calculation failed.
     */
    protected DataKeeper getDataKeeper(int start, Object data, String type) {
        return new BooleanDataKeeper(start, (boolean[])data, type);
    }
    
    /**
     * Used for getting the value at a specific position within a region of the given type.
     *
     * @param position the position where the value is needed.
     * @return the value, or false if no region of the type covers the position
     */
    public boolean isValid(Sequence sequence, int position, int length, String type) {
        // The outer list has one entry per primer length, starting at firstDataKeeperLength. With
        // a minimum of 18, length 20 reads entry 2. Other lengths, or data still being calculated,
        // give false.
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
                        return ((boolean[])dataKeeper.getData())[position - start];
                }
        }
        return false;
    }
    
    /**
     * Same lookup without a type filter. The first covering keeper decides, so keepers named "No
     * primers", which calc puts first, win over the others.
     */
    public boolean isValid(Sequence sequence, int position, int length) {
        int index = length - firstDataKeeperLength;        
        if (dataKeeperLists != null && index >= 0 && index < dataKeeperLists.size()) {            
                List<List<DataKeeper>> sequenceDataKeepers = dataKeeperLists.get(index);
                List<DataKeeper> dataKeepers = sequenceDataKeepers.get(getDataKeeperListIndex(sequence));
                Iterator<DataKeeper> i = dataKeepers.iterator();
                while(i.hasNext()) {
                    DataKeeper dataKeeper = i.next();
                    int start = dataKeeper.getStart();
                    if(start <= position && position < dataKeeper.getEnd())
                        return ((boolean[])dataKeeper.getData())[position - start];
                }
        }
        return false;
    }
    /**
     * Should return a boolean[] if the calculation was successful.
     *
     * @param start the start position of the segment.
     * @param end   the end position of the segment.
     * @return the values of the segment.
     */
    protected abstract boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException;


    /**
     * Calculates the values of an interval; on the minus strand they are calculated on the
     * reverse complement of the interval with one flanking base on each side.
     */
    protected Object calculateInterval(Sequence input, int start, int end, int length, boolean isOnPositiveStrand) {
        try {
            if (isOnPositiveStrand)
                return calcBooleanInterval(input,  start, end, length);
            else {
                // Takes the interval plus one flanking base on each side where the sequence has
                // one. With start 10 and end 20 in 100 bases, that is 12 symbols from 9.
                byte[] syms = input.getSymbols(Math.max(0, start -1), Math.min(end + 1, input.getLength()));
                Sequence revSeq = FactoryManager.getInstance().getSequenceFactory().createSequence("", "", AlphabetTools.DNATYPE);
                // Reversing and complementing puts the flank after end first and the flank before
                // start last.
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
                boolean[] res = calcBooleanInterval(revSeq,  p1, p2, length);
                // Results come in minus-strand order, so they are reversed to line up with forward
                // positions from start.
                boolean[] tmpRes = new boolean[end - start];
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
                return calcBooleanInterval(input, start, end, length);
            else {
                // Forward interval [start, end) maps to [sl - end, sl - start) on the reverse
                // complement. For example, 10 to 20 in 100 bases becomes 80 to 90. The results are
                // then reversed into forward order.
                Sequence revSeq = SequenceTools.getReverseComplement(input);
                int sl = revSeq.getLength();
                boolean[] res = calcBooleanInterval(revSeq, sl - end, sl - start, length);
                boolean[] tmpRes = new boolean[end - start];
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
}
