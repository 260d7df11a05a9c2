/*
 * Builds a table with one row per tree node, in node-id order, for every node including those
 * without a sequence. The fixed columns from Columns come first and are read from per-row arrays
 * that the constructor computes through updateTree. Any column index at or beyond Columns.size()
 * is shifted down by that amount and forwarded to a metadata table model built from the nodes'
 * sequences. Row i in both parts refers to the same node i. getValueAt then turns raw cell values
 * into the types the columns declare.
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

/**
 * Generates a TableModel for the information shown in the table in phylogenetic
 * trees
 */
public final class PhyloTreeBaseTableModel implements PhyloTreeTableModel {

	/**
	 * The different columns in this table
	 */
	public static enum Columns {

		/**
		 * generateRow fills cells by position in declaration order, so reordering, adding or
		 * removing constants requires the same change there.
		 */
		NAME("Name", String.class, "Name of the sequence"), DESCRIPTION("Description", String.class, "Description of the sequence"), NODE_TYPE("Node type", String.class, "Whether this node is the root, a leaf or an internal node"), BRANCH_LENGTH("Branch length", Double.class,
				"The branch length from this node to its parent"), BOOTSTRAP_VALUE("Bootstrap value", Integer.class, "The bootstrap value of this node"), SIZE("Size", Integer.class, "The number of symbols in this sequence"), ACCESSION("Accession", String.class, "The accession number of this sequence"), START_OF_SEQUENCES(
				"Start of sequence", String.class, String.format("The first %d symbols of this sequence", FIRST_SYMBOLS_SHOWN)), LATIN_NAME("Latin name", String.class, "The latin name of this sequence"), TAXONOMY("Taxonomy", String.class,
				"The taxonomy of this sequece"), COMMON_NAME("Common name", String.class, "The common name of this sequence"), LINEAR("Linear", String.class, "Whether this sequence is linear or circular");

		/**
		 * The name of this column
		 */
		public final String name;

		/**
		 * The class of this column
		 */
		public final Class<?> clazz;

		/**
		 * The description of this column
		 */
		public final String description;

		private Columns(String name, Class<?> clazz, String description) {
			this.name = name;
			this.clazz = clazz;
			this.description = description;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Also the offset where the delegated metadata columns begin.
		 */
		public static int size() {
			return Columns.values().length;
		}

		/**
		 * An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException; callers check col <
		 * size() first.
		 */
		public static Columns get(int col) {
			return Columns.values()[col];
		}
	}

	private static final int FIRST_SYMBOLS_SHOWN = 50;

	private final PhyloTree tree;
	/**
	 * Holds one array of Columns.size() cells per entry of validNodes, at the same index.
	 */
	private final transient List<Object[]> values;
	/**
	 * Index i holds node i of the tree, so a row index is also a node id.
	 */
	private final transient List<PhyloNode> validNodes;
	private final TypedClcTableModel metadataTableModel;
	/**
	 * Covers the fixed columns only, so doesColumnHaveValue with a metadata column index throws.
	 */
	private boolean[] columnsHaveValue;

	/**
	 * Creates a new table model for the specified phylogenetic tree
	 * 
	 * @param tree
	 *            the phylogenetic tree that this model shows
	 */
	public PhyloTreeBaseTableModel(PhyloTree tree) {
		this.tree = tree;
		values = new ArrayList<>();
		validNodes = new ArrayList<>();
		List<Sequence> validSequences = new ArrayList<>();
		// Nodes without a sequence are kept and their null sequence is still added, so both row
		// lists line up with node ids.
		for (int nodeId = 0; nodeId < tree.getNodeCount(); nodeId++) {
			PhyloNode node = tree.getNode(nodeId);
			Sequence sequence = node.getSeq();
			validNodes.add(node);
			validSequences.add(sequence);
		}
		metadataTableModel = TreeMetadataTools.getMetadataTableModel(validSequences);
		// Must run after validNodes is filled, because it builds one row per node.
		updateTree();
	}

	/**
	 * Get the node corresponding to a row
	 * 
	 * @param row
	 *            the row
	 * @return the node
	 */
	public PhyloNode getPhyloNode(int row) {
		return validNodes.get(row);
	}

	@Override
	public boolean containsSecondaryData(int col) {
		if (col < Columns.size())
			return false;
		return metadataTableModel.containsSecondaryData(col - Columns.size());
	}

	@Override
	public String getColumnDescription(int col) {
		if (col < Columns.size())
			return Columns.get(col).description;
		return metadataTableModel.getColumnDescription(col - Columns.size());
	}

	@Override
	public int getColumnCount() {
		return Columns.size() + metadataTableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		if (column < Columns.size())
			return Columns.get(column).name;
		return metadataTableModel.getColumnName(column - Columns.size());
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// String columns, fixed or delegated, are reported as StringWithNumbers, for example so
		// that "seq2" sorts before "seq10".
		Class<?> res = internalGetColumnClass(columnIndex);
		if (res == String.class)
			return StringWithNumbers.class;
		return res;
	}

