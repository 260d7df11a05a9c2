package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Metadata lives as a key-to-value map annotation on each node's sequence. The display order of
 * the names lives on the owning tree as a list annotation. Most methods need the sequence to sit
 * in a PhyloTree and throw IllegalStateException otherwise.
 */
public class TreeMetadataTools {

	private static final String SEQUENCE_METADATA_ANNOTATION_KEY = "PhyloTreeMetaData";

	private static final String TREE_METADATA_ORDER_KEY = "MetadataNamesOrder";

	private TreeMetadataTools() {
	}

	/**
	 * Add dummy sequence objects with empty sequence data to all nodes of the given phylogenetic tree that have no
	 * sequence. These dummy sequences have type DNATYPE.
	 * 
	 * @param tree phylogenetic tree
	 */
	public static void addDummySequences(PhyloTree tree) {
		// Runs outside undo tracking, and the tree's dirty flag is restored at the end, so adding
		// placeholders neither creates an undoable edit nor marks the tree as modified.
		tree.startNoUndoBlock();
		boolean wasDirty = tree.isDirty();
		for (int i = 0; i < tree.getNodeCount(); i++) {
			PhyloNode n = tree.getNode(i);
			if (n.getSeq() == null) {
				String name = n.getSeqName();
				if (name == null) {
					// A node without a sequence name gets a placeholder sequence with an empty
					// name.
					name = "";
				}
				Sequence dummySeq = FactoryManager.getInstance().getSequenceFactory()
						.createSequence(name, new byte[0], AlphabetTools.DNATYPE);
				n.setSeq(dummySeq, false);
			}
		}
		tree.endNoUndoBlock();
		tree.setDirty(wasDirty);
	}

	/**
	 * Convert all custom attributes in the sequences of the nodes of the phylogenetic tree to metadata information
	 * and remove them from the sequence.
	 * 
	 * @param tree phylogenetic tree
	 */
	public static void convertCustomAttributesToMetadata(PhyloTree tree) {
		// Same undo and dirty-flag handling as addDummySequences.
		tree.startNoUndoBlock();
		boolean wasDirty = tree.isDirty();
		for (int i = 0; i < tree.getNodeCount(); i++) {
			PhyloNode n = tree.getNode(i);
			if (n.getSeq() != null) {
				Sequence s = n.getSeq();
				s.startNoUndoBlock();
				AttributeInfo[] inf = s.getAttributeInfo();
				if (inf == null) {
					// Both branches must close the no-undo block opened on the sequence.
					s.endNoUndoBlock();
				} else {
					for (int j = 0; j < inf.length; j++) {
						AttributeInfo a = inf[j];
						String key = a.getDescription();
						Serializable valueObj = a.getValue();
						if (key != null && valueObj != null) {
							if (valueObj instanceof Boolean) {
								// Boolean attribute values are stored in their string form.
								valueObj = valueObj.toString();
							}
							setMetaData(s, key, valueObj);
							// Only attributes with both a description and a value are moved; the
							// others stay on the sequence.
							s.removeAttributeInfo(a.getClassKey(), false);
						}
					}
					s.endNoUndoBlock();
				}
			}
		}
		tree.endNoUndoBlock();
		tree.setDirty(wasDirty);
	}

	/**
	 * Get the metadata information value for the given key.
	 * 
	 * @param sequence sequence
	 * @param name metadata key
	 * @return metadata value associated with the given key, null if no value associated
	 */
	public static Serializable getMetadata(Sequence sequence, String name) {
		Map<String, Serializable> metadataMap = getMetadataMap(sequence);
		if (metadataMap == null || name == null) {
			return null;
		}
		Serializable o = metadataMap.get(name);
		// An empty-string value is reported as null, the same as a missing key.
		return o == null || o.toString().equals("") ? null : o;
	}

	/**
	 * Get the metadata information value for a given key.
	 * 
	 * @param node node
	 * @param name metadata key
	 * @return metadata value associated with the given key, null if no value associated
	 */
	public static Serializable getMetadata(PhyloNode node, String name) {
		if (node.getSeq() == null) {
			return null;
		}
		return getMetadata(node.getSeq(), name);
	}

