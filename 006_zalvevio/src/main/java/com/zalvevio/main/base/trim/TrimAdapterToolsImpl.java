package com.zalvevio.main.base.trim;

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
import java.util.List;

/**
 * Implementation of the factory class for linkers used by trim sequences.
 *
 */
public class TrimAdapterToolsImpl extends TrimAdapterTools 
{
    public static final String NOT_SET = "ns";
    public static final String UNTITLED = "New adapter";


    public TrimAdapter createLinker(TrimAdapter linker, byte[] symbols) 
    {
        return new TrimAdapterImpl(linker, symbols);
    }


    /**
     * Creates a new linker based on the given parameters.
     *
     * @param name         the name of the linker.
     * @param symbols      the base-pairs of the linker sequence.
     * @param strand       which strand(s) of the trimmed sequence that should search for adapters/linkers/primers.
     * @param trimAction   what method will be used to find/locate linker/adapter/primer consensus sequence in the trimmed sequence. Whenever a linker is
     *                     found, the send part is used to determine how to trim the sequence.
     */

    public TrimAdapter createLinker(String name, String symbols, TrimStrand strand,
                                    TrimAction trimAction) 
    {
        return new TrimAdapterImpl(name, symbols, strand, trimAction);
    }


    /**
     * Creates a new linker based on the given parameters.
     *
     * @param name              the name of the linker.
     * @param symbols           the base-pairs of the linker sequence.
     * @param strand            which strand(s) of the trimmed sequence that should search for adapters/linkers/primers.
     * @param action            what method will be used to find/locate linker/adapter/primer consensus sequence in the trimmed sequence. Whenever a linker is
     *                          found, the send part is used to determine how to trim the sequence.
     * @param scores            the scores used in smith waterman alignment.
     */

    public TrimAdapter createLinker(String name, String symbols, TrimStrand strand,
                                    TrimAction action,
                                    TrimAlignScores scores) 
    {
        return new TrimAdapterImpl(name, symbols, strand, action,scores);
    }

    /**
     * Creates a new linker based on the given parameters.
     *
     * @param name              the name of the linker.
     * @param symbols           the base-pairs of the linker sequence.
     * @param readsToTrim       which reads in a pair to trim. 
     * @param strand            which strand(s) of the trimmed sequence that should search for adapters/linkers/primers.
     * @param action            what method will be used to find/locate linker/adapter/primer consensus sequence in the trimmed sequence. Whenever a linker is
     *                          found, the send part is used to determine how to trim the sequence.
     * @param scores            the scores used in smith waterman alignment.
     */

    public TrimAdapter createLinker(String name, String symbols, ReadsOfPair readsToTrim, TrimStrand strand,
                                    TrimAction action,
                                    TrimAlignScores scores) 
    {
        return new TrimAdapterImpl(name, symbols, readsToTrim, strand, action,scores);
    }

    /**
     * Creates a new TrimAdapter based on the given parameters.
     *
     * @param name              the name of the linker.
     * @param symbols           the base-pairs of the linker sequence.
     * @param strand            which strand(s) of the trimmed sequence that should search for adapters/linkers/primers.
     * @param action            what method will be used to find/locate linker/adapter/primer consensus sequence in the trimmed sequence. Whenever a linker is
     *                          found, the send part is used to determine how to trim the sequence.
     * @param mismatchScore     the score used in smith waterman alignment for mismatch.
     * @param gapcost           the scores used in smith waterman alignment for gap open and extension.
     */
    @Override
    public TrimAdapter createLinker(String name, String symbols,
            TrimStrand strand, TrimAction action, int mismatchScore,
            int gapcost, int cutoff, int cutoffend) {
        return new TrimAdapterImpl(name, symbols, strand, action, mismatchScore, gapcost,cutoff, cutoffend);
    }

