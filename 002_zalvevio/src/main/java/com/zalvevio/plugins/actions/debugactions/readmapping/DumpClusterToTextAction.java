/*
 * Shows the sequence cluster open in the current editor as plain text in a modal dialog, as an
 * entry in the read-mapping debug group. execute checks that the current editor is a
 * SequenceClusterEditor and asks the SequenceClusterFactory for the cluster's creation strings. It
 * joins those strings into one text and hands it, with the cluster name, to showTextDialog, which
 * builds and shows the dialog.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JTextArea;

import org.slf4j.Logger;

public class DumpClusterToTextAction extends DefaultClcAction {

    /**
     * Used only to report that the current editor does not hold a sequence cluster.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DumpClusterToTextAction.class.getSimpleName());

    private static final long serialVersionUID = 8697680984024810994L;

    @Override
    public String getName() {
        return "Dump Cluster to text";
    }

    @Override
    public String getClassKey() {
        return "dump cluster to text";
    }

    @Override
    public boolean invokesDialog() {
        // Declares that running this action opens a dialog, which matches what showTextDialog
        // does.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Puts the action in the read-mapping debug group, the same group the other two actions in
        // this package join.
        StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    @Override
    protected void execute(ActionEvent event) throws Exception {
        String clusterName;
        SequenceCluster cluster;
        SequenceClusterFactory sequenceClusterFactory;
        Editor editor = getManager().getEditorManager().getCurrentEditor();

        try {
            // Any other editor, and also no editor at all (instanceof is false for null), only
            // logs an error and returns without showing a dialog.
            if (!(editor instanceof SequenceClusterEditor)) {
                logger.error("you need to open a SequenceCluster first");
                return;
            }
        } catch (Exception e) {
            throw e;
        }

        SequenceClusterEditor clusterEditor = (SequenceClusterEditor) editor;
        sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
        cluster = clusterEditor.getCluster();
        String[] creationStrings = sequenceClusterFactory.getCreationStrings(cluster);
        StringBuilder buffer = new StringBuilder();

        // A separator goes in front of a line only once the buffer already holds text, so there is
        // none at the start or end: {"A","B"} gives A, separator, B, and an empty array gives an
        // empty string. An empty first string leaves the buffer empty, so no separator follows it.
        for (String line : creationStrings) {
            try {
                if (buffer.length() != 0) {
                    buffer.append(Platform.getLineSeparator());
                }
            } catch (Exception e) {
                throw e;
            }
            buffer.append(line);
        }

        clusterName = cluster.getName();
        showTextDialog(clusterName, buffer.toString());
    }

    protected void showTextDialog(String clusterName, String clusterDescription) {
        ClcDialog dialogHolder[] = new ClcDialog[1];
        dialogHolder[0] = new ClcDialog(getManager().getCurrentMainFrame(), "Thanks", null, null);
        ClcDialog dialog = dialogHolder[0];
        dialog.setTitle("Ascii-Art Multiple Alignment: " + clusterName);
        // 25 rows by 80 columns in a monospaced font keeps every character the same width, so text
        // laid out in columns stays aligned.
        JTextArea textArea = new JTextArea(25, 80);
        Font font = Font.decode("Monospaced");
        textArea.setFont(font);
        textArea.setText(clusterDescription);
        dialog.setComponent(textArea);
        // The dialog is made modal and packed to the text area's preferred size before it is
        // shown.
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }
}
