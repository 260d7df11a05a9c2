/*
 * Registers a menu action that runs ReverseSequence on selected sequences. Its overrides supply
 * the class key, the menu group, the algorithm, the selection restrictor, the help id, the labels,
 * the version and the icon. addToActionGroup places it in the nucleotide analysis group.
 * createRestrictor limits the selection to sequence and sequence-list classes.
 */
package com.zalvevio.wb.actions.nucleotide;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.base.algo.ReverseSequence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReverseSequenceAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getClassKey() {
        return "reverse_sequence";
    }

    protected void addToActionGroup() {
        // Looks up the nucleotide analysis group by its public key and adds this action to it.
        getManager().getActionManager().findActionGroup( PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY )
                .addAction( this );
    }

	public Algo createAlgo() {
        // Each call creates a new algorithm instance bound to this action's manager.
        return new ReverseSequence( getManager() );
    }

    public MultiSelectRestrictor createRestrictor( AlgoAction.WarningReceptor warningReceptor ) {
        // Each listed class gets an empty restriction set, so no further restriction is attached
        // to it. Nucleotide and protein sequences, and lists of either, are all listed.
        Map<Class<?>, Set<String>> obj2Restriction = new HashMap<Class<?>, Set<String>>();
    	obj2Restriction.put( NucleotideSequenceList.class, Collections.emptySet() );
    	obj2Restriction.put( ProteinSequenceList.class, Collections.emptySet() );
        obj2Restriction.put( ProteinSequence.class, Collections.emptySet() );
        obj2Restriction.put( NucleotideSequence.class, Collections.emptySet() );
        MultiSelectRestrictor restrictor =
                new MultiSelectClassRestrictor( obj2Restriction, "Select sequences" );
        return restrictor;
    }

    protected String getHelpPropertyID() {
        return "ReverseSequenceAction";
    }

    @Override
    public String getName() {
        return "Reverse Sequence";
    }

	@Override
	public String getToolTip() {
		return "Create the reverse of a nucleotide sequence";
	}

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public int getPreferredMenuLocation(){
        // Menu position hint. All four nucleotide actions in this package return 10.
        return 10;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon( "actions/reversesequence" );
    }

}