    /**
     * Creates a new linker based on the given parameters.
     *
     * @param name              the name of the linker.
     * @param symbols           the base-pairs of the linker sequence.
     * @param readsToTrim       which reads in a pair to trim. 
     * @param strand            which strand(s) of the trimmed sequence that should search for adapters/linkers/primers.
     * @param action            what method will be used to find/locate linker/adapter/primer consensus sequence in the trimmed sequence. Whenever a linker is
     *                          found, the send part is used to determine how to trim the sequence.
     */
    public TrimAdapter createLinker(String name, String symbols, ReadsOfPair readsToTrim, TrimStrand strand, TrimAction action, int mismatchCost, int gapCost, int cutoff, int cutoffEnd) {
        return new TrimAdapterImpl(name, symbols, readsToTrim, strand, action, mismatchCost, gapCost,cutoff,cutoffEnd);
    }

    public TrimAdapter createLinker() 
    {
        return new TrimAdapterImpl();
    }


    public TrimAdapterTableModel createTableModel(TrimAdapterList library) 
    {
        return new TrimAdapterTableModel(library);
    }


    /**
     * Returns the first free name in the series "New adapter", "New adapter-2", "New adapter-3"
     * and so on; a "-1" suffix is never produced. If the library already holds "New adapter" and
     * "New adapter-2", the result is "New adapter-3". The loop ends because the library holds only
     * finitely many names.
     */
    public String getNextUntitledName(TrimAdapterList library) 
    {
        String result = UNTITLED;
        int i = 1;
        while (!isValidName(result, library)) 
        {
            i++;
            result = UNTITLED + "-" + i;
        }
        return result;
    }