	public static void setMetaDataWithUndo(PhyloTree tree, Sequence sequence, String name, Serializable value,
			ActionListener listener) {
		// The undo edit must be built before the change, since it reads the old values and names
		// order at construction.
		TreeMetadataUndo undo = new TreeMetadataUndo(tree, CreateList.of(sequence), name, value, listener);
		setMetaData(sequence, name, value);
		tree.postEdit(undo);
	}

	/**
	 * Set the metadata with the given key to the given value.
	 * 
	 * @param sequence sequence
	 * @param name metadata key
	 * @param value metadata value
	 */
	public static void setMetaData(Sequence sequence, String name, Serializable value) {
		// Null or empty values mean removal: they are never stored, and an existing key is
		// deleted. The names order is updated afterwards so it tracks the stored keys.
		Map<String, Serializable> metadataMap = getMetadataMap(sequence);
		if (metadataMap == null) {
			metadataMap = new LinkedHashMap<>();
			// A new map is attached even when nothing is put in it.
			if (value != null && !value.toString().equals("")) {
				metadataMap.put(name, value);
			}
			sequence.addAnnotation(SEQUENCE_METADATA_ANNOTATION_KEY, metadataMap);
		} else {
			if (value != null && !value.toString().equals("")) {
				if (!metadataMap.containsKey(name) || !metadataMap.get(name).equals(value)) {
					metadataMap.put(name, value);
				} else {
					// An unchanged value returns early, leaving the dirty flag and names order
					// untouched.
					return;
				}
			} else {
				if (metadataMap.containsKey(name)) {
					metadataMap.remove(name);
				} else {
					return;
				}
			}
			sequence.setDirty(true);
		}
		// Throws IllegalStateException when the sequence is not inside a tree.
		updateMetadataNamesOrder(sequence, name, value);
	}

	/**
	 * Get a list of all metadata names available on the given sequences.
	 * 
	 * @param sequences list of sequences
	 * @return list of all metadata keys available
	 */
	public static List<String> getMetadataNames(List<Sequence> sequences) {
		if (sequences.size() == 0) {
			return Collections.emptyList();
		}
		// Result: names present on at least one sequence, in the tree's stored order, then names
		// not yet in that order, in hash-set order. Example: stored order [A, B, C] and present
		// names {C, A, D} give [A, C, D].
		Set<String> columnNamesSet = new HashSet<>();
		PhyloTree tree = null;
		for (Sequence sequence : sequences) {
			if (sequence == null) {
				continue;
			}
			// The order is read from the tree of the first non-null sequence, so all sequences are
			// expected to belong to one tree.
			if (tree == null) {
				tree = getTreeFromSequence(sequence);
			}
			for (Entry<String, Serializable> entry : getMetadataEntrySet(sequence)) {
				if (entry.getValue() == null) {
					continue;
				}
				columnNamesSet.add(entry.getKey());
			}
		}
		List<String> metadataNamesOrder = tree == null ? Collections.<String>emptyList()
				: new ArrayList<>(getMetadataNamesOrder(tree));
		metadataNamesOrder.retainAll(columnNamesSet);
		columnNamesSet.removeAll(metadataNamesOrder);
		metadataNamesOrder.addAll(columnNamesSet);
		return metadataNamesOrder;
	}

	/**
	 * Get a list of all metadata names available on the given phylogenetic tree.
	 * 
	 * @param tree phylogenetic tree
	 * @return list of all metadata keys available
	 */
	public static List<String> getMetadataNames(PhyloTree tree) {
		List<Sequence> seqs = new ArrayList<>();
		for (int i = 0; i < tree.getNodeCount(); i++) {
			if (tree.getNode(i).getSeq() != null) {
				seqs.add(tree.getNode(i).getSeq());
			}
		}
		return getMetadataNames(seqs);
	}

	public static Set<Entry<String, Serializable>> getMetadataEntrySet(Sequence sequence) {
		Map<String, Serializable> metadataMap = getMetadataMap(sequence);
		return metadataMap == null ? CreateSet.<Entry<String, Serializable>>of() : metadataMap.entrySet();
	}

