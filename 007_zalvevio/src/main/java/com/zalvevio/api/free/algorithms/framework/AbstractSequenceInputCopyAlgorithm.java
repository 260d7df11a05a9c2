package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
An abstract algorithm for copying the input sequences before performing 
a calculation on them. This has the benefit that even if the user modifies 
the input sequences while the algorithm is running, the calculation will not 
be affected. 
<p>
Subclasses should take care to use the getAllSequences() method to obtain
the local copies of the sequences
<p>
The getObjects() method still returns the original input objects passed to the algorithm.
<p>
For this class to work properly, subclasses must implement the calculateOnCopies() 
method rather than calculate() to do their calculations.
*/
public abstract class AbstractSequenceInputCopyAlgorithm extends AbstractSequenceInputAlgorithm {
    /**
    * When this permission controller is locked on a sequence, it 
    * denies any change to the sequence.
     */
    private static final PermissionController DURING_COPY_CONTROLLER
        =new PermissionController() {
        // While attached, this controller denies every sequence change, whatever the object or
        // requester. Nothing is warned about, reserved or notified.
        public Permissions getDeniedPermissions(ClcObject obj, Object attemptedBy) {
            return Permissions.SEQUENCE_ANY_CHANGE;
        }
        public Permissions getWarnPermissions(ClcObject obj, Object attemptedBy) {
            return Permissions.NO_PERMISSIONS;
        }
        public Permissions getReservedPermissions(ClcObject obj, Object attemptedBy) {
            return Permissions.NO_PERMISSIONS;
        }
        public Permissions getNotifyPermissions(ClcObject obj, Object attemptedBy) {
            return Permissions.NO_PERMISSIONS;
        }
        public String getReason() {
            return "Copying sequence";
        }
    };
  
    /**
     * Maps each copy (key) to the input sequence it was made from. copy() fills it and cleanup()
     * empties it.
     */
    protected final Map<Sequence, Sequence> copyToOriginalSequenceMap=new HashMap<Sequence,Sequence>();
    
    /**
     * Create local copies of the input sequences.
     * @throws com.zalvevio.api.free.algorithms.framework.AlgorithmException
     */
    public final void copy() throws AlgorithmException {
        // This must be read before copying. setSequences below replaces the cached list, so
        // afterwards getAllSequences yields the copies, not these originals.
        final List<Sequence> allSequences = getAllSequences();
        List<Sequence> newList=new ArrayList<Sequence>();
        try {
            //Attempt to mark all the sequences we are about to copy for
            //permission safety. This prevents other threads from
            //changing them while they are copied.
            final StringBuffer message=new StringBuffer();
            // Either every sequence gets the controller or the copy fails. The message carries the
            // refusal reason into the exception.
            if (!PermissionToolsBasic.addPermissionControllerIfAllowed(allSequences, 
                    DURING_COPY_CONTROLLER, message)) {
                throw new AlgorithmException("The algorithm could not proceed,"
                            + " because an input sequence could not be copied:\n"+message);
            }
            // The map is cleared only after locking succeeds, so a refused attempt leaves any
            // earlier mapping intact.
            copyToOriginalSequenceMap.clear();
            for (Sequence s : allSequences) {
                // The copy is taken while the original is locked against changes.
                Sequence newSequence=(Sequence)s.createObject();
                newList.add(newSequence);
                copyToOriginalSequenceMap.put(newSequence, s);
            }
            // The copies go through the same stop-codon removal and evaluator filter as the
            // originals did.
            setSequences(newList);
        }
        finally {
            //Clear the permission controllers we set above.
            for (Sequence s : allSequences)
                s.removePermissionController(DURING_COPY_CONTROLLER);
        }
    }
    
    /**
     * This method first makes copies of the input sequences and then
     * calls the calculateOnCopies() method so that subclasses
     * can perform their calculations on the copies.
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     * @throws com.zalvevio.api.free.algorithms.framework.AlgorithmException
     * @throws java.lang.InterruptedException
     */
     public final void calculate() throws PersistenceException, 
     AlgorithmException, InterruptedException {
         // Copying comes first, so the calculation only ever sees the copies. A failed lock throws
         // before calculateOnCopies starts.
         copy();
         calculateOnCopies();
     }
        
    /**
     * Subclasses should override this method to do their calculation
     * on the copied objects.
     */    
    public abstract void calculateOnCopies() throws PersistenceException, 
    AlgorithmException, InterruptedException;
    
    /**
     * Clears the mapping from copies to original sequences and then
     * performs the default cleanup.
     */
    public void cleanup() {
        // Cleared before super drops the copies, so no copy-to-original entries outlive the run.
        copyToOriginalSequenceMap.clear();
        super.cleanup();
    }
}