    /**
     * A name is valid only if no adapter in the library has exactly that name. The comparison is
     * case-sensitive, and an empty library accepts every name.
     */
    public boolean isValidName(String name, TrimAdapterList library) 
    {
        for (TrimAdapter trimLinker : library) 
        {
            if (trimLinker.getName().equals(name)) 
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates an adapter library from a ClcTableModel
     * @throws ParseException 
     */
    @Override
    public TrimAdapterList fromTableModel(ClcTableModel tabular) throws ParseException 
    {
        TrimAdapterList library = new TrimAdapterList();
    
        // The table must have exactly this many columns. Each header must equal the expected
        // header at the same index, ignoring case. The order is fixed because parseRow reads
        // values by index. Header errors report offset 0.
        int expectedColumns = TrimAdapterTableModel.COLUMN_COUNT;
        if ( tabular.getColumnCount() != expectedColumns )
        {
            throw new ParseException("Expected " + expectedColumns + " columns, but found " + tabular.getColumnCount() + " columns.",0);
        }

        for ( int i = 0 ; i < expectedColumns ; i++ ) 
        {
            if ( !TrimAdapterTableModel.COLUMN_HEADERS[i].equalsIgnoreCase(tabular.getColumnName(i)) )
            {
                throw new ParseException("Name of column " + (i+1) + " must be \"" + TrimAdapterTableModel.COLUMN_HEADERS[i] + "\".",0);
            }
        }
       
        // Adding row to the library table
        for (int rowIndex = 0; rowIndex < tabular.getRowCount(); rowIndex++) 
        {
            // Rows are parsed in table order, and each name is checked against the adapters
            // already added. A name repeated later in the table fails on its second occurrence.
            // Any bad row aborts the whole import, so a partial library is never returned.
            String[] row = getRow(tabular, rowIndex);
        
            TrimAdapter adapter = parseRow(row, library, rowIndex);
            library.addTrimLinker(adapter);
        }

        // Check size of library is >0
        if (library.getTrimLinkers().size() == 0)
        {
            // An empty table passes the header checks, so it is rejected here.
            throw new ParseException("No adapter found in file.",0);
        }

        return library;
    }

    /**
     * Columns by index are 0 name, 1 bases, 2 reads-of-pair description, 3 match action, 4
     * non-match action and 5 alignment scores. Errors found here carry the row index as their
     * offset.
     */
    private TrimAdapter parseRow(String[] row, TrimAdapterList library, int rowIndex) throws ParseException
    {
        String name = row[0];
        String bases = row[1];
        ReadsOfPair readsOfPair = ReadsOfPair.valueOfDesc(row[2]);
        String matchAction =  row[3];
        String nonMachAction = row[4];
        boolean discardNonMatching = false;
        TrimStrand strand;
        TrimAction trimAction;
        
        // Only the exact text "Discard the read" turns on discarding; any other value in this
        // column keeps non-matching reads.
        discardNonMatching = "Discard the read".equals(nonMachAction);

        switch (matchAction) {
        case "Trim 5' end":
            trimAction = discardNonMatching
                    ? TrimAction.DISCARD_WHEN_NOT_FOUND
                    : TrimAction.TRIM;
            strand = TrimStrand.PLUS_STRAND;
            break;
        // A 3' match is stored as a minus-strand search for the reverse complement of the given
        // bases, so the adapter's symbols differ from the table text.
        case "Trim 3' end":
            strand = TrimStrand.MINUS_STRAND;
            trimAction = discardNonMatching
                    ? TrimAction.DISCARD_WHEN_NOT_FOUND
                    : TrimAction.TRIM;
            bases = revertComplement(bases);
            break;
        case "Discard the read (end matches at 5')":
            strand = TrimStrand.PLUS_STRAND;
            trimAction = TrimAction.DISCARD_WHEN_FOUND;
            break;
        case "Discard the read (end matches at 3')":
            strand = TrimStrand.MINUS_STRAND;
            trimAction = TrimAction.DISCARD_WHEN_FOUND;
            bases = revertComplement(bases);
            break;
        default:
            throw new ParseException("Unexpected match action: "  + matchAction, rowIndex);
        }
        // Discarding reads where the adapter is found and also reads where it is not would discard
        // every read, so the combination is rejected.
        if (trimAction == TrimAction.DISCARD_WHEN_FOUND) {
            if (discardNonMatching) {
                throw new ParseException("Can not discard both matching and nonmatching reads", rowIndex);
            }
        }
        TrimAlignScores scores;
        
        
        scores = TrimAlignScores.valueOfLongString(row[5]);

        // Uniqueness is checked only after the action and score columns parse, so errors in those
        // columns are reported first.
        if (!isValidName( name,library)){
            throw new ParseException("Name is not valid, please check if name is unqiue", rowIndex);
        }
        
        TrimAdapter linker = createLinker(name, bases,readsOfPair, strand, trimAction,scores);
        // The check applies to the symbols of the built adapter rather than the raw cell text, so
        // it covers whatever symbols the adapter ends up with.
        if( Null.isEmpty(linker.getSymbols() ))
        {
            throw new ParseException("Sequence of adapter is empty or contains illegal bases", rowIndex);
        }
        return linker;
    }


    private String revertComplement(String sequenceString)
    {
        // The bases are read as DNA for the reverse complement.
        return AlphabetTools.getReverseComplement(sequenceString, AlphabetTools.getDnaAlphabet());
    }


    /**
     * Every cell is converted with toString, so a null cell throws NullPointerException instead of
     * ParseException. The array length equals the column count that fromTableModel has already
     * checked.
     */
    private static String[] getRow(ClcTableModel tabular, int rowIndex)
    {
        String[] row = new String[tabular.getColumnCount()];
        for ( int i = 0 ; i < row.length ; i++ ) 
        {
            row[i] = tabular.getValueAt(rowIndex, i).toString();
        }
        return row;
    }


    public TrimAdapterList createTrimLinkerLibrary(List<TrimAdapter> linkers) {
        TrimAdapterList lib = new TrimAdapterList();
        lib.setTrimLinkers(linkers);
        return lib;
    }
    
    public TrimAdapterList createTrimLinkerLibrary(TrimAdapter linker) {
        TrimAdapterList lib = new TrimAdapterList();
        // Wraps a single adapter in a one-element list.
        lib.setTrimLinkers(CreateList.of(linker));
        return lib;
    }
}