	private static Map<String, Serializable> getMetadataMap(Sequence sequence) {
		if (sequence == null) {
			// A null sequence yields an empty map, while a sequence without the annotation yields
			// null; callers handle both.
			return Collections.<String, Serializable>emptyMap();
		}
		return (Map<String, Serializable>) sequence.getAnnotation(SEQUENCE_METADATA_ANNOTATION_KEY);
	}

	private static void updateMetadataNamesOrder(Sequence sequence, String name, Serializable value) {
		PhyloTree tree = getTreeFromSequence(sequence);
		List<String> metadataNamesOrder = new ArrayList<>(getMetadataNamesOrder(tree));
		// A name leaves the order only once no sequence in the tree still carries it.
		if (value == null || value.toString().length() == 0) {
			List<String> metadataNames = getMetadataNames(tree);
			if (!metadataNames.contains(name)) {
				boolean removed = metadataNamesOrder.remove(name);
				if (removed) {
					setMetadataNamesOrder(tree, metadataNamesOrder);
				}
			}
		} else {
			// New names are appended at the end.
			if (!metadataNamesOrder.contains(name)) {
				metadataNamesOrder.add(name);
				setMetadataNamesOrder(tree, metadataNamesOrder);
			}
		}
	}

	public static PhyloTree getTreeFromSequence(Sequence seq) {
		ClcObject tree = seq.getContainerObject();
		if (tree != null && tree instanceof PhyloTree) {
			return (PhyloTree) tree;
		}
		throw new IllegalStateException("Sequence is not attached to a tree!");
	}

	public static List<String> getMetadataNamesOrder(PhyloTree tree) {
		@SuppressWarnings("unchecked")
		List<String> metadataNamesOrder = (List<String>) tree.getAnnotation(TREE_METADATA_ORDER_KEY);
		// When no order is stored, column names come from a HeaderStructure built over all nodes,
		// one row per node, including nodes without a sequence.
		if (metadataNamesOrder == null) {
			// lazy initialisation from metadata columns in sequences
			metadataNamesOrder = new ArrayList<>();

			// Build the headerStructure
			HeaderStructure headerStructure = new HeaderStructure(true);

			Set<String> columnNamesSet = new HashSet<>();
			for (int nodeId = 0; nodeId < tree.getNodeCount(); nodeId++) {
				Sequence seq = tree.getNode(nodeId).getSeq();
				for (Entry<String, Serializable> entry : getMetadataEntrySet(seq)) {
					if (entry.getValue() == null) {
						continue;
					}
					columnNamesSet.add(entry.getKey());
					headerStructure.parseAnnotation(new ClcKeyValue(entry.getKey(), entry.getValue()));
				}
				headerStructure.finishRow();
			}
			headerStructure.finish();
			for (int i = 0; i < headerStructure.size(); i++) {
				metadataNamesOrder.add(headerStructure.getColumnName(i));
			}
			// Stored only when non-empty, with the tree's dirty flag restored, so merely reading
			// the order does not mark the tree as modified. This first call returns the built list
			// itself; later calls return an unmodifiable view.
			if (metadataNamesOrder.size() > 0) {
				boolean oldDirty = tree.isDirty();
				setMetadataNamesOrder(tree, metadataNamesOrder);
				tree.setDirty(oldDirty);
			}
			return metadataNamesOrder;
		}
		return Collections.unmodifiableList(metadataNamesOrder);
	}

	public static void setMetadataNamesOrder(PhyloTree tree, List<String> metadataNamesOrder) {
		// Removing first makes the new list replace any stored one.
		tree.removeAnnotation(TREE_METADATA_ORDER_KEY);
		tree.addAnnotation(TREE_METADATA_ORDER_KEY, metadataNamesOrder);
	}

	/**
	 * Get a TypedClcTableModel for the given sequences. The first dimension denotes the index of the sequence and the
	 * second dimension the metadata value. The column names can be obtained from the second dimension index with
	 * getColumnName(2nd dim index).
	 * 
	 * @param sequences list of sequences
	 * @return table model with the metadata
	 */
	public static TypedClcTableModel getMetadataTableModel(List<Sequence> sequences) {
		return new MetadataTableModel(sequences);
	}

