/*
 * Creates trim adapters and adapter lists, and reads an adapter list from a table. The
 * createLinker overloads each forward to a TrimAdapterImpl constructor. fromTableModel checks the
 * table's column count and headers, then turns each row into an adapter through parseAdapterRow.
 * parseAdapterRow maps the row's action text to an action and strand and rejects names already
 * present in the list being built. isValidName supplies that uniqueness test, and
 * getNextUntitledName uses it to pick a free default name.
 */
package com.zalvevio.main.base;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.ReadsOfPair;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAction;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAlignScores;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimStrand;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public class TrimLinkerLibraryFactory
        extends
        TrimAdapterTools {

    /**
     * Builds an adapter from an existing one with the given symbols; which settings are taken from
     * linker is decided by TrimAdapterImpl.
     */
    public TrimAdapter createLinker(TrimAdapter linker, byte[] symbols){
        return (TrimAdapter) new TrimAdapterImpl(linker, symbols);
    }
    
    public TrimAdapter createLinker(String name, String trimSequence,
                                    TrimStrand strand, TrimAction trimAction){
        return (TrimAdapter) new TrimAdapterImpl(name, trimSequence, strand,
                trimAction);
    }
    
    public TrimAdapter createLinker(String name, String trimSequence,
                                    TrimStrand strand, TrimAction trimAction, TrimAlignScores score){
        return (TrimAdapter) new TrimAdapterImpl(name, trimSequence, strand,
                trimAction, score);
    }
    
    public TrimAdapter createLinker(String name, String trimSequence,
                                    ReadsOfPair readsOfPair, TrimStrand strand, TrimAction trimAction,
                                    TrimAlignScores score){
        return (TrimAdapter) new TrimAdapterImpl(name, trimSequence, readsOfPair,
                strand, trimAction, score);
    }
    
    /**
     * The only overload marked as an override; costs, length and mismatch percentage go to
     * TrimAdapterImpl without any check here.
     */
    @Override
    public TrimAdapter createLinker(String name, String trimSequence,
                                    TrimStrand strand, TrimAction trimAction, int matchingCost,
                                    int mismatchCost, int length, int percentMismatch){
        return (TrimAdapter) new TrimAdapterImpl(name, trimSequence, strand,
                trimAction, matchingCost, mismatchCost, length, percentMismatch);
    }
    
    public TrimAdapter createLinker(String name, String trimSequence,
                                    ReadsOfPair readsOfPair, TrimStrand strand, TrimAction trimAction,
                                    int matchingCost, int mismatchCost, int length, int percentMismatch){
        return (TrimAdapter) new TrimAdapterImpl(name, trimSequence, readsOfPair,
                strand, trimAction, matchingCost, mismatchCost, length,
                percentMismatch);
    }
    
    /**
     * Creates an adapter with TrimAdapterImpl's defaults.
     */
    public TrimAdapter createLinker(){
        return (TrimAdapter) new TrimAdapterImpl();
    }
    
    public TrimAdapterTableModel createTableModel(TrimAdapterList linkers){
        return new TrimAdapterTableModel(linkers);
    }
    
    public static final String LIBRARY_PREFIX = "ns";

    public static final String DEFAULT_ADAPTER_NAME = "New adapter";

    /**
     * Tries the plain default name first, then numbered names from 2 upward. With "New adapter"
     * and "New adapter-2" taken, the loop tries both and returns "New adapter-3". A "-1" suffix is
     * never produced.
     */
    public String getNextUntitledName(TrimAdapterList trimAdapterList){
        int index = 1;
        String name = DEFAULT_ADAPTER_NAME;
        while(!isValidName(name, trimAdapterList)){

            name = DEFAULT_ADAPTER_NAME + "-" + (++index);
        }
        return name;
    }
    
    /**
     * Linear scan with case-sensitive equals, so "Adapter" and "adapter" can both be present; an
     * empty list accepts any name.
     */
    public boolean isValidName(String adapterName, TrimAdapterList trimAdapterList){
        Iterator<TrimAdapter> it = trimAdapterList.iterator();
        while(it.hasNext()){
            TrimAdapter linker = it.next();
            if(linker.getName().equals(adapterName)){
                return false;
            }
        }
        return true;
    }

    @Override
    public TrimAdapterList fromTableModel(ClcTableModel tableModel)
            throws ParseException{
        final TrimAdapterList trimAdapterList = new TrimAdapterList();
        final int columnCount = TrimAdapterTableModel.COLUMN_COUNT;
        // Structural errors use offset 0, while row errors from parseAdapterRow use the zero-based
        // row index as the error offset.
        if (tableModel.getColumnCount() != columnCount) {
            throw new ParseException(
                    "Expected " + columnCount + " columns, but found "
                            + tableModel.getColumnCount() + " columns.", 0);
        }
        for (int i = 0; i < columnCount; i++) {
            // Headers are compared ignoring case, in fixed column order.
            if (!TrimAdapterTableModel.COLUMN_HEADERS[i]
                    .equalsIgnoreCase(tableModel.getColumnName(i))) {
                throw new ParseException(
                        "Name of column " + (i + 1) + " must be \""
                                + TrimAdapterTableModel.COLUMN_HEADERS[i]
                                + "\".", 0);
            }
        }

        // Parse rows
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String[] values = rowValues(tableModel, i);
            // Each row is checked against the adapters added so far, so a name repeated in the
            // table fails at its second occurrence and the whole parse aborts.
            TrimAdapter linker = parseAdapterRow(values, trimAdapterList, i);
            trimAdapterList.addTrimLinker(linker);
        }
        // A table with valid headers but no rows still fails here.
        if(trimAdapterList.getTrimLinkers().size() == 0){
            throw new ParseException("No adapter found in file.", 0);
        }
        return trimAdapterList;
    }

    private TrimAdapter parseAdapterRow(String[] values,
                                        TrimAdapterList linkers,
                                        int rowNumber)
            throws ParseException{
        // Columns are positional: name, sequence, read-of-pair description, action text, the text
        // read into autoReverseComplement, and the long form of the alignment scores.
        final String linkerName = values[0];
        String sequence = values[1];
        final ReadsOfPair readsOfPair = TrimAdapter.ReadsOfPair.valueOfDesc(
                values[2]);
        final String trimAction = values[3];
        final String autoReverseComplement = values[4];
        TrimAction action;
        TrimStrand strand;
        // Only the exact text "Discard the read" sets autoRevComp; for the two trim cases it
        // chooses discarding reads without a match over plain trimming.
        boolean autoRevComp = "Discard the read"
                .equals(autoReverseComplement);
        switch (trimAction) {
            case "Trim 5' end":
                action = autoRevComp
                        ? TrimAction.DISCARD_WHEN_NOT_FOUND
                        : TrimAction.TRIM;
                strand = TrimStrand.PLUS_STRAND;
                break;
            // 3' actions are stored as minus-strand adapters with the reverse complement of the
            // given sequence; "Trim 3' end" with column 4 "Discard the read" yields
            // DISCARD_WHEN_NOT_FOUND on MINUS_STRAND.
            case "Trim 3' end":
                action = autoRevComp
                        ? TrimAction.DISCARD_WHEN_NOT_FOUND
                        : TrimAction.TRIM;
                strand = TrimStrand.MINUS_STRAND;
                sequence = reverseComplement(sequence);
                break;
            case "Discard the read (end matches at 5')":
                action = TrimAction.DISCARD_WHEN_FOUND;
                strand = TrimStrand.PLUS_STRAND;
                break;
            case "Discard the read (end matches at 3')":
                action = TrimAction.DISCARD_WHEN_FOUND;
                strand = TrimStrand.MINUS_STRAND;
                sequence = reverseComplement(sequence);
                break;
            // Action text must equal one of the four cases exactly, including case and apostrophe.
            default:
                throw new ParseException(
                        "Unexpected match action: " + trimAction, rowNumber);
        }
        // Only the two discard-the-read cases can reach this error, when the row also asks to
        // discard reads lacking a match.
        if(action == TrimAction.DISCARD_WHEN_FOUND && autoRevComp){
            throw new ParseException(
                    "Can not discard both matching and nonmatching reads",
                    rowNumber);
        }
        final TrimAlignScores scores = TrimAlignScores
                .valueOfLongString(values[5]);
        // Name uniqueness is checked after the action, so an unknown action is reported before a
        // duplicate name.
        if (!isValidName(linkerName, linkers)) {
            throw new ParseException(
                    "Name is not valid, please check if name is unqiue",
                    rowNumber);
        }

        TrimAdapter linker = createLinker(linkerName, sequence, readsOfPair,
                strand, action, scores);
        // The sequence is validated only after construction, through the symbols TrimAdapterImpl
        // derives from it; an empty result rejects the row.
        if (Null.isEmpty(linker.getSymbols())) {
            throw new ParseException(
                    "Sequence of adapter is empty or contains illegal bases",
                    rowNumber);
        }
        return linker;
    }

    private String reverseComplement(String forwardSeq){
        return AlphabetTools.getReverseComplement(forwardSeq,
                AlphabetTools.getDnaAlphabet());
    }
    
    /**
     * Every cell becomes text through toString, and the array width follows the model's column
     * count, which fromTableModel has already matched to COLUMN_COUNT.
     */
    private static String[] rowValues(ClcTableModel tableModel, int row){
        final String[] values = new String[tableModel.getColumnCount()];
        for (int j = 0; j < values.length; j++) {
            values[j] = tableModel.getValueAt(row, j).toString();
        }
        return values;
    }

    /**
     * Wraps the given adapters in a new list through setTrimLinkers.
     */
    public TrimAdapterList createTrimLinkerLibrary(List<TrimAdapter> adapterSequences){
        TrimAdapterList tempLibrary = new TrimAdapterList();
        tempLibrary.setTrimLinkers(adapterSequences);
        return tempLibrary;
    }

    /**
     * Wraps a single adapter in a one-element list.
     */
    public TrimAdapterList createTrimLinkerLibrary(TrimAdapter trimLinker){
        TrimAdapterList tempLibrary = new TrimAdapterList();
        tempLibrary.setTrimLinkers(CreateList.of(trimLinker));
        return tempLibrary;
    }

}
