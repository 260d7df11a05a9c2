/*
 * Edits the post-processing choice inside a command-line executer parameters object. The user
 * picks an algorithm from the cached server command references and maps user-argument ids to that
 * algorithm's parameters. Changing the algorithm writes its id and default parameters, clears the
 * old mapping, and notifies the listener. The post-processing-only argument editor and the mapping
 * table are visible only while an algorithm is selected.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the algorithm that post-processes the results of an external application, and which
 * of its parameters each user argument feeds. The arguments for post-processing only are edited
 * beside it and shown only while an algorithm is chosen.
 */
public class DoPostProcessEditor extends VerticalPanel implements Controllable {

    private final CommandLineExecuterParameters clexeparams;
    private final UserParamsForPostProcessingEditor userParamsForPostProcessingEditor;
    private final UserArgChangeListener listener;
    private final ListBox algoBox = new ListBox();
    /**
     * Holds the algorithms in list-box order, minus the blank first entry, so list index i matches
     * algoCommands index i-1.
     */
    private final List<ServerCommandReference> algoCommands = new ArrayList<ServerCommandReference>();
    private final UserArgIdToPostProcessAlgoParamIdMap paramIdMap;

    public DoPostProcessEditor(CommandLineExecuterParameters clexeparams,
            UserParamsForPostProcessingEditor userParamsForPostProcessingEditor, UserArgChangeListener listener) {
        super();
        this.clexeparams = clexeparams;
        this.userParamsForPostProcessingEditor = userParamsForPostProcessingEditor;
        this.listener = listener;
        this.paramIdMap = new UserArgIdToPostProcessAlgoParamIdMap(clexeparams, listener);

        algoBox.addItem("");
        // Selects the entry whose id equals the stored algorithm id; if no id matches, nothing
        // here changes the selection.
        String selectedId = clexeparams.getPostProcessAlgoCommandId();
        for (ServerCommandReference reference : ServiceFacade.getFacade().getCachedReferences()) {
            if (reference instanceof ServerCommandAlgoReference) {
                algoCommands.add(reference);
                algoBox.addItem(reference.getName(), reference.getId());
                if (reference.getId() != null && reference.getId().equals(selectedId)) {
                    algoBox.setSelectedIndex(algoBox.getItemCount() - 1);
                }
            }
        }
        algoBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                selectAlgo(true);
            }
        });
        add(new Label("Post-processing algorithm"));
        add(algoBox);
        add(paramIdMap);
        // Runs with false, so building the editor only sets visibility and the parameter list,
        // without touching the model or notifying the listener.
        selectAlgo(false);
    }

    private ServerCommandReference getSelectedAlgo() {
        int index = algoBox.getSelectedIndex();
        // Index 0 is the blank entry, meaning no algorithm; for example, index 2 returns
        // algoCommands.get(1).
        return index > 0 ? algoCommands.get(index - 1) : null;
    }

    private void selectAlgo(boolean changedByUser) {
        ServerCommandReference algo = getSelectedAlgo();
        if (changedByUser) {
            // Only a user change writes to the model: the id (null for the blank entry), the
            // default parameters, and a cleared mapping, since old mappings point at the previous
            // algorithm's parameters.
            clexeparams.setPostProcessAlgoCommandId(algo == null ? null : algo.getId());
            clexeparams.setPostProcessCommandDefaultParameters(algo);
            clexeparams.getUserArgIdToPostProcessAlgoParamIdMap().clear();
        }
        userParamsForPostProcessingEditor.setVisible(algo != null);
        paramIdMap.setVisible(algo != null);
        // The mapping table gets a new parameter list only for algo parameters. With no algorithm,
        // it is simply hidden and keeps its old list.
        if (algo != null && algo.getCommandParameters() instanceof ServerCommandAlgoParameters) {
            ServerCommandAlgoParameters parameters = algo.getCommandParameters();
            paramIdMap.setParamsForSelectedAlgo(parameters.getAlgoBeanParameters());
        }
        if (changedByUser) {
            // The listener hears about the change only after the model and visibility are updated.
            listener.modelChanged();
        }
    }

    /**
     * Refreshes the mapping table only while an algorithm is selected.
     */
    public void modelChanged() {
        if (getSelectedAlgo() != null) {
            paramIdMap.modelChanged();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        algoBox.setEnabled(enabled);
        paramIdMap.setEnabled(enabled);
    }
}
