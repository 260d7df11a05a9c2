/*
 * Presents each sequence of a SequenceList as one table row, with a fixed static list of ten
 * column definitions deciding the columns. Every column lookup (name, description, class and
 * value) indexes COLUMN_DEFINITIONS by column index. A cell value is computed by fetching the
 * row's BasicSequence from the list and applying that column's function to it. Columns that need
 * the richer Sequence type wrap their function so that rows which are only BasicSequence yield
 * null instead of failing. Row count and header text read the wrapped list on each call, so the
 * table follows the list's current contents.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.History;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * Generic table implementation of {@link SequenceList}s.
 * 
 */
public class SequenceListBaseTableModel implements TypedClcTableModel {
    /**
     * Number of characters produced from the beginning of the sequence.
     */
    public static final int START_OF_SEQUENCE_LENGTH = 50;

    /**
     * The definition of the table columns.
     */
    private static final List<ColumnDefinition<?>> COLUMN_DEFINITIONS = Arrays.asList(
            new DefaultColumnDefinition<>("Name", String.class, "Name of the sequence", Named::getName),
            new SequenceColumnDefinition<>("Modified", Date.class, "Modification date", SequenceListBaseTableModel::getModified),
            new SequenceColumnDefinition<>("Description", String.class, "Description", ClcObject::getDescription),
            new DefaultColumnDefinition<>("Size", Integer.class, "Number of symbols in the sequence", BasicSequence::getLength),
            new SequenceColumnDefinition<>("Accession", String.class, "Accession number", Sequence::getAccession),
            new DefaultColumnDefinition<>("Start of sequence", String.class, "The first symbols of the sequence", SequenceListBaseTableModel::getStartOfSequence),
            new SequenceColumnDefinition<>("Latin name", String.class, "Latin name", Sequence::getLatinName),
            new DefaultColumnDefinition<>("Taxonomy", String.class, "Taxonomy", BasicSequence::getTaxonomy),
            new SequenceColumnDefinition<>("Common name", String.class, "Common name", Sequence::getCommonName),
            new DefaultColumnDefinition<>("Linear", String.class, "Whether the sequence is linear or circular", SequenceListBaseTableModel::getLinearity)
    );
    /**
     * The wrapped list, read on every call with nothing cached, so later changes to the list show
     * up in row count and cell values.
     */
    private final SequenceList sequenceList;

    public SequenceListBaseTableModel(SequenceList sequenceList) {
        this.sequenceList = sequenceList;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index is used directly as the list position, so an index outside 0..size-1 fails
        // inside the list's get; the cast expects every element to be a BasicSequence.
        BasicSequence bs = (BasicSequence) sequenceList.asIoListofBasicSequences().get(rowIndex);
        // The column index is a position in COLUMN_DEFINITIONS, so that list's order is the column
        // order: 0 is Name and 9 is Linear.
        ColumnDefinition<?> columnDefinition = COLUMN_DEFINITIONS.get(columnIndex);
        return columnDefinition.getValue(bs);
    }

    @Override
    public String getColumnName(int columnIndex) {
        ColumnDefinition<?> columnDefinition = COLUMN_DEFINITIONS.get(columnIndex);
        return columnDefinition.getName();
    }

    @Override
    public String getColumnDescription(int columnIndex) {
        ColumnDefinition<?> columnDefinition = COLUMN_DEFINITIONS.get(columnIndex);
        return columnDefinition.getDescription();
    }

    @Override
    public int getRowCount() {
        return sequenceList.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_DEFINITIONS.size();
    }

    @Override
    public String getHeaderText() {
        // The list's name is read at call time, so a renamed list shows its new name in the
        // header.
        return "Sequence list: " + sequenceList.getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        ColumnDefinition<?> columnDefinition = COLUMN_DEFINITIONS.get(columnIndex);
        return columnDefinition.getColumnClass();
    }

    /**
     * Reads the date from the sequence's history; it is only reached through a Sequence-only
     * column, so it never receives a plain BasicSequence.
     */
    private static Date getModified(Sequence sequence) {
        // get the date from the history of the sequence
        History history = sequence.getHistory();
        return history.getLastModified();
    }

    private static String getStartOfSequence(BasicSequence bs) {
        byte[] symbols;
        // Only sequences longer than START_OF_SEQUENCE_LENGTH are cut: a 120-symbol sequence
        // yields its leading 50 symbols, while sequences of 30 or exactly 50 symbols are returned
        // whole by the else branch.
        if (bs.getLength() > START_OF_SEQUENCE_LENGTH) {
            symbols = bs.getSymbols(0, START_OF_SEQUENCE_LENGTH);
        } else {
            symbols = bs.getSymbols();
        }
        // The symbol bytes are turned into text using the sequence's own alphabet.
        return AlphabetTools.convertToString(symbols, bs.getAlphabet());
    }

    private static String getLinearity(BasicSequence bs) {
        boolean linear = bs.isLinear();
        // Returns text rather than a Boolean, which matches the String.class declared for the
        // Linear column.
        return linear ? "Linear" : "Circular";
    }

    /**
     * Definition of columns.
     *
     * @param <T> Java type of the column
     */
    private interface ColumnDefinition<T> {
        String getName();
        String getDescription();
        Class<T> getColumnClass();
        /**
         * Computes one row's cell; an implementation may return null when the column does not
         * apply to that row.
         */
        T getValue(BasicSequence bs);
    }

    /**
     * Default implementation, assuming any kind of sequences.
     *
     * @param <T> Java type of the column
     */
    private static class DefaultColumnDefinition<T> implements ColumnDefinition<T> {
        private final String name;
        private final Class<T> columnClass;
        private final String description;
        /**
         * Applied to the row again on every getValue call, with no caching of results.
         */
        private final Function<BasicSequence, T> valueFunction;

        public DefaultColumnDefinition(String name, Class<T> columnClass, String description, Function<BasicSequence, T> valueFunction) {
            this.name = name;
            this.columnClass = columnClass;
            this.description = description;
            this.valueFunction = valueFunction;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<T> getColumnClass() {
            return columnClass;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public T getValue(BasicSequence bs) {
            return valueFunction.apply(bs);
        }
    }

    /**
     * Definition of columns only applicable for {@link Sequence}s.
     *
     * @param <T> Java type of the column
     */
    private static class SequenceColumnDefinition<T> extends DefaultColumnDefinition<T> {
        public SequenceColumnDefinition(String name, Class<T> columnClass, String description, Function<Sequence, T> valueFunction) {
            // Wraps the Sequence-only function so it fits the BasicSequence signature the base
            // class stores.
            super(name, columnClass, description, new SequenceFunctionAsBasicSequenceFunction<>(valueFunction));
        }

        private static class SequenceFunctionAsBasicSequenceFunction<T> implements Function<BasicSequence, T> {
            private final Function<Sequence, T> sequenceFunction;

            public SequenceFunctionAsBasicSequenceFunction(Function<Sequence, T> sequenceFunction) {
                this.sequenceFunction = sequenceFunction;
            }

            @Override
            public T apply(BasicSequence bs) {
                // A row that is a BasicSequence but not a Sequence gets null, so cells such as
                // Accession or Latin name stay empty for it instead of throwing a
                // ClassCastException.
                if (bs instanceof Sequence) {
                    Sequence sequence = (Sequence) bs;
                    return sequenceFunction.apply(sequence);
                } else {
                    return null;
                }
            }
        }
    }
}
