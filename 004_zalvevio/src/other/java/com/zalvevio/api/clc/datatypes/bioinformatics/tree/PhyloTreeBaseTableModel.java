/*
 * Presents every node of a phylogenetic tree as one table row: a fixed set of built-in columns
 * comes first, followed by the columns of a metadata table model built from the nodes' sequences.
 * The constructor collects the nodes in tree index order and builds the metadata model from their
 * sequences in that same order. It then fills a row cache for the built-in columns. Any column
 * index at or past Columns.size() is shifted down and passed to the metadata model with the same
 * row index. On the way out, String columns are served as StringWithNumbers, and text held in
 * numeric columns is parsed.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.tools.StringWithNumbers;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeTableModel;

import java.util.ArrayList;
import java.util.List;

public final class PhyloTreeBaseTableModel implements PhyloTreeTableModel
{
    /**
     * Cap on how many leading symbols the START_OF_SEQUENCES column shows; the same number is
     * quoted in that column's description.
     */
    private static final int FIRST_SYMBOLS_SHOWN = 50;
    private final PhyloTree tree;
    /**
     * One cached array per row, of length Columns.size(), holding only the built-in columns;
     * updateTree fills it and updateRows patches it.
     */
    private final transient List<Object[]> values;
    /**
     * Nodes in row order; row i of this model, of the values cache and of the metadata model all
     * refer to the node at index i.
     */
    private final transient List<PhyloNode> validNodes;
    private final TypedClcTableModel metadataTableModel;
    /**
     * One flag per built-in column, indexed by Columns ordinal, true when any row had a non-null,
     * non-empty value at the last updateTree.
     */
    private boolean[] columnsHaveValue;

    public PhyloTreeBaseTableModel(final PhyloTree tree)
    {
        this.tree = tree;
        // Generate the values
        values = new ArrayList<Object[]>();
        validNodes = new ArrayList<PhyloNode>();
        // Collected in the same order as validNodes, so metadata row i matches node i; entries are
        // null for nodes without a sequence.
        final List<Sequence> sequences = new ArrayList<Sequence>();
        for(int i = 0; i < tree.getNodeCount(); i++)
        {
            final PhyloNode node = tree.getNode(i);
            final Sequence seq = node.getSeq();
            validNodes.add(node);
            sequences.add(seq);
        }
        this.metadataTableModel = TreeMetadataTools.getMetadataTableModel(sequences);
        // Must run after validNodes is filled, since it builds the rows from that list.
        this.updateTree();
    }

    public PhyloNode getPhyloNode(final int rowIndex)
    {
        return validNodes.get(rowIndex);
    }

    @Override
    public boolean containsSecondaryData(final int columnIndex)
    {
        // Indexes below Columns.size() are built-in; a larger index maps to metadata column index
        // minus Columns.size(), e.g. with the 12 built-in columns, column 14 is metadata column 2.
        if(columnIndex < Columns.size())
        {
            return false;
        }
        return metadataTableModel.containsSecondaryData(columnIndex - Columns.size());
    }
    
    @Override
    public String getColumnDescription(final int column)
    {
        if(column < Columns.size())
        {
            return Columns.get(column).description;
        }
        return metadataTableModel.getColumnDescription(column - Columns.size());
    }

    @Override
    public int getColumnCount()
    {
        return Columns.size() + metadataTableModel.getColumnCount();
    }

    @Override
    public String getColumnName(final int column)
    {
        if(column < Columns.size())
        {
            return Columns.get(column).name;
        }
        return metadataTableModel.getColumnName(column - Columns.size());
    }

    @Override
    public Class<?> getColumnClass(final int column)
    {
        // Plain String columns, built-in or metadata, are reported as StringWithNumbers; other
        // classes pass through unchanged.
        final Class<?> clazz = internalGetColumnClass(column);
        if(clazz == String.class)
        {
            return StringWithNumbers.class;
        }
        return clazz;
    }

    private Class<?> internalGetColumnClass(final int column)
    {
        if(column < Columns.size())
        {
            return Columns.get(column).clazz;
        }
        return metadataTableModel.getColumnClass(column - Columns.size());
    }

    @Override
    public String getHeaderText()
    {
        return "phylogenetic tree: " + tree.getName();
    }

    @Override
    public int getRowCount()
    {
        return values.size();
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
        final Object obj = internalGetValueAt(rowIndex, columnIndex);
        // Uses the adjusted class, so a String column yields StringWithNumbers here.
        final Class<?> clazz = getColumnClass(columnIndex);
        if(obj == null)
        {
            return null;
        }
        else if(clazz == StringWithNumbers.class)
        {
            // Any non-null value in a String column is wrapped from its toString text.
            return new StringWithNumbers(obj.toString());
        }
        else if(obj instanceof String)
        {            
            final String string = obj.toString();
            try
            {
                // Text held in an Integer or Double column is parsed, e.g. "12" in an Integer
                // column becomes 12; text that does not parse falls through and is returned as the
                // original string.
                if(clazz == Integer.class)
                {
                    return Integer.valueOf(string);
                }
                else if(clazz == Double.class)
                {
                    return Double.valueOf(string);
                }
            }
            catch(NumberFormatException e)
            {
                //ignore
            }
        }
        return obj;
    }

    /**
     * Rebuilds only the cached built-in cells of the given rows from their nodes; metadata cells
     * and the columnsHaveValue flags are left as they were. Each index is checked when it is
     * reached, so an invalid index throws after the earlier rows in the array have already been
     * updated.
     */
    public void updateRows(final int[] rowIndices)
    {        
        // Update values
        for(final int rowIndex : rowIndices)
        {
            if(rowIndex < 0 || rowIndex >= getRowCount())
            {
                throw new IllegalArgumentException(String.format("Row '%d' does not exist", rowIndex));
            }
            // Update the row values
            values.set(rowIndex, generateRow(validNodes.get(rowIndex)));
        }
    }

    /**
     * Answers only for built-in column indexes, using the flags computed when the rows were last
     * built by updateTree.
     */
    public boolean doesColumnHaveValue(final int columnIndex)
    {
        return columnsHaveValue[columnIndex];
    }
    
    private Object internalGetValueAt(final int rowIndex, final int columnIndex)
    {
        if(columnIndex < Columns.size())
        {
            return values.get(rowIndex)[columnIndex];
        }
        return metadataTableModel.getValueAt(rowIndex, columnIndex - Columns.size());
    }

    /**
     * Rebuilds every cached row from validNodes and recomputes which built-in columns hold any
     * non-empty value.
     */
    private void updateTree()
    {
        values.clear();
        this.columnsHaveValue = new boolean[Columns.size()];
        for(final PhyloNode node : validNodes)
        {
            // Generate the row
            final Object[] dataRow = generateRow(node);
            // Add the row to the table model values list
            this.values.add(dataRow);
            // Check the columns
            for(int i = 0; i < dataRow.length; i++)
            {
                // A null cell and a cell whose toString is empty both count as having no value.
                if(dataRow[i] != null && !dataRow[i].toString().equals(""))
                {
                    columnsHaveValue[i] = true;
                }
            }
        }
        // The LINEAR column is always reported as having no value, whatever the rows hold.
        columnsHaveValue[Columns.LINEAR.ordinal()] = false;
    }

    /**
     * Fills the cells in the order of the Columns enum, so each array position must match its
     * constant's ordinal; adding or moving a column means changing both together. Sequence-based
     * cells are null when the node has no sequence. The start-of-sequence cell takes symbols from
     * 0 to min(50, length), so a 30-symbol sequence is shown whole and a 200-symbol one is cut at
     * 50.
     */
    private Object[] generateRow(final PhyloNode node)
    {
        final Object[] dataRow = new Object[Columns.size()];
        int col = 0;
        final Sequence seq = node.getSeq();

        // NAME
        dataRow[col++] = node.getSeqName();

        // DESCRIPTION
        dataRow[col++] = seq == null ? null : seq.getDescription();

        // NODE_TYPE
        String type = null;
        // A node without a parent is Root even if it has no children; otherwise isLeaf tells
        // leaves and internal nodes apart.
        if(node.getParent() == null)
        {
            type = "Root";
        }
        else
        {
            type = (node.isLeaf()) ? "Leaf" : "Internal node";
        }
        dataRow[col++] = type;
        // BRANCH_LENGTH
        dataRow[col++] = node.getBranchLength();

        // BOOTSTRAP_VALUE
        dataRow[col++] = PhyloTools.getBootstrapValue(node);

        // SIZE
        dataRow[col++] = seq == null ? null : seq.getLength();

        // ACCESSION
        dataRow[col++] = seq == null ? null : seq.getAccession();

        // START_OF_SEQUENCES
        dataRow[col++] = seq == null ? null : AlphabetTools.convertToString(seq.getSymbols(0, Math.min(FIRST_SYMBOLS_SHOWN, seq.getLength())), seq.getAlphabet());

        // LATIN_NAME
        dataRow[col++] = seq == null ? null : seq.getLatinName();

        // TAXONOMY
        dataRow[col++] = seq == null ? null : seq.getTaxonomy();

        // COMMON_NAME
        dataRow[col++] = seq == null ? null : seq.getCommonName();

        // LINEAR
        dataRow[col++] = seq == null ? null : seq.isLinear() ? "Linear" : "Circular";
        return dataRow;
    }

    /**
     * Built-in columns; each constant's ordinal is both its column index and its position in
     * generated rows.
     */
    public enum Columns
    {
        NAME("Name", String.class, "Name of the sequence"), 
        DESCRIPTION("Description", String.class, "Description of the sequence"), 
        NODE_TYPE("Node type", String.class, "Whether this node is the root, a leaf or an internal node"), 
        BRANCH_LENGTH("Branch length", Double.class, "The branch length from this node to its parent"), 
        BOOTSTRAP_VALUE("Bootstrap value", Integer.class, "The bootstrap value of this node"),
        SIZE("Size", Integer.class, "The number of symbols in this sequence"), 
        ACCESSION("Accession", String.class, "The accession number of this sequence"), 
        START_OF_SEQUENCES("Start of sequence", String.class, String.format("The first %d symbols of this sequence", FIRST_SYMBOLS_SHOWN)), 
        LATIN_NAME("Latin name", String.class, "The latin name of this sequence"), 
        TAXONOMY("Taxonomy", String.class, "The taxonomy of this sequece"), 
        COMMON_NAME("Common name", String.class, "The common name of this sequence"), 
        LINEAR("Linear", String.class, "Whether this sequence is linear or circular");
        
        public final String name;
        public final Class<?> clazz;
        public final String description;

        Columns(final String name, final Class<?> clazz, final String description)
        {
            this.name = name;
            this.clazz = clazz;
            this.description = description;
        }

        @Override
        public String toString()
        {
            return name;
        }
        
        /**
         * Count of built-in columns, which is also the offset at which metadata columns start.
         */
        public static int size()
        {
            return Columns.values().length;
        }
        
        public static Columns get(final int column)
        {
            return Columns.values()[column];
        }
    }
}
