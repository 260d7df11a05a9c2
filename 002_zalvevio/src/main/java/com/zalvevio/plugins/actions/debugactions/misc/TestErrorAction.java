/*
 * Debug menu action that, on each run, first tries to run a read-mapping algorithm on objects
 * found by name search and file its outputs, then shows an error dialog with the next canned
 * message. The mapping part takes the first hit for a quoted reference name as the reference and
 * every hit of a Fwd* search as input. It runs the algorithm through SimpleAlgoExecuter and
 * inserts each output into the item found as "Sequencing reads". A PersistenceException or an
 * interruption ends the mapping part early, and the dialog is still shown afterwards.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerReferenceAssemblyParameters;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class TestErrorAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 2478162826560999392L;
    /**
     * Index into messages for the next run. It is advanced after each dialog, so the first four
     * runs show the four messages in array order.
     */
    private int errorIndex = 0;
    private String[] messages = {"Unknown Error. Alt er galt", "Keyboard out of order Exception. Please hit <ENTER>",
            "42", "Du skylder en trøffel Exception. Please hit <STORCENTERNORD>"};

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Bad Error";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "test_action";
    }

    protected void execute(ActionEvent e) {
            // Create ref assembly algo
        AlgoAction action = (AlgoAction) getManager().getActionManager().getAction(
                PublicActionKeys.READ_MAPPING_ACTION_KEY);
        Algo algo = action.createAlgo();
        // Wraps the algorithm's default parameter object so the reference can be set on it before
        // execution.
        PowerReferenceAssemblyParameters p = new PowerReferenceAssemblyParameters(algo.createNewDefaultParameterObject());

        try {
                // Add reference
            final PersistenceStructure firstFoundItem = PersistenceModelManager.getInstance()
                    .search("\"ATP8a1 mRNA (reference)\"", 0, 1).next();
            // Takes only the first hit. If the search yields none, next() throws under the
            // Iterator contract, and that exception is not a PersistenceException, so the catch
            // below does not handle it.
            final ClcObject refObj = firstFoundItem.getObject();

            p.setReferences(new ClcObject[] {refObj});

            // Create input reads list
            Iterator<PersistenceStructure> ps = PersistenceModelManager.getInstance().search("Fwd*", 0, 100);

            // Every hit of the Fwd* search is opened and added as an input object, in search
            // order.
            List<ClcObject> inputObjs = new ArrayList<ClcObject>();
            while (ps.hasNext()) {
                PersistenceStructure persistenceStructure = ps.next();
                final ClcObject object = persistenceStructure.getObject();
                inputObjs.add(object);
            }

            // Execute algo
            SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
            try {
                // An InterruptedException from this call jumps to the empty catch, which skips
                // inserting any outputs.
                executer.execute(algo, p.getAlgoParameters(), inputObjs, null);
                Iterator exceptions = executer.getExceptions().iterator();
                while (exceptions.hasNext()) {
                    exceptions.next();
                }
                List<? extends ClcObject> resultObjects = executer.getOutputObjects();
                
                // Spit out objects
                PersistenceStructure firstFoundItem2 = PersistenceModelManager.getInstance()
                        .search("\"Sequencing reads\"", 0, 1).next();
                // The hit is cast to a container, so a hit that is not a PersistenceContainer
                // throws ClassCastException here.
                final PersistenceContainer readsFolder = (PersistenceContainer) firstFoundItem2;
                
                for (ClcObject o : resultObjects) {
                    // Each output is inserted with both other arguments null, in the order
                    // getOutputObjects returns them.
                    readsFolder.insertBefore(o, null, null);
                }
            } catch (InterruptedException ex) {
                // Do nothing
            }
        } catch (PersistenceException e1) {
        }

        // Runs whatever the mapping part did. The exception is thrown and caught at once only to
        // give the dialog a real exception carrying the message.
        try {
            throw new IllegalArgumentException(messages[errorIndex]);
        } catch (IllegalArgumentException e1) {
            ClcMessages.showError(getManager().getCurrentMainFrame(), "Workbench Error",
                    messages[errorIndex], e1, BugSubmission.CLC_URL);
            errorIndex++;
        }
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

}
