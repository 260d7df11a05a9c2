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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tools for handling tree metadata in terms of {@link TypedClcTableModel} and
 * {@link #TREE_METADATA_ORDER_KEY}.
 */
public class TreeMetadataTools {
    /**
     * Key of the sequence annotation that holds that sequence's metadata map (metadata name to
     * value).
     */
    private static final String SEQUENCE_METADATA_ANNOTATION_KEY = "PhyloTreeMetaData";
    /**
     * Key of the tree annotation that holds the display order of metadata names.
     */
    private static final String TREE_METADATA_ORDER_KEY = "MetadataNamesOrder";

    private TreeMetadataTools() {
    }

    /**
     * Add dummy sequences (i.e. sequences with name but no residues) for all
     * nodes of the tree without a sequence. Allows attaching metadata to these nodes.
     *
     * @param tree the tree
     */
    public static void addDummySequences(final PhyloTree tree) {
        // The dummy sequences are not undoable. The dirty flag is saved and restored so that
        // adding placeholders does not count as a user edit of the tree.
        tree.startNoUndoBlock();
        final boolean wasDirty = tree.isDirty();

        for (int i = 0; i < tree.getNodeCount(); i++) {
            final PhyloNode phyloNode = tree.getNode(i);

            if (phyloNode.getSeq() == null) {
                String name = phyloNode.getSeqName();
                // A node with no sequence name gets a placeholder with an empty name. The
                // placeholder always has zero residues.
                if (name == null) {
                    name = "";
                }
                phyloNode.setSeq(
                        FactoryManager.getInstance().getSequenceFactory()
                                .createSequence(name, new byte[0], AlphabetTools.DNATYPE));
            }
        }

        tree.endNoUndoBlock();
        tree.setDirty(wasDirty);
    }

    /**
     * Converts any custom attributes of sequences in the given tree to metadata.
     *
     * @param tree the tree with the sequences to convert
     */
    public static void convertCustomAttributesToMetadata(PhyloTree tree) {
        tree.startNoUndoBlock();
        final boolean wasDirty = tree.isDirty();


        for (int nodeIndex = 0; nodeIndex < tree.getNodeCount(); nodeIndex++) {
            PhyloNode node = tree.getNode(nodeIndex);
            if (node.getSeq() == null)
                continue;

            Sequence seq = node.getSeq();
            seq.startNoUndoBlock();
            AttributeInfo[] attributeInfo = seq.getAttributeInfo();
            if (attributeInfo == null) {
                seq.endNoUndoBlock();
                continue;
            }

            for (int i = 0; i < attributeInfo.length; i++) {
                AttributeInfo info = attributeInfo[i];
                String description = info.getDescription();
                Serializable value = info.getValue();

                // Attributes with no description or no value are skipped. They stay on the
                // sequence as custom attributes.
                if (description == null || value == null) {
                    continue;
                }

                /* we treat Boolean as String */
                if (value instanceof Boolean) {
                    // Boolean values are stored as their strings, "true" or "false".
                    value = value.toString();
                }

                setMetaData(seq, description, value);
                // The attribute is removed only after its value has been copied to metadata, so
                // converted attributes are moved, not duplicated.
                seq.removeAttributeInfo(info.getClassKey(), false);
            }

            seq.endNoUndoBlock();
        }

        tree.endNoUndoBlock();
        tree.setDirty(wasDirty);
    }

    /**
     * Get metadata value for a given sequence and metadata name.
     *
     * @param sequence the sequence
     * @param name     of metadata
     * @return the value. Returns null if the value is empty or not set.
     */
    public static Serializable getMetadata(Sequence sequence, String name) {
        final Map<String, Serializable> metaDatas = getMetadataMap(sequence);
        if (metaDatas == null || name == null) {
            return null;
        }
        Serializable value = metaDatas.get(name);
        // An empty string counts as unset, the same as null, matching how setMetaData removes on
        // "".
        return value == null || value.toString().equals("") ? null : value;
    }

    /**
     * @see #getMetadata(com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence, String)
     */
    public static Serializable getMetadata(PhyloNode phyloNode, String name) {
        if (phyloNode.getSeq() == null) {
            return null;
        }

        return getMetadata(phyloNode.getSeq(), name);
    }

    /**
     * Set metadata called "name" which has value "value". Make it undoable
     *
     * @param value    if equals "" or null, it will remove the value.
     * @param listener will get generic update, when undoing or redoing this.
     */
    public static void setMetaDataWithUndo(PhyloTree tree, Sequence sequence, String metadataName, Serializable value, final ActionListener listener) {
        TreeMetadataUndo undo = new TreeMetadataUndo(tree,
                CreateList.of(sequence), metadataName, value, listener);

        // The undo edit is built before the change because its constructor records the old values
        // and the old name order. Building it afterwards would make undo restore the new state.
        setMetaData(sequence, metadataName, value);
        tree.postEdit(undo);
    }

    /**
     * Set metadata for a sequence
     *
     * @param value if equals null or "", the value is removed.
     */
    public static void setMetaData(Sequence sequence, String name, Serializable value) {
        Map<String, Serializable> metaDatas = getMetadataMap(sequence);

        if (metaDatas != null) {
            // Null and "" both mean remove. If the name is already absent, nothing changes: the
            // order is not touched and the sequence is not marked dirty.
            if (value == null || value.toString().equals("")) {
                if (!metaDatas.containsKey(name)) {
                    // If the value do not contain a value - don't change
                    // anything.
                    return;
                }

                // Remove the value
                metaDatas.remove(name);
            } else {
                // Input value is not null or empty.

                // First check if we should do something - return if the input
                // value equals the existing value.
                if (metaDatas.containsKey(name)) {
                    final Serializable oldValue = metaDatas.get(name);
                    // Setting an equal value is a no-op, so the sequence is not marked dirty and
                    // the order is left as it is.
                    if (oldValue.equals(value)) {
                        return;
                    }
                }

                metaDatas.put(name, value);
            }
            sequence.setDirty(true);
        } else {
            // Metadata map did not exist. Add it, holding the value unless it is "" or null.
            metaDatas = new LinkedHashMap<String, Serializable>();
            if (!(value == null || value.toString().equals(""))) {
                metaDatas.put(name, value);
            }
            sequence.addAnnotation(SEQUENCE_METADATA_ANNOTATION_KEY, metaDatas);
        }

        // Runs after the map has changed, because removing a name from the order depends on no
        // sequence in the tree still holding it.
        updateMetadataNamesOrder(sequence, name, value);
    }

    /**
     * @param sequences List of sequences
     * @return Names of metadata that has a value on any of the sequences. Names in the stored order of the tree of the
     *         first sequence come first in that order, the remaining names follow in no particular order.
     */
    public static List<String> getMetadataNames(List<Sequence> sequences) {
        if (sequences.size() == 0) {
            return Collections.emptyList();
        }

        Set<String> metaDataNames = new HashSet<String>();
        PhyloTree tree = null;
        // The tree is taken from the first non-null sequence. Only that tree's stored order is
        // used for sorting.
        for (Sequence seq : sequences) {
            if (seq == null) {
                continue;
            }

            if (tree == null) {
                tree = getTreeFromSequence(seq);
            }

            for (Map.Entry<String, Serializable> entry : getMetadataEntrySet(seq)) {
                if (entry.getValue() == null) {
                    continue;
                }

                metaDataNames.add(entry.getKey());
            }
        }

        List<String> metadataOrder;
        // The tree stays null only when every sequence is null. In that case metaDataNames is
        // empty, so the changes below leave the empty list unchanged.
        if (tree == null) {
            metadataOrder = Collections.emptyList();
        } else {
            metadataOrder = new ArrayList<String>(getMetadataNamesOrder(tree));
        }

        // Ordered names are kept only if some sequence has them. Names missing from the stored
        // order go last, in HashSet order. Example: stored order [b, a, c] and names {a, b, d}
        // give [b, a, d].
        metadataOrder.retainAll(metaDataNames);
        metaDataNames.removeAll(metadataOrder);
        metadataOrder.addAll(metaDataNames);

        return metadataOrder;
    }

    /**
     * @param tree Tree to get metadata names from
     * @return All metadata names on nodes that have a seq object.
     */
    public static List<String> getMetadataNames(PhyloTree tree) {
        List<Sequence> seqs = new ArrayList<Sequence>();
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode phylonode = tree.getNode(i);
            if (phylonode.getSeq() == null) {
                continue;
            }
            seqs.add(tree.getNode(i).getSeq());
        }
        return getMetadataNames(seqs);
    }

    /**
     * @return The set of (metadata name, metadata value) pairs of the given sequence. Returns an empty
     *         set if the sequence has no metadata.
     */
    public static Set<Map.Entry<String, Serializable>> getMetadataEntrySet(Sequence seq) {
        final Map<String, Serializable> metaDatas = getMetadataMap(seq);
        if (metaDatas == null) {
            return CreateSet.of();
        }
        // Returns the live entry set of the stored map, not a snapshot.
        return metaDatas.entrySet();
    }

    /**
     * @return the map of (metadata name, metadata value) stored on the sequence, null if the sequence has no
     *         metadata, or an empty map if the sequence is null.
     */
    private static Map<String, Serializable> getMetadataMap(Sequence seq) {
        if (seq == null) {
            // A null sequence gives an empty map rather than null. This lets callers iterate over
            // nodes without sequences.
            return Collections.emptyMap();
        }
        return (Map<String, Serializable>) seq.getAnnotation(SEQUENCE_METADATA_ANNOTATION_KEY);
    }

    private static void updateMetadataNamesOrder(Sequence seq, String name, Serializable value) {
        PhyloTree tree = getTreeFromSequence(seq);
        // Works on a copy because the stored order may come back unmodifiable.
        List<String> order = new ArrayList<String>(getMetadataNamesOrder(tree));

        if (value != null && value.toString().length() != 0) {
            /* Change was to set metadata which was not currently set */
            if (!order.contains(name)) {
                order.add(name);
                setMetadataNamesOrder(tree, order);
            }
        } else {
            /* Check that metadata has really been removed on all sequences */
            List<String> actualNames = getMetadataNames(tree);
            if (actualNames.contains(name)) {
                return;
            }

            /* Metadata was removed, remove from order */
            if (order.remove(name)) {
                setMetadataNamesOrder(tree, order);
            }
        }

    }

    /**
     * Get the tree object from a sequence
     */
    public static PhyloTree getTreeFromSequence(Sequence seq) {
        ClcObject treeObj = seq.getContainerObject();
        if (treeObj == null || !(treeObj instanceof PhyloTree)) {
            // Throws for a sequence that is not held by a PhyloTree. Every method here that
            // touches the order therefore needs the sequence to be in a tree.
            throw new IllegalStateException("Sequence is not attached to a tree!");
        }

        return (PhyloTree) treeObj;
    }

    /**
     * Gets the order in which the metadata names should appear. This is changed whenever new metadata with new metadata
     * names are added the first time.
     *
     * @param tree Tree object
     * @return List of names in order that they should appear in. Returns an empty list if no metadata is attached to the
     *         tree.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getMetadataNamesOrder(PhyloTree tree) {
        List<String> namesOrder = (List<String>) tree.getAnnotation(TREE_METADATA_ORDER_KEY);

        // With no stored order, one is built from the header structure over all nodes, one row per
        // node. Nodes without a sequence add empty rows.
        if (namesOrder == null) {
            namesOrder = new ArrayList<String>();

            /* Generate names order from the existing metadata in the tree. */
            HeaderStructure hs = new HeaderStructure(true);
            Set<String> realColumns = new HashSet<String>();
            for (int i = 0; i < tree.getNodeCount(); i++) {
                for (Map.Entry<String, Serializable> entry : getMetadataEntrySet(tree.getNode(i).getSeq())) {
                    if (entry.getValue() == null)
                        continue;

                    realColumns.add(entry.getKey());
                    hs.parseAnnotation(new ClcKeyValue(entry.getKey(), entry.getValue()));
                }
                hs.finishRow();
            }
            hs.finish();

            for (int i = 0; i < hs.size(); i++) {
                namesOrder.add(hs.getColumnName(i));
            }

            /* Save the columnOrder on tree */
            if (namesOrder.size() > 0) {
                // Saving the derived order is not a user edit, so the dirty flag is restored. If
                // no names are found, nothing is saved and the order is rebuilt on the next call.
                boolean wasDirty = tree.isDirty();
                setMetadataNamesOrder(tree, namesOrder);
                tree.setDirty(wasDirty);
            }
            return namesOrder;
        }

        return Collections.unmodifiableList(namesOrder);
    }

    /**
     * Sets the order in which the metadata names should appear. This will be changed whenever new metadata with new names
     * are added.
     *
     * @param tree       Tree object
     * @param namesOrder which should not be null
     */
    public static void setMetadataNamesOrder(PhyloTree tree, List<String> namesOrder) {
        // Replaces any existing order annotation with the given list.
        tree.removeAnnotation(TREE_METADATA_ORDER_KEY);
        tree.addAnnotation(TREE_METADATA_ORDER_KEY, namesOrder);
    }

    /**
     * Creates a table model with the metadata of a set of sequences.
     *
     * @param sequences Sequences to create the table from.
     * @return A table model with the metadata of the sequences.
     */
    public static TypedClcTableModel getMetadataTableModel(List<Sequence> sequences) {
        return new MetadataTableModel(sequences);
    }

    /**
     * Table with one row per given sequence and one column per metadata name. The columns follow
     * getMetadataNames order, and their types come from the header structure.
     */
    private static class MetadataTableModel implements TypedClcTableModel {

        private final List<Sequence> sequences;
        private HeaderStructure headerStructure;
        private Map<Integer, Integer> realColumnIndexToHeaderStructureIndex;

        public MetadataTableModel(List<Sequence> sequences) {
            this.sequences = sequences;
            updateTable();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            final Integer mappedIndex = realColumnIndexToHeaderStructureIndex.get(columnIndex);
            if (mappedIndex == null)
                return null;
            final Serializable value = TreeMetadataTools.getMetadata(sequences.get(rowIndex),
                    headerStructure.getColumnName(mappedIndex));

            // String values are converted to the number type the header structure found for the
            // column. Strings that do not parse are returned unchanged.
            if (value instanceof String) {
                final Class<?> columnClass = getColumnClass(columnIndex);
                final String s_value = value.toString();

                try {
                    if (columnClass == Integer.class) {
                        return Integer.valueOf(s_value);
                    } else if (columnClass == Long.class) {
                        return Long.valueOf(s_value);
                    } else if (columnClass == Double.class) {
                        return Double.valueOf(s_value);
                    }
                } catch (NumberFormatException e) {
                    // this is not a number so return as string
                }
            }

            return value;
        }

        public int getRowCount() {
            return sequences.size();
        }

        public int getColumnCount() {
            // Counts header-structure columns, while the mapping covers the getMetadataNames list.
            // Columns past the mapped range fall back to the unmapped defaults.
            return headerStructure.size();
        }

        public Class<?> getColumnClass(int columnIndex) {
            final Integer mappedIndex = realColumnIndexToHeaderStructureIndex.get(columnIndex);
            // Columns with no mapping report HtmlString, an empty name and null values.
            if (mappedIndex == null)
                return HtmlString.class;
            return headerStructure.getColumnClass(mappedIndex);
        }

        public String getColumnName(int columnIndex) {
            final Integer mappedIndex = realColumnIndexToHeaderStructureIndex.get(columnIndex);
            if (mappedIndex == null)
                return "";
            return headerStructure.getColumnName(mappedIndex);
        }

        public String getHeaderText() {
            return "Tree metadata";
        }

        public String getColumnDescription(int columnIndex) {
            return String.format("Tree metadata: %s", getColumnName(columnIndex));
        }

        public boolean containsSecondaryData(int columnIndex) {
            return false;
        }

        public void updateTable() {
            // create header structure
            headerStructure = new HeaderStructure(true);
            Set<String> realColumns = new HashSet<String>();

            // parse over all sequence annotations to get column names
            for (Sequence seq : sequences) {
                for (Map.Entry<String, Serializable> entry : getMetadataEntrySet(seq)) {
                    if (entry.getValue() == null)
                        continue;
                    realColumns.add(entry.getKey());
                    headerStructure.parseAnnotation(new ClcKeyValue(entry.getKey(), entry.getValue()));
                }
                headerStructure.finishRow();
            }
            headerStructure.finish();

            // make mapping from real column index to column index in header structure
            final List<String> metadataNamesOrder = TreeMetadataTools.getMetadataNames(sequences);

            // mapping from header names to indices
            final Map<String, Integer> nameToHeaderStructureIndex = new HashMap<String, Integer>();

            for (int i = 0; i < headerStructure.size(); ++i) {
                nameToHeaderStructureIndex.put(headerStructure.getColumnName(i), i);
            }

            // make real index to structure index mapping
            realColumnIndexToHeaderStructureIndex = new HashMap<Integer, Integer>();
            for (int i = 0; i < metadataNamesOrder.size(); ++i) {
                // The unboxing requires each ordered name to be a header-structure column name.
                final int headerStructureIndex = nameToHeaderStructureIndex.get(metadataNamesOrder.get(i));
                realColumnIndexToHeaderStructureIndex.put(i, headerStructureIndex);
            }
        }
    }
}
