/*
 * Registers an action that converts RNA sequences to DNA through ConvertRnaToDnaAlgo and adds it
 * to the nucleotide analysis group. Its restrictor accepts nucleotide sequence lists and
 * nucleotide sequences tagged with RNATYPE. An override of canAddObject rejects DNA-typed single
 * sequences before the class-based check runs. The other overrides supply the key, labels, help
 * id, version, menu position and icon.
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
import com.zalvevio.base.algo.ConvertRnaToDnaAlgo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConvertToDnaAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getClassKey() {
        return "convert_to_dna";
    }

    protected void addToActionGroup() {
        getManager().getActionManager().findActionGroup( PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY )
                .addAction( this );
    }

	/**
	 * Each call creates a new conversion algorithm bound to this action's manager.
	 */
	public Algo createAlgo() {
        return new ConvertRnaToDnaAlgo( getManager() );
    }

	@Override
	public String getToolTip() {
		return "Convert an RNA sequence into DNA, substituting the U residues (Urasil) for T residues (Thymine)";
	}

    public MultiSelectRestrictor createRestrictor( AlgoAction.WarningReceptor warningReceptor ) {
        // Maps each selectable class to its restriction set. Lists get an empty set, and single
        // nucleotide sequences carry the RNA type.
        Map<Class<? extends ClcObject>, Set<Object>> obj2Restriction = new HashMap<Class<? extends ClcObject>, Set<Object>>();
    	obj2Restriction.put( NucleotideSequenceList.class, Collections.emptySet() );
    	// The Object cast makes CreateSet.of produce a Set<Object>, which matches the map's value
    	// type.
    	obj2Restriction.put( NucleotideSequence.class, CreateSet.of( (Object) AlphabetTools.RNATYPE ) );

        MultiSelectRestrictor restrictor = new MultiSelectClassRestrictor( obj2Restriction, "Select RNA sequences" ) {
            @Override
            public boolean canAddObject( ClcObject[] previouslyAdded, ClcObject candidate ) {
                // A single sequence whose type equals DNATYPE is refused here. Anything else,
                // including lists, goes on to the class-based check. Example: a DNA sequence
                // returns false, while an RNA sequence is passed to super.
                if ( ( candidate instanceof NucleotideSequence ) && ( ( NucleotideSequence ) candidate ).getNucleotideType().equals( AlphabetTools.DNATYPE ) )
                    return false;
                return super.canAddObject( previouslyAdded, candidate );
            }
        };
        return restrictor;
    }

    protected String getHelpPropertyID() {
        return "RnaToDnaAction";
    }

    @Override
    public String getName() {
        return "Convert RNA to DNA";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public int getPreferredMenuLocation(){
        // Same menu position hint as the other nucleotide actions in this package.
        return 10;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon( "actions/translate_rna_to_dna" );
    }

}