	private Class<?> internalGetColumnClass(int columnIndex) {
		if (columnIndex < Columns.size())
			return Columns.get(columnIndex).clazz;
		return metadataTableModel.getColumnClass(columnIndex - Columns.size());
	}

	@Override
	public String getHeaderText() {
		return "phylogenetic tree: " + tree.getName();
	}

	@Override
	public int getRowCount() {
		return values.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A null cell is returned as null. A StringWithNumbers column wraps the value's text. A
		// String in an Integer or Double column is parsed, for example "12" becomes 12. If parsing
		// fails, the original String is returned.
		Object res = internalGetValueAt(rowIndex, columnIndex);
		Class<?> columnClass = getColumnClass(columnIndex);

		if (res == null)
			return null;

		if (columnClass == StringWithNumbers.class) {
			res = new StringWithNumbers(res.toString());
		} else if (res instanceof String) {
			String valueStr = res.toString();
			// Make sure numeric types are numeric types
			try {
				if (columnClass == Integer.class) {
					res = Integer.valueOf(valueStr);
				} else if (columnClass == Double.class) {
					res = Double.valueOf(valueStr);
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		return res;

	}

	/**
	 * Updates specific rows in the table
	 * 
	 * @param rows
	 *            the rows to update
	 */
	public void updateRows(int[] rows) {
		// Rows are checked one at a time, so rows listed before an invalid index have already been
		// replaced when the exception is thrown; columnsHaveValue is not recomputed.
		for (int row : rows) {
			if (row < 0 || row >= getRowCount())
				throw new IllegalArgumentException(String.format("Row '%d' does not exist", row));
			values.set(row, generateRow(validNodes.get(row)));
		}
	}

	/**
	 * Tells whether the specified column holds values
	 * 
	 * @param column
	 *            the column to check
	 * @return true if the column holds a value in one or more rows, otherwise
	 *         false
	 */
	public boolean doesColumnHaveValue(int column) {
		return columnsHaveValue[column];
	}

	// Returns value without attempting to parse it
	private Object internalGetValueAt(int rowIndex, int columnIndex) {
		if (columnIndex < Columns.size())
			return values.get(rowIndex)[columnIndex];
		return metadataTableModel.getValueAt(rowIndex, columnIndex - Columns.size());
	}

	private void updateTree() {
		values.clear();
		// Reallocated on every call, so flags from an earlier pass do not carry over.
		columnsHaveValue = new boolean[Columns.size()];
		for (PhyloNode node : validNodes) {
			Object[] row = generateRow(node);
			values.add(row);
			// A cell counts as having a value only if it is non-null and its text is not empty.
			for (int i = 0; i < row.length; i++)
				if (row[i] != null && !row[i].toString().equals(""))
					columnsHaveValue[i] = true;
		}
		// LINEAR is always reported as having no value, whatever the rows contain.
		columnsHaveValue[Columns.LINEAR.ordinal()] = false;
	}

	@SuppressWarnings("null")
	private Object[] generateRow(PhyloNode node) {
		Object[] row = new Object[Columns.size()];

		Sequence sequence = node.getSeq();

		// Each assignment must stay in the same order as the Columns constants.
		int rowId = 0;
		row[rowId++] = node.getSeqName();
		row[rowId++] = sequence == null ? null : sequence.getDescription();
		// The root is the node without a parent and is labeled Root even if it has no children;
		// otherwise leaf status decides.
		row[rowId++] = node.getParent() == null ? "Root" : (node.isLeaf() ? "Leaf" : "Internal node");
		// Branch length and bootstrap value come from the node itself, so they are filled even
		// when the node has no sequence.
		row[rowId++] = node.getBranchLength();
		row[rowId++] = PhyloTools.getBootstrapValue(node);
		row[rowId++] = sequence == null ? null : sequence.getLength();
		row[rowId++] = sequence == null ? null : sequence.getAccession();
		// Math.min keeps the range inside the sequence: a 30-symbol sequence yields symbols 0 to
		// 30, while a 200-symbol one yields the first 50.
		row[rowId++] = sequence == null ? null : AlphabetTools.convertToString(sequence.getSymbols(0, Math.min(FIRST_SYMBOLS_SHOWN, sequence.getLength())), sequence.getAlphabet());
		row[rowId++] = sequence == null ? null : sequence.getLatinName();
		row[rowId++] = sequence == null ? null : sequence.getTaxonomy();
		row[rowId++] = sequence == null ? null : sequence.getCommonName();
		row[rowId++] = sequence == null ? null : (sequence.isLinear() ? "Linear" : "Circular");

		return row;
	}

}
