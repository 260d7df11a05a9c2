package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a named alignment. The information is supplied to a builder, and the sequences are automatically
 * named.
 */
final class NamedAlignmentBuilder {
    /**
     * The builder is initialised with a single alphabet that is used for every sequence.
     */
    public NamedAlignmentBuilder(Alphabet alphabet) {
        builder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();
        builder.init(alphabet);
    }

    /**
     * Calls with the same name always use the same builder index, so information for one sequence
     * may arrive in several calls.
     */
    public void addInfo(String name, String columns, char gap) {
        int index = getOrAddIndex(name);
        // Only index 0 is added without a gap character; every later index passes the given gap.
        if (index == 0) {
            builder.addInfo(index, columns);
        } else {
            builder.addInfo(index, columns, gap);
        }
    }

    public Alignment build() {
        Alignment alignment = builder.finish();
        // Assumes sequence i of the finished alignment is the one filled through index i.
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            alignment.getSequence(i).setName(nameAt(i));
        }
        return alignment;
    }

    /**
     * Returns the sequence index for the specified sequence name. The first time an index is requested for a name,
     * the name is added at the end of the list of known names.
     * <p/>
     * The index is used to store information in an eventual alignment: see {@link AlignmentBuilder#addInfo(int, String)}.
     *
     * @param name the name for which the index is to be found
     * @return the index for the name
     */
    private int getOrAddIndex(String name) {
        Integer index = indexByName.get(name);
        if (index == null) {
            // Indices are handed out densely in order of first appearance, so each index is also
            // the name's position in the names list.
            index = indexByName.size();
            indexByName.put(name, index);
            names.add(name);
        }
        return index;
    }

    /**
     * Returns the name for the sequence with the specified index (which is used also to store information in an eventual
     * alignment)
     *
     * @param index the index of the sequence
     * @return the name of the sequence
     */
    private String nameAt(int index) {
        return names.get(index);
    }

    private final AlignmentBuilder builder;
    private final Map<String, Integer> indexByName = new HashMap<String, Integer>();
    private final List<String> names = new ArrayList<String>();
}
