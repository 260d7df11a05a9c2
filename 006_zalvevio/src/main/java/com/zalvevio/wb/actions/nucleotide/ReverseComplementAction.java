/*
 * Adds a reverse complement action to the nucleotide analysis action group, which runs a
 * ReverseComplementAlgo. Unlike the two conversion actions, it puts no type rule on sequences.
 * Both nucleotide sequence lists and single nucleotide sequences are mapped to an empty subtype
 * set. There is no override, so the whole decision is left to the base restrictor.
 */
package com.zalvevio.wb.actions.nucleotide;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.base.algo.nucleotide.ReverseComplementAlgo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReverseComplementAction extends RemoteAlgoAction {
    private static final long serialVersionUID = 1;
    public static final String PLUGIN_GROUP = "free";

    public String getClassKey() {
        return "reverse_complement_sequence";
    }

    protected void addToActionGroup() {
        // Registration relies on the nucleotide analysis group already existing, since the lookup
        // result is not checked.
        getManager().getActionManager().findActionGroup(PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    public Algo createAlgo() {
        // Each invocation gets its own algo instance built from the manager.
        return new ReverseComplementAlgo(getManager());
    }

    public String getToolTip() {
        return "Create the reverse complement of a nucleotide sequence";
    }

    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        // Both accepted classes are given empty subtype sets, and no canAddObject override
        // follows. Unlike the conversion actions, neither DNA nor RNA is filtered out here.
        Map<Class<?>, Set<String>> typesAndSubtypes = new HashMap<>();
        typesAndSubtypes.put(NucleotideSequenceList.class, Collections.emptySet());
        typesAndSubtypes.put(NucleotideSequence.class, Collections.emptySet());
        return new MultiSelectClassRestrictor(typesAndSubtypes, "Select Nucleotide sequences");
    }

    protected String getHelpPropertyID() {
        return "ReverseComplementAction";
    }

    public String getName() {
        return "Reverse Complement Sequence";
    }

    public double getVersion() {
        return 1.0d;
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/reversecomplement");
    }
}
