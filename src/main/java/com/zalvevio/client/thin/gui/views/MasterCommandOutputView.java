package com.zalvevio.client.thin.gui.views;

import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;

/**
 * A tree node for the output of a master command, with the outputs of its child processes.
 */
public class MasterCommandOutputView extends ServerCommandOutputView {

    public MasterCommandOutputView(MasterCommandOutput commandOutput, ModelTree modelTree) {
        super(commandOutput, modelTree);
        if (commandOutput.getChildProcessesOutput() != null) {
            for (ServerCommandOutput childOutput : commandOutput.getChildProcessesOutput()) {
                TreeItem child = new ServerCommandOutputView(childOutput, modelTree);
                addItem(child);
            }
        }
    }
}