	/**
	 * Table model for the data from TreeMetadataTools.getMetadata().
	 */
	private static class MetadataTableModel implements TypedClcTableModel {

		private final List<Sequence> sequences;

		private HeaderStructure headerStructure;

		/**
		 * Maps each visible column, in getMetadataNames order, to the HeaderStructure column that
		 * holds its name and type.
		 */
		private Map<Integer, Integer> realColumnIndexToHeaderStructureIndex;

		public MetadataTableModel(List<Sequence> sequences) {
			this.sequences = sequences;
			updateTable();
		}

		@Override
		public Object getValueAt(int row, int column) {
			Integer headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(column);
			// A column with no mapping shows null values, an HtmlString class and an empty name.
			if (headerStructureColumn == null) {
				return null;
			}
			Object value = TreeMetadataTools.getMetadata(sequences.get(row), headerStructure.getColumnName(headerStructureColumn));
			// Metadata may be stored as text. It is parsed to the column's numeric class when
			// possible and otherwise returned unchanged.
			if (value instanceof String) {
				Class<?> columnClass = getColumnClass(column);
				String valueStr = value.toString();
				try {
					if (columnClass == Integer.class) {
						value = Integer.valueOf(valueStr);
					} else if (columnClass == Long.class) {
						value = Long.valueOf(valueStr);
					} else if (columnClass == Double.class) {
						value = Double.valueOf(valueStr);
					}
				} catch (NumberFormatException e) {
					// Invalid number, leaving it as String
				}
			}
			return value;
		}

		@Override
		public int getRowCount() {
			return sequences.size();
		}

		@Override
		public int getColumnCount() {
			return headerStructure.size();
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			Integer headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(columnIndex);
			if (headerStructureColumn == null) {
				return HtmlString.class;
			}
			return headerStructure.getColumnClass(headerStructureColumn);
		}

		@Override
		public String getColumnName(int column) {
			Integer headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(column);
			if (headerStructureColumn == null) {
				return "";
			}
			return headerStructure.getColumnName(headerStructureColumn);
		}

		@Override
		public String getHeaderText() {
			return "Tree metadata";
		}

		@Override
		public String getColumnDescription(int col) {
			return String.format("Tree metadata: %s", getColumnName(col));
		}

		@Override
		public boolean containsSecondaryData(int col) {
			return false;
		}

		/**
		 * Update the model with the new tree metadata. If the tree changes, the number of rows & columns may need
		 * updating, i.e., this needs to be called manually.
		 */
		public void updateTable() {

			// Build the headerStructure
			headerStructure = new HeaderStructure(true);

			Set<String> columnNamesSet = new HashSet<>();
			for (Sequence sequence : sequences) {
				for (Entry<String, Serializable> entry : getMetadataEntrySet(sequence)) {
					if (entry.getValue() == null) {
						continue;
					}
					columnNamesSet.add(entry.getKey());
					headerStructure.parseAnnotation(new ClcKeyValue(entry.getKey(), entry.getValue()));
				}
				headerStructure.finishRow();
			}
			headerStructure.finish();

			List<String> metadataNamesOrder = TreeMetadataTools.getMetadataNames(sequences);
			Map<String, Integer> nameToHeaderStructureI = new HashMap<>();
			for (int headerStructureI = 0; headerStructureI < headerStructure.size(); headerStructureI++) {
				nameToHeaderStructureI.put(headerStructure.getColumnName(headerStructureI), headerStructureI);
			}

			realColumnIndexToHeaderStructureIndex = new HashMap<>();
			for (int realColumnIndex = 0; realColumnIndex < metadataNamesOrder.size(); realColumnIndex++) {
				String columnName = metadataNamesOrder.get(realColumnIndex);
				// Every name from getMetadataNames must exist as a header column; a missing one
				// fails here when unboxing null.
				int headerStructureI = nameToHeaderStructureI.get(columnName);
				realColumnIndexToHeaderStructureIndex.put(realColumnIndex, headerStructureI);
			}

		}

	}

}
