/*
 * Registers an action that runs ReverseComplementSequence on nucleotide sequences or nucleotide
 * sequence lists and adds it to the nucleotide analysis group. Unlike the conversion actions, its
 * restrictor applies no DNA or RNA type check. The other overrides supply the class key, labels,
 * help id, version, menu position and icon.
 */
package com.zalvevio.wb.actions.nucleotide;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.base.algo.ReverseComplementSequence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReverseComplementAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getClassKey() {
        return "reverse_complement_sequence";
    }

    protected void addToActionGroup() {
        // Looks up the nucleotide analysis group by its public key and adds this action to it.
        getManager().getActionManager().findActionGroup( PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY )
                .addAction( this );
    }

	public Algo createAlgo() {
        // Each call creates a new algorithm instance bound to this action's manager.
        return new ReverseComplementSequence( getManager() );
    }

	@Override
	public String getToolTip() {
		return "Create the reverse complement of a nucleotide sequence";
	}

    public MultiSelectRestrictor createRestrictor( AlgoAction.WarningReceptor warningReceptor ) {
        // Both nucleotide classes get empty restriction sets, and no canAddObject override is
        // added, so DNA and RNA inputs are treated alike. Protein classes are not listed at all.
        Map<Class<? extends ClcObject>, Set<Object>> obj2Restriction = new HashMap<Class<? extends ClcObject>, Set<Object>>();
    	obj2Restriction.put( NucleotideSequenceList.class, Collections.emptySet() );
    	obj2Restriction.put( NucleotideSequence.class, Collections.emptySet() );
        MultiSelectRestrictor restrictor =
                new MultiSelectClassRestrictor( obj2Restriction, "Select Nucleotide sequences" );
        return restrictor;
    }

    protected String getHelpPropertyID() {
        return "ReverseComplementAction";
    }

    @Override
    public String getName() {
        return "Reverse Complement Sequence";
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
        return new DefaultClcIcon( "actions/reversecomplement" );
    }

}
