/*
 * Object picker dialog that, when confirmed, turns the user's selection into the algorithm's
 * search database and records which kind of query it was chosen for. confirmPressed rebuilds
 * algorithm.seqDB from the selected objects. It then decides from the chosen program and the input
 * alphabet whether the selection counts as nucleotide or protein compatible, saves the selection's
 * ids under that heading, appends a marker string to the shared result list and lets the
 * superclass finish. The strings it compares against are built once in the static block.
 */
package com.zalvevio.api.progene.algorithms.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.ObjectSelectorDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LocalOnTheFlyNCBIBlastAlgorithm$3 extends ObjectSelectorDialog {

    protected void confirmPressed() {
        int flag = LocalOnTheFlyNCBIBlastAlgorithm.flag;
        // A fresh list each time, so a second confirm replaces the earlier choice rather than
        // extending it.
        algorithm.seqDB = new ArrayList();
        ClcObject aclcobject[] = getSelectedObjects();
        List list = Arrays.asList(aclcobject);
        // Only the first selected object's type decides the path, so at least one object must be
        // selected; a BLAST database in first place keeps the whole selection unchanged.
        boolean isBlastDb = BlastDb.class.isAssignableFrom(aclcobject[0].getClass());
        if(flag == 0 && isBlastDb) {
            algorithm.seqDB.addAll(list);
        } else {
            // Clusters are replaced by their main sequence
            List list1 = new ArrayList();
            // Otherwise each sequence cluster is swapped for its main sequence and any other
            // object is kept as is, preserving the selection order.
            for(int i = 0; i < aclcobject.length; i++) {
                boolean isCluster = aclcobject[i] instanceof SequenceCluster;
                if(flag != 0)
                    break;
                if(flag == 0)
                    if(isCluster) {
                        list1.add(((SequenceCluster)aclcobject[i]).getMainSequence());
                        if(flag != 0)
                            list1.add(aclcobject[i]);
                    } else {
                        list1.add(aclcobject[i]);
                    }
            }

            algorithm.seqDB.addAll(list1);
        }
        String program = algorithm.getParameters().getProgram();
        boolean matches = DECODED_STRINGS[1].equals(program);
        boolean nucleotideCompatible;
        if(flag == 0) {
            // For a zero flag, a DNA or RNA input counts as nucleotide compatible unless the
            // program equals the second stored string. Otherwise it counts only when the program
            // equals the first stored string and the input is protein. With a nonzero flag, the
            // match with the second string alone decides.
            if(!matches && (inputObjectType.equals(AlphabetTools.DNATYPE) | inputObjectType.equals(AlphabetTools.RNATYPE)))
                nucleotideCompatible = true;
            else
                nucleotideCompatible = DECODED_STRINGS[0].equals(program) && inputObjectType.equals(AlphabetTools.PROTEINTYPE);
        } else {
            nucleotideCompatible = matches;
        }
        if(nucleotideCompatible) {
            // The ids come from the selection as picked, not from the list with clusters replaced,
            // so clusters themselves are passed in rather than their main sequences.
            algorithm.recentSeqDBNucleotideCompatible = algorithm.getIdsByObjects(list);
            if(flag != 0)
                algorithm.recentSeqDBProteinCompatible = algorithm.getIdsByObjects(list);
        } else {
            algorithm.recentSeqDBProteinCompatible = algorithm.getIdsByObjects(list);
        }
        // The marker is added before the superclass handles the confirmation.
        resList.add(DECODED_STRINGS[2]);
        super.confirmPressed();
    }


    private static final String DECODED_STRINGS[];
    final String inputObjectType;
    final List resList;
    final LocalOnTheFlyNCBIBlastAlgorithm algorithm;
    /**
     * A fixed serialization id keeps serialized forms of this dialog compatible across builds.
     */
    private static final long serialVersionUID = -7342264335464006070L;
	// Strings are stored XOR-encoded with a five-character repeating key
	static {
        // Each of the three entries goes through the same loop and is interned. The array is
        // published to DECODED_STRINGS only after all three are filled; confirmPressed uses
        // indexes 0 and 1 for the program checks and index 2 as the result marker.
        String as[] = new String[3];
        char ac[] = "".toCharArray();
        for(int j = 0; j < ac.length; j++) {
            switch(j%5)  {
            default:
                ac[j] ^= '<';
                break;
            case 0: // '\0'
                ac[j] = (char)(ac[j] ^ 'm');
                break;

            case 1: // '\001'
                ac[j] = (char)(ac[j] ^ '\'');
                break;

            case 2: // '\002'
                ac[j] = (char)(ac[j] ^ 'y');
                break;

            case 3: // '\003'
                ac[j] = (char)(ac[j] ^ 'R');
                break;
            };
        }

        as[0] = (new String(ac)).intern();
        ac = "".toCharArray();
        for(int k = 0; k < ac.length; k++) {
            switch(k % 5) {
            default:
                ac[k] ^= '<';
                break;

            case 0: // '\0'
                ac[k] = (char)(ac[k] ^ 'm');
                break;

            case 1: // '\001'
                ac[k] = (char)(ac[k] ^ '\'');
                break;

            case 2: // '\002'
                ac[k] = (char)(ac[k] ^ 'y');
                break;

            case 3: // '\003'
                ac[k] = (char)(ac[k] ^ 'R');
                break;
            };
        }
        as[1] = (new String(ac)).intern();
        ac = "".toCharArray();
        for(int i1 = 0; i1 < ac.length; i1++) {
            switch(i1 % 5) {
            default:
                ac[i1] ^= '<';
                break;

            case 0: // '\0'
                ac[i1] = (char)(ac[i1] ^ 'm');
                break;

            case 1: // '\001'
                ac[i1] = (char)(ac[i1] ^ '\'');
                break;

            case 2: // '\002'
                ac[i1] = (char)(ac[i1] ^ 'y');
                break;

            case 3: // '\003'
                ac[i1] = (char)(ac[i1] ^ 'R');
                break;
            }
        }
        as[2] = (new String(ac)).intern();
        DECODED_STRINGS=as;
    }

    /**
     * Stores the owning algorithm, the input alphabet type and the list that receives the marker,
     * then passes the window, texts, manager and restrictor to ObjectSelectorDialog.
     */
    LocalOnTheFlyNCBIBlastAlgorithm$3(LocalOnTheFlyNCBIBlastAlgorithm algorithm1, Frame frame, String title, String content, WorkbenchManager manager, MultiSelectRestrictor multiselectrestrictor, 
            String inputObjectType, List resultList) {

    	algorithm = algorithm1;
    	this.inputObjectType = inputObjectType;
        resList = resultList;
        super(frame, title, content, manager, multiselectrestrictor);
    }

}
