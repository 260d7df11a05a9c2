/*
 * Adds an "RNA to DNA" action to the nucleotide analysis action group. When it runs, it builds a
 * ConvertToDnaAlgo. The name, tooltip, icon, help id and menu position are fixed values. The
 * restrictor controls what the user may select. It takes nucleotide sequence lists with an empty
 * subtype set, and single nucleotide sequences only with the RNA type listed. An extra check also
 * rejects single sequences whose type is DNA.
 */
package com.zalvevio.wb.actions.nucleotide;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.base.algo.nucleotide.ConvertToDnaAlgo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConvertToDnaAction extends RemoteAlgoAction {
    private static final long serialVersionUID = 1;
    public static final String PLUGIN_GROUP = "free";

    public String getClassKey() {
        return "convert_to_dna";
    }

    protected void addToActionGroup() {
        // The group is looked up on the manager's action manager, and the result is used without a
        // null check. If no group is registered under the nucleotide analysis key, this line
        // throws.
        getManager().getActionManager().findActionGroup(PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    public Algo createAlgo() {
        // Each call builds a new algo bound to this action's manager, so no algo state is kept
        // between runs.
        return new ConvertToDnaAlgo(getManager());
    }

    public String getToolTip() {
        return "Convert an RNA sequence into DNA, substituting the U residues (Uracil) for T residues (Thymine)";
    }

    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        // Maps each selectable class to the nucleotide subtypes allowed for it. Lists get an empty
        // set. Single sequences get a set holding only the RNA type.
        Map<Class<?>, Set<String>> typesAndSubtypes = new HashMap<>();
        typesAndSubtypes.put(NucleotideSequenceList.class, Collections.emptySet());
        typesAndSubtypes.put(NucleotideSequence.class, CreateSet.of(AlphabetTools.RNATYPE));
        return new MultiSelectClassRestrictor(typesAndSubtypes, "Select RNA sequences") {
            public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
                // Before the class and subtype check in the superclass, a single sequence whose
                // nucleotide type equals DNA is refused outright. Lists and all other candidates
                // go straight on to the superclass decision.
                if (candidateObject instanceof NucleotideSequence) {
                    NucleotideSequence seq = (NucleotideSequence) candidateObject;
                    // equals is called on the returned type, so a sequence reporting a null
                    // nucleotide type would throw here instead of being refused.
                    if (seq.getNucleotideType().equals(AlphabetTools.DNATYPE)) {
                        return false;
                    }
                }
                return super.canAddObject(currentSelectedObjects, candidateObject);
            }
        };
    }

    protected String getHelpPropertyID() {
        return "RnaToDnaAction";
    }

    public String getName() {
        return "Convert RNA to DNA";
    }

    public double getVersion() {
        return 1.0d;
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/translate_rna_to_dna");
    }
}
