/*
 * Registers an action that converts DNA sequences to RNA through ConvertDnaToRnaAlgo and adds it
 * to the nucleotide analysis group. It mirrors the RNA-to-DNA action with the two types swapped.
 * The restrictor accepts nucleotide sequence lists and DNATYPE nucleotide sequences, and its
 * canAddObject override turns RNA-typed single sequences away first. The remaining overrides
 * supply the key, labels, help id, version, menu position and icon.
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
import com.zalvevio.base.algo.ConvertDnaToRnaAlgo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConvertToRnaAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getClassKey() {
        return "convert_to_rna";
    }

    protected void addToActionGroup() {
        getManager().getActionManager().findActionGroup( PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY )
                .addAction( this );
    }

	/**
	 * Each call creates a new conversion algorithm bound to this action's manager.
	 */
	public Algo createAlgo() {
        return new ConvertDnaToRnaAlgo( getManager() );
    }

	@Override
	public String getToolTip() {
		return "Convert DNA sequence into RNA, substituting the T residues (Thymine) for U residues (Urasil)";
	}

    public MultiSelectRestrictor createRestrictor( AlgoAction.WarningReceptor warningReceptor ) {
        // Lists get an empty restriction set, while single nucleotide sequences carry the DNA type
        // as their restriction.
        Map<Class<? extends ClcObject>, Set<Object>> obj2Restriction = new HashMap<Class<? extends ClcObject>, Set<Object>>();
    	obj2Restriction.put( NucleotideSequenceList.class, Collections.emptySet() );
    	// The Object cast makes CreateSet.of produce a Set<Object>, which matches the map's value
    	// type.
    	obj2Restriction.put( NucleotideSequence.class, CreateSet.of( (Object) AlphabetTools.DNATYPE ) );

        MultiSelectRestrictor restrictor = new MultiSelectClassRestrictor( obj2Restriction, "Select DNA sequences" ) {
            @Override
            public boolean canAddObject( ClcObject[] previouslyAdded, ClcObject candidate ) {
                // A single sequence whose type equals RNATYPE is refused before the class map is
                // consulted. Example: an RNA sequence returns false, while a DNA sequence goes on
                // to super.
                if ( ( candidate instanceof NucleotideSequence ) && ( ( NucleotideSequence ) candidate ).getNucleotideType().equals( AlphabetTools.RNATYPE ) )
                    return false;
                return super.canAddObject( previouslyAdded, candidate );
            }
        };
        return restrictor;
    }

    @Override
    public String getName() {
        return "Convert DNA to RNA";
    }

    protected String getHelpPropertyID() {
        return "DnaToRnaAction";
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
        return new DefaultClcIcon( "actions/translate_dna_to_rna" );
    }

}
